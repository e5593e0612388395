package com.garnolor.lib.threadutil.contextaware;

import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

/**
 * Instance of this class wraps given Supplier and execute it in the context of the callback.
 * This is very useful especially when cloning code execution into another thread because its execution is context-aware.
 * @see ThreadObserver Use ThreadObserver interface to define context-aware callback function, these callback function are triggered before and after original callback function is executed.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class AppContextAwareSupplier<T> implements Supplier<T> {
    AppContextAwareCallback<Void, T> callback;

    public AppContextAwareSupplier(@NonNull Supplier<T> delegate) {
        // The callback argument is ignored; get passes null because a Supplier takes no input.
        callback = new AppContextAwareCallback<>(v -> delegate.get());
    }

    /**
     * Checked exceptions from the callback propagate unwrapped even though Supplier.get declares
     * none.
     */
    @SneakyThrows
    @Override
    public T get() {
        return callback.call(null);
    }
}
