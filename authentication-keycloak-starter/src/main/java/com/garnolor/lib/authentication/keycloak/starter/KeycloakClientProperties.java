/*
 * Bindable client settings whose client id must be non-empty when validated.
 */
package com.garnolor.lib.authentication.keycloak.starter;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

import org.springframework.validation.annotation.Validated;

@Data
@Validated
public class KeycloakClientProperties {
    @NotEmpty
    String clientId;
}
