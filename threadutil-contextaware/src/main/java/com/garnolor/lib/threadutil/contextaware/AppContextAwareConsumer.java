package com.garnolor.lib.threadutil.contextaware;

import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

/**
 * Instance of this class wraps given Consumer and execute it in the context of the callback.
 * This is very useful especially when cloning code execution into another thread because its execution is context-aware.
 * @see ThreadObserver Use ThreadObserver interface to define context-aware callback function, these callback function are triggered before and after original callback function is executed.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class AppContextAwareConsumer<T> implements Consumer<T> {
    AppContextAwareCallback<T, Void> callback;

    public AppContextAwareConsumer(@NonNull Consumer<T> delegate) {
        // The lambda returns null only because the callback must yield a value; a Consumer has no
        // result.
        callback = new AppContextAwareCallback<>(t -> {
            delegate.accept(t);
            return null;
        });
    }

    /**
     * Checked exceptions thrown by the callback propagate unwrapped even though Consumer.accept
     * declares none.
     */
    @SneakyThrows
    @Override
    public void accept(T t) {
        callback.call(t);
    }
}
