/*
 * Wraps a Callback so that its single run is bracketed by observers built from the registry's
 * suppliers. The constructor makes one observer per registered supplier and calls init on each.
 * call then runs beforeProceed on every observer, then the delegate, then afterProceed in a
 * finally block, so afterProceed runs even when the delegate throws.
 */
package com.garnolor.lib.threadutil.contextaware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

public class AppContextAwareCallback<T, R> implements Callback<T, R> {
    private final AtomicBoolean done = new AtomicBoolean();

    private final Callback<T, R> delegate;
    private final List<ThreadObserver> observers = Collections.synchronizedList(new ArrayList<>());

    public AppContextAwareCallback(@NonNull Callback<T, R> delegate) {
        this.delegate = delegate;
        // Snapshot: suppliers added to the registry after this point never reach this instance.
        AppContextAwareRegistry.observerSuppliers.forEach((id, observerSupplier) -> observers.add(observerSupplier.createThreadObserver()));
        observers.forEach(threadObserver -> threadObserver.init(delegate));
    }

    @Override
    public R call(T argument) throws Exception {
        // A second call throws without running the observers or the delegate.
        if (done.compareAndSet(false, true)) {
            observers.forEach(threadObserver -> threadObserver.beforeProceed(delegate));
            try {
                return delegate.call(argument);
            } finally {
                observers.forEach(threadObserver -> threadObserver.afterProceed(delegate));
            }
        } else {
            throw new IllegalStateException("The callback is supposed to be run only once! Wrap delegate into new instance and run again.");
        }
    }
}
