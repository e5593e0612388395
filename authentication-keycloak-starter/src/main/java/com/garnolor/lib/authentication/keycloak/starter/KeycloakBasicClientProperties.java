/*
 * Client settings adding a required secret, validated non-empty and kept out of toString; equals
 * and hashCode also include the inherited client id.
 */
package com.garnolor.lib.authentication.keycloak.starter;

import javax.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.validation.annotation.Validated;

@Data
@Validated
@EqualsAndHashCode(callSuper = true)
public class KeycloakBasicClientProperties extends KeycloakClientProperties {
    @NotEmpty
    @ToString.Exclude
    String secret;
}
