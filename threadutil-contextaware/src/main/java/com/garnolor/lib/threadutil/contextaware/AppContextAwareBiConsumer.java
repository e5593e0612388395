package com.garnolor.lib.threadutil.contextaware;

import java.util.function.BiConsumer;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

/**
 * Instance of this class wraps given BiConsumer and execute it in the context of the callback.
 * This is very useful especially when cloning code execution into another thread because its execution is context-aware.
 * @see ThreadObserver Use ThreadObserver interface to define context-aware callback function, these callback function are triggered before and after original callback function is executed.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class AppContextAwareBiConsumer<T, U> implements BiConsumer<T, U> {
    AppContextAwareCallback<BiArgument<T,U>, Void> callback;

    public AppContextAwareBiConsumer(@NonNull BiConsumer<T, U> delegate) {
        // Both arguments travel in one BiArgument because the callback takes a single argument;
        // null is returned since the callback must yield a value.
        callback = new AppContextAwareCallback<>(v -> {
            delegate.accept(v.getT(), v.getU());
            return null;
        });
    }

    /**
     * Rethrows checked exceptions from the callback unwrapped, though BiConsumer.accept declares
     * none.
     */
    @SneakyThrows
    @Override
    public void accept(T t, U u) {
        callback.call(new BiArgument<>(t, u));
    }
}
