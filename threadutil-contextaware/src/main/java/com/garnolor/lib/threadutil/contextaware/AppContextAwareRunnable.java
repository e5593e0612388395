package com.garnolor.lib.threadutil.contextaware;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

/**
 * Instance of this class wraps given Runnable and execute it in the context of the callback.
 * This is very useful especially when cloning code execution into another thread because its execution is context-aware.
 * @see ThreadObserver Use ThreadObserver interface to define context-aware callback function, these callback function are triggered before and after original callback function is executed.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class AppContextAwareRunnable implements Runnable {
    AppContextAwareCallback<Void, Void> callback;

    public AppContextAwareRunnable(@NonNull Runnable delegate) {
        // Runnable has no argument and no result, so the callback receives null and returns null.
        callback = new AppContextAwareCallback<>(v -> {
            delegate.run();
            return null;
        });
    }

    /**
     * Checked exceptions from the callback propagate unwrapped even though Runnable.run declares
     * none.
     */
    @SneakyThrows
    @Override
    public void run() {
        callback.call(null);
    }
}
