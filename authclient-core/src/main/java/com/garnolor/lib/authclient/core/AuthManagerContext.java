package com.garnolor.lib.authclient.core;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Resolves files relative to the configured base directory.
 */
public class AuthManagerContext implements IAuthManagerContext {

    private IKeyValueStore keyValueStore;
    private File baseDir;

    @Override
    public File resolveFile(String path) {
        return combineFileNames(baseDir, path);
    }

    @Override
    public void setKeyValueStore(IKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    @Override
    public IKeyValueStore getKeyValueStore() {
        return keyValueStore;
    }

    @Override
    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Absolute file names are returned unchanged. Relative ones are resolved under baseDir and
     * normalized. A null argument throws NullPointerException.
     */
    public static File combineFileNames(File baseDir, String fileName) {
        assertNotNull(baseDir, MessageFormat.format("The basedir parameter is null: combineFileNames({0}, {1})", baseDir, fileName));
        assertNotNull(fileName, MessageFormat.format("The fileName parameter is null: combineFileNames({0}, {1})", baseDir, fileName));

        File file = new File(fileName);
        if (isAbsolute(file)) {
            return file; // no need to nest absolute paths in basedir
        }

        // For example, baseDir /srv and "conf/../keys" give /srv/keys when no symlinks are
        // involved.
        return normalizePath(new File(baseDir, fileName));
    }

    /**
     * Returns true if the file path points to absolute location on the
     * filesystem. Besides {@link File#isAbsolute()}, a path starting with
     * the file separator is treated as absolute too.
     *
     * @return true if file is absolute, false in any other case.
     */
    private static boolean isAbsolute(File file) {
        // The separator check makes a Windows path like \keys count as absolute, though
        // File.isAbsolute() is false for it without a drive letter.
        return file.isAbsolute() || file.getPath().startsWith(File.separator);
    }

    /** Returns the canonical file, or the absolute file when the canonical path cannot be resolved. */
    public static File normalizePath(File file) {
        try {
            return file.getCanonicalFile();
        }
        catch (IOException e) {
            // Canonicalization touches the filesystem and can fail. The absolute file still works
            // but keeps any . and .. segments.
            return file.getAbsoluteFile();
        }
    }

    public static void assertNotNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }
}
