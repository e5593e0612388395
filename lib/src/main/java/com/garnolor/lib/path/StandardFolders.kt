/*
 * Binds the five garnolor.path properties into an immutable object through its constructor; each
 * field is a non-null String, so binding needs every property to resolve to a value.
 */
package com.garnolor.lib.path

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding

/**
 * Defines standard folders property names. `root` contains the other folders.
 */
@ConfigurationProperties(StandardFolders.PROPERTY_BASE_NAME)
@ConstructorBinding
data class StandardFolders(
    val root: String,
    val storage: String,
    val etc: String,
    val tmp: String,
    val plugin: String
) {

    companion object {
        /**
         * Prefix shared by the five keys below; each suffix matches a constructor parameter name.
         */
        const val PROPERTY_BASE_NAME = "garnolor.path"
        const val ROOT_DIR_PROPERTY_NAME = "$PROPERTY_BASE_NAME.root"
        const val ETC_DIR_PROPERTY_NAME = "$PROPERTY_BASE_NAME.etc"
        const val STORAGE_DIR_PROPERTY_NAME = "$PROPERTY_BASE_NAME.storage"
        const val TMP_DIR_PROPERTY_NAME = "$PROPERTY_BASE_NAME.tmp"
        const val PLUGIN_DIR_PROPERTY_NAME = "$PROPERTY_BASE_NAME.plugin"
    }
}
