package com.garnolor.lib.threadutil.contextaware;

/**
 * This interface provide default definition of callback function. You can decorate callback function of BiConsumer, BiFunction, Consumer, Function, Runnable, Supplier, Callable or your custom definition of callback.
 */
public interface Callback<T, R> {

    /**
     * Declares Exception so that any checked failure of a wrapped delegate can pass through.
     */
    R call(T argument) throws Exception;
}
