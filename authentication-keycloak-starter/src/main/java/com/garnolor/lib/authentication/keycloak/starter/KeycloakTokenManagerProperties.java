/*
 * Holds expected token issuer and audience, plus the key cache lifetime and the minimum time
 * between key requests.
 */
package com.garnolor.lib.authentication.keycloak.starter;

import java.time.Duration;

import lombok.Data;

import org.springframework.validation.annotation.Validated;

@Data
@Validated
public class KeycloakTokenManagerProperties {
    String issuer;
    String audience;
    Duration keyCacheTtl;
    Duration keyCacheMinTimeBetweenRequest;
}
