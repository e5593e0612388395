package com.garnolor.lib.threadutil.contextaware;

import java.util.function.BiFunction;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

/**
 * Instance of this class wraps given BiFunction and execute it in the context of the callback.
 * This is very useful especially when cloning code execution into another thread because its execution is context-aware.
 * @see ThreadObserver Use ThreadObserver interface to define context-aware callback function, these callback function are triggered before and after original callback function is executed.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class AppContextAwareBiFunction<T, U, R> implements BiFunction<T, U, R> {
    AppContextAwareCallback<BiArgument<T, U>, R> callback;

    /**
     * A null delegate fails here with a NullPointerException from Lombok, when the function is
     * wrapped rather than when it runs.
     */
    public AppContextAwareBiFunction(@NonNull BiFunction<T, U, R> delegate) {
        callback = new AppContextAwareCallback<>(v -> delegate.apply(v.getT(), v.getU()));
    }

    /**
     * Checked exceptions from the callback escape unwrapped, so callers may see exceptions that
     * BiFunction does not declare.
     */
    @SneakyThrows
    @Override
    public R apply(T t, U u) {
        return callback.call(new BiArgument<>(t, u));
    }
}
