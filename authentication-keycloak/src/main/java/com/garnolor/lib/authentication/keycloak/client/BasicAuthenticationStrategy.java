/*
 * Supplies the client id and secret as plain form fields. Lombok's NonNull makes the generated
 * constructor reject null for either.
 */
package com.garnolor.lib.authentication.keycloak.client;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public class BasicAuthenticationStrategy implements ClientAuthenticationStrategy {

	@NonNull private final String clientId;
	@NonNull private final String secret;
	
	@Override
	public Map<String, String> getAuthenticationFields() {
		return Map.of("client_id", clientId, "client_secret", secret);
	}
}
