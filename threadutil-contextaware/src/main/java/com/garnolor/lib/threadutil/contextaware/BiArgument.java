/*
 * Immutable pair that carries two arguments through a single-argument Callback.
 */
package com.garnolor.lib.threadutil.contextaware;

import lombok.Value;

@Value
public class BiArgument<T, U> {

    T t;
    U u;
}
