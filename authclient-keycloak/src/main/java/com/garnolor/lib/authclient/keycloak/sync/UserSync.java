package com.garnolor.lib.authclient.keycloak.sync;

import org.keycloak.representations.idm.UserRepresentation;

/**
 * Utility methods for users.
 */
public final class UserSync {

	private UserSync() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	/**
	 * Merges the changes made to the user representation.
	 *
	 * @param orig    original user representation, will be modified
	 * @param updated updated user representation
	 * @return modified original representation
	 */
	public static UserRepresentation merge(UserRepresentation orig, UserRepresentation updated) {

		// username cannot change

		if (updated.getAttributes() != null && updated.getAttributes().size() > 0) { // not allowed to delete all attributes
			// The whole attribute map is replaced, not merged key by key; a null or empty map
			// keeps the original attributes.
			orig.setAttributes(updated.getAttributes());
		}

		// if first and last name are null, api consumer wants to leave it intact
		if (updated.getFirstName() != null) {
			orig.setFirstName(updated.getFirstName());
		}

		if (updated.getLastName() != null) {
			orig.setLastName(updated.getLastName());
		}

		if (updated.getEmail() != null) {
			orig.setEmail(updated.getEmail());
		}

		// The same instance passed as orig is returned, already changed in place.
		return orig;
	}

}
