/*
 * Callback that applies settings to an OkHttp client builder and may throw any exception.
 */
package com.garnolor.lib.http.configurer;

import okhttp3.OkHttpClient;

public interface HttpClientConfigurer {

	void configure(OkHttpClient.Builder builder) throws Exception;

}
