package com.garnolor.lib.logging.semanticlogger.annotation;

import java.util.EnumSet;

/**
 * verbosity levels
 *
 */
public enum Level {
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE;

    /**
     * @return array of levels including {@code other} and all levels following it in the order of {@code values}
     */
    public static Level[] getLowerThan(Level other) {
        // e.g. getLowerThan(INFO) gives [INFO, DEBUG, TRACE]; EnumSet returns them in declaration
        // order.
        EnumSet<Level> levels = EnumSet.noneOf(Level.class);
        boolean add = false;
        for (int i = 0; i < values().length; i++) {
            Level level = values()[i];
            // a null other never matches, so the result is an empty array.
            if (level == other) {
                add = true;
            }

            if (add) {
                levels.add(level);
            }
        }
        return levels.toArray(new Level[0]);
    }
}
