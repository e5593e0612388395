package com.garnolor.lib.threadutil.contextaware;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.UtilityClass;

/**
 * Lombok makes every member static, so all callers share one set of suppliers.
 */
@UtilityClass
public class AppContextAwareRegistry {

    /**
     * Contains suppliers of all observers, which are executed at a callback
     */
    Map<Long, ThreadObserverSupplier> observerSuppliers = new ConcurrentHashMap<>();

    /**
     * Use this method to add a custom ThreadObserver supplier.
     */
    @SuppressWarnings("WeakerAccess")
    public void addObserver(ThreadObserverSupplier observerSupplier) {
        // Ids must be unique. A supplier whose id is already present is rejected rather than
        // replacing the earlier one.
        if (observerSuppliers.containsKey(observerSupplier.getId())) {
            throw new IllegalStateException("ThreadObserverSupplier already registered: " + observerSupplier.getId());
        }

        observerSuppliers.put(observerSupplier.getId(), observerSupplier);
    }

    public void clearObservers() {
        observerSuppliers.clear();
    }

}
