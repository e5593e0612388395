/*
 * Declares the single factory method through which callers obtain an AdminClient.
 */
package com.garnolor.lib.authentication.api;

public interface AdminClientFactory {

    AdminClient createAdminClient();
}
