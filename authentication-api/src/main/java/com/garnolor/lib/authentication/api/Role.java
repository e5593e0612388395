/*
 * Immutable, builder-built role value holding a name and description.
 */
package com.garnolor.lib.authentication.api;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Role {

    String name;
    String description;
}
