package com.garnolor.lib.threadutil.contextaware;

import java.util.concurrent.Callable;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

/**
 * Instance of this class wraps given Callable and execute it in the context of the callback.
 * This is very useful especially when cloning code execution into another thread because its execution is context-aware.
 * @see ThreadObserver Use ThreadObserver interface to define context-aware callback function, these callback function are triggered before and after original callback function is executed.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class AppContextAwareCallable<V> implements Callable<V> {
    AppContextAwareCallback<Void, V> callback;

    public AppContextAwareCallable(@NonNull Callable<V> delegate) {
        callback = new AppContextAwareCallback<>(v -> delegate.call());
    }

    @Override
    public V call() throws Exception {
        // The callback's argument is unused here, so null is passed.
        return callback.call(null);
    }
}
