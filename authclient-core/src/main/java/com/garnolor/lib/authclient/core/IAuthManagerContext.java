package com.garnolor.lib.authclient.core;

import java.io.File;

/**
 * DEFAULT_CONTEXT implements only resolveFile, through File::new. On it getKeyValueStore and
 * setKeyValueStore throw, and setBaseDir does nothing.
 */
@FunctionalInterface
public interface IAuthManagerContext {

    /**
     * Default context for {@link IAuthManagerFactory#createManager(IAuthManagerContext)}
     * It uses {@link File#File(String)} as file resolver
     * and the default implementations of the other methods.
     */
    IAuthManagerContext DEFAULT_CONTEXT = File::new;

    /**
     * Resolve file by the given path. This method can use environment-related facts (working directory).
     * The result can be relative or absolute path.
     *
     * @param file String path to the file.
     * @return resolved file, never {@code null}
     */
    File resolveFile(String file);

    /**
     * Sets the key value store for this context.
     *
     * @param keyValueStore key value store containing configuration data
     */
    default void setKeyValueStore(IKeyValueStore keyValueStore) {
        // Contexts written as lambdas or method references keep this default, so they cannot hold
        // a store.
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Get the key-value store associated with this context.
     *
     * @return key-value store instance
     */
    default IKeyValueStore getKeyValueStore() {
        // Callers must expect UnsupportedOperationException unless the context overrides both
        // store methods.
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Optional method for setting additional environment data: the location of the directory
     * with configuration files. The implementations may ignore that info.
     *
     * @param baseDir config/working directory
     */
    default void setBaseDir(File baseDir) {
        // ignored by default
    }
}
