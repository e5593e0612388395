package com.garnolor.lib.securityutil.encryptionutil.secret;

import lombok.Value;

/**
 * Immutable holder of an encrypted string.
 */
@Value(staticConstructor = "fromString")
public class Secret {

    /**
     * Lombok makes this field private and final; the only way to build a Secret is
     * Secret.fromString.
     */
    String secret;
}
