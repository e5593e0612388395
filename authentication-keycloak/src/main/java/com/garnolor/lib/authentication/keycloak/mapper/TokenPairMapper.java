/*
 * Declares the MapStruct conversion from a KeycloakToken to a TokenPair. The token strings are
 * copied by mapping, and an after-mapping hook turns the expiry seconds into Durations.
 */
package com.garnolor.lib.authentication.keycloak.mapper;

import com.garnolor.lib.authentication.api.TokenPair;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakToken;

import java.time.Duration;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.factory.Mappers;

/**
 * Mapper to transform between {@link TokenPair} and {@link KeycloakToken}.
 */
@Mapper
public abstract class TokenPairMapper {

    public static final TokenPairMapper INSTANCE = Mappers.getMapper(TokenPairMapper.class);

    /**
     * Keycloak's token field becomes accessToken, while refreshToken is matched by its name.
     */
    @Mapping(source = "token", target = "accessToken")
    public abstract TokenPair map(KeycloakToken keycloakToken);

    /**
     * Runs after the fields are copied and sets both expirations from seconds, e.g. expiresIn 300
     * gives Duration.ofSeconds(300), five minutes. It dereferences the token, so it must only get
     * a non-null one.
     */
    @AfterMapping
    public void map(KeycloakToken keycloakToken, @MappingTarget TokenPair.TokenPairBuilder builder) {
        builder.accessTokenExpiration(Duration.ofSeconds(keycloakToken.getExpiresIn()));
        builder.refreshTokenExpiration(Duration.ofSeconds(keycloakToken.getRefreshExpiresIn()));
    }
}
