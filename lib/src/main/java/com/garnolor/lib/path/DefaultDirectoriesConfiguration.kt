/*
 * Enables binding of the garnolor.path properties into a StandardFolders bean for the Spring
 * context.
 */
package com.garnolor.lib.path

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@EnableConfigurationProperties(value = [StandardFolders::class])
class DefaultDirectoriesConfiguration
