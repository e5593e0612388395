/*
 * Extracts user identity from a Keycloak JWT by base64url-decoding its payload segment and parsing
 * it with a shared Jackson mapper. The mapper carries a custom deserializer, registered once at
 * class load, that reads the sub, preferred_username and realm_access.roles claims into a
 * TokenUser. Malformed JSON becomes an IllegalArgumentException and other read failures become an
 * IllegalStateException.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.ITokenDecoder;
import com.garnolor.lib.authclient.core.model.TokenUser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;

/**
 * Class providing access to user information encoded in JWT token issued by Keycloak.
 * <p>
 * This class doesn't verify the signature. It's the responsibility of the user of this class to verify the token
 * and sub claim match only if the client should be allowed to perform the operation on behalf of the user.
 */
public class KeycloakTokenDecoder implements ITokenDecoder {
    /**
     * Every decoder instance shares this mapper, and it is configured only by the static block
     * below, which runs before any decode call can use it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        SimpleModule module = new SimpleModule();
        module.addDeserializer(TokenUser.class, new TokenUserDeserializer());
        MAPPER.registerModule(module);
    }

    @Override
    public TokenUser decode(String token) {
        // Only the middle segment is used: for "h.p.s", tokenParts[1] is "p". A two-part "h.p"
        // also passes, while an empty or dot-free string gives one part and is rejected.
        String[] tokenParts = token.split("\\.");
        if (tokenParts.length < 2) {
            throw new IllegalArgumentException("Invalid JWT token.");
        }

        // The URL-safe decoder matches the base64url alphabet of JWT segments, and it throws
        // IllegalArgumentException itself on characters outside that alphabet.
        String payload = new String(Base64.getUrlDecoder().decode(tokenParts[1]), StandardCharsets.UTF_8);
        try {
            return MAPPER.readValue(payload, TokenUser.class);
        } catch (JsonParseException | JsonMappingException e) {
            throw new IllegalArgumentException("Invalid keycloak JWT token.", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class TokenUserDeserializer extends JsonDeserializer<TokenUser> {
        @Override
        public TokenUser deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
            JsonNode tree = p.readValueAsTree();

            // Roles go into a set, so a role listed twice appears once. A token without
            // realm_access or without its roles field gives an empty set instead of failing.
            HashSet<String> roles = new HashSet<>();
            JsonNode realmAccess = tree.get("realm_access");
            if (realmAccess != null && realmAccess.has("roles")) {
                realmAccess.get("roles").forEach(node -> roles.add(node.asText()));
            }

            String sub = this.readString(tree, "sub");
            if (sub == null) {
                throw new IllegalArgumentException("Missing \"sub\" claim in Keycloak JWT token");
            }

            String username = this.readString(tree, "preferred_username");
            if (username == null) {
                throw new IllegalArgumentException("Missing \"preferred_username\" claim in Keycloak JWT token");
            }

            return TokenUser.builder()
                .id(sub)
                .username(username)
                .roles(roles)
                .build();
        }

        private String readString(JsonNode node, String field) {
            // A claim that is present with a JSON null value still counts as present here, so null
            // is returned only when the field is absent.
            return node.has(field) ? node.get(field).asText() : null;
        }
    }
}
