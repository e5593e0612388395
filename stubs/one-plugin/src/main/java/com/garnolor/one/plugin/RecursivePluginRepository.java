// Stand-in for the maker's com.garnolor.one.plugin.RecursivePluginRepository:
// plugin folders at any depth under the root that hold a plugin.properties.
package com.garnolor.one.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.pf4j.PluginRepository;

public class RecursivePluginRepository implements PluginRepository {

    private final Path root;

    public RecursivePluginRepository(Path root) {
        this.root = root;
    }

    @Override
    public List<Path> getPluginPaths() {
        if (!Files.isDirectory(root)) {
            return Collections.emptyList();
        }
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(p -> Files.isRegularFile(p.resolve("plugin.properties"))).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin folder " + root, e);
        }
    }

    @Override
    public boolean deletePluginPath(Path pluginPath) {
        return false;
    }
}
