/*
 * Client settings for signing with a key from a key store. @Valid makes the nested store settings
 * be validated too, so an empty file or password fails binding.
 */
package com.garnolor.lib.authentication.keycloak.starter;

import com.garnolor.lib.authentication.keycloak.KeyStoreUtils;

import java.time.Duration;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.validation.annotation.Validated;

@Data
@Validated
@EqualsAndHashCode(callSuper = true)
public class KeycloakSignedJwtClientProperties extends KeycloakClientProperties {
    @Valid
    @NotNull
    KeyStoreProperties keyStore;
    /**
     * Optional; it carries no constraint, so it can stay null when unset.
     */
    Duration tokenExpiration;

    @Data
    public static class KeyStoreProperties {
        @NotEmpty
        String file;
        @NotEmpty
        @ToString.Exclude
        String password;
        /**
         * Optional and, like the store password, left out of toString.
         */
        @ToString.Exclude
        String keyPassword;
        /**
         * Alias and format carry no constraints and may be left unset.
         */
        String keyAlias;
        KeyStoreUtils.KeystoreFormat format;
    }
}
