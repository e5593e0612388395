/*
 * A static block registers one observer supplier with id 42, whose observers record each callback
 * in EVENTS. The first test checks the order of those callbacks around an AppContextAwareSupplier
 * and that a second get throws. The second test checks that another supplier with the same id is
 * refused. The registry is static, so the class-level registration stays in place for both tests.
 */
package com.garnolor.lib.threadutil.contextaware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class AppContextAwareTest {
    /**
     * Static and shared by every observer and test; each test that reads it clears it first.
     */
    private static final List<String> EVENTS = new ArrayList<>();

    static {
        // Done once per class load; registering inside a test would clash with the duplicate-id
        // check.
        AppContextAwareRegistry.addObserver(new ThreadObserverSupplier() {
            @Override
            public ThreadObserver createThreadObserver() {
                return new ThreadObserver() {
                    @Override
                    public void init(Object callback) {
                        EVENTS.add("init");
                    }

                    @Override
                    public void beforeProceed(Object callback) {
                        EVENTS.add("before");
                    }

                    @Override
                    public void afterProceed(Object callback) {
                        EVENTS.add("after");
                    }
                };
            }

            @Override
            public long getId() {
                return 42L;
            }
        });
    }

    @Test
    void observersRunAroundAWrapperThatRunsOnceOnly() {
        EVENTS.clear();
        Supplier<String> wrapped = new AppContextAwareSupplier<>(() -> {
            EVENTS.add("run");
            return "done";
        });
        // init fires when the wrapper is built, before get is ever called.
        assertEquals(List.of("init"), EVENTS);
        assertEquals("done", wrapped.get());
        // before and after bracket the wrapped call.
        assertEquals(List.of("init", "before", "run", "after"), EVENTS);
        // A second get throws, so the wrapper runs its task only once.
        assertThrows(IllegalStateException.class, wrapped::get);
    }

    @Test
    void aSecondObserverWithTheSameIdIsRefused() {
        ThreadObserverSupplier duplicate = new ThreadObserverSupplier() {
            @Override
            public ThreadObserver createThreadObserver() {
                return null;
            }

            @Override
            public long getId() {
                return 42L;
            }
        };
        // Id 42 matches the supplier already registered in the static block.
        assertThrows(IllegalStateException.class, () -> AppContextAwareRegistry.addObserver(duplicate));
    }
}
