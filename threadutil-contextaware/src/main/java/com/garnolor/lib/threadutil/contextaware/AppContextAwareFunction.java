package com.garnolor.lib.threadutil.contextaware;

import java.util.function.Function;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

/**
 * Instance of this class wraps given Function and execute it in the context of the callback.
 * This is very useful especially when cloning code execution into another thread because its execution is context-aware.
 * @see ThreadObserver Use ThreadObserver interface to define context-aware callback function, these callback function are triggered before and after original callback function is executed.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class AppContextAwareFunction<T, R> implements Function<T, R> {
    AppContextAwareCallback<T, R> callback;

    public AppContextAwareFunction(@NonNull Function<T, R> delegate) {
        // The method reference fits the callback directly, since both take one argument and return
        // a value.
        callback = new AppContextAwareCallback<>(delegate::apply);
    }

    /**
     * Checked exceptions from the callback propagate unwrapped rather than wrapped in a runtime
     * exception.
     */
    @SneakyThrows
    @Override
    public R apply(T t) {
        return callback.call(t);
    }
}
