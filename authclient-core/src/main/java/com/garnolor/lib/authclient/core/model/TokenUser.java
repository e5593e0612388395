package com.garnolor.lib.authclient.core.model;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * User as read from an access token.
 */
@Value
@Builder
public class TokenUser {
    String id;
    String username;
    /**
     * The token decoder sets this to an empty set, never null, when the token carries no roles.
     */
    Set<String> roles;
}
