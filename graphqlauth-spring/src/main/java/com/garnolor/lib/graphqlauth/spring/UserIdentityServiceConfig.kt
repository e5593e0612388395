/*
 * Registers TokenUserIdentityService as the UserIdentityService bean.
 */
package com.garnolor.lib.graphqlauth.spring

import com.garnolor.lib.graphqlauth.core.TokenUserIdentityService
import com.garnolor.lib.graphqlauth.core.UserIdentityService
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class UserIdentityServiceConfig {

    /**
     * No condition guards this bean, so every context importing this configuration creates one.
     */
    @Bean
    fun userIdentityService(): UserIdentityService = TokenUserIdentityService()
}
