package com.garnolor.lib.path

import java.util.Properties

import org.springframework.boot.SpringApplication
import org.springframework.boot.context.event.ApplicationFailedEvent
import org.springframework.boot.env.EnvironmentPostProcessor
import org.springframework.boot.logging.DeferredLog
import org.springframework.context.ApplicationEvent
import org.springframework.context.ApplicationListener
import org.springframework.context.event.ContextRefreshedEvent
import org.springframework.core.annotation.Order
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.core.env.PropertiesPropertySource

/**
 * Default standard folders processor.
 */
@Order(DefaultDirProcessor.ORDER)
class DefaultDirProcessor : EnvironmentPostProcessor {

    /**
     * ORDER sits one below EtcPropertiesReader.ORDER, so these defaults are in the environment
     * before that processor calls getRequiredProperty on the etc directory.
     */
    companion object {

        /**
         * Order of this processor.
         */
        const val ORDER = Int.MIN_VALUE + 11

        /** Standard folders properties source name. */
        const val STANDARD_FOLDERS_PROPERTIES_SOURCE_NAME = "standardFoldersProperties"

        /** Root directory default value. */
        const val ROOT_DIR_DEFAULT_VALUE = "."

        /** Etc directory default value. */
        const val ETC_DIR_DEFAULT_VALUE = "\${${StandardFolders.ROOT_DIR_PROPERTY_NAME}}/etc"

        /** Plugin directory default value. */
        const val PLUGIN_DIR_DEFAULT_VALUE = "\${${StandardFolders.ROOT_DIR_PROPERTY_NAME}}/plugin"

        /** Storage directory default value. */
        const val STORAGE_DIR_DEFAULT_VALUE = "\${${StandardFolders.ROOT_DIR_PROPERTY_NAME}}/storage"

        /** Tmp directory default value. */
        const val TMP_DIR_DEFAULT_VALUE = "\${${StandardFolders.ROOT_DIR_PROPERTY_NAME}}/tmp"
        /**
         * Delayed logger.
         *
         * Messages should be logged on [ContextRefreshedEvent] or [ApplicationFailedEvent].
         */
        private val log = DeferredLog()

        /**
         * Use this method to replay the logs to appropriate logger.
         * See [log].
         */
        private fun replayLogs() {
            log.replayTo(DefaultDirProcessor::class.java)
        }
    }

    /**
     * Lower order value than EtcPropertiesReader's listener, so these buffered messages are
     * replayed first, matching the order the processors ran in.
     */
    @Order(Int.MAX_VALUE - 20)
    class AppEventListener : ApplicationListener<ApplicationEvent> {
        override fun onApplicationEvent(event: ApplicationEvent?) {
            // Both events are handled so buffered messages reach the real logger whether startup
            // succeeds or fails.
            if (event is ContextRefreshedEvent || event is ApplicationFailedEvent) {
                replayLogs()
            }
        }
    }


    /**
     * Any other property source can override these values, because they are added with the lowest
     * precedence.
     */
    override fun postProcessEnvironment(environment: ConfigurableEnvironment, application: SpringApplication) {
        /**
         * Inject to environment standard folder properties with default values.
         */
        loadStandardFoldersProperties(environment)
    }

    /**
     * Inject to environment standard folder properties with default values.
     */
    private fun loadStandardFoldersProperties(environment: ConfigurableEnvironment) {
        val standardFoldersProperties = Properties()
        standardFoldersProperties.setProperty(StandardFolders.ROOT_DIR_PROPERTY_NAME, ROOT_DIR_DEFAULT_VALUE)
        // The child defaults hold a placeholder for the root property, so they follow whichever
        // root value wins. For example, root=/opt/app gives etc=/opt/app/etc, and with no override
        // etc is ./etc.
        standardFoldersProperties.setProperty(StandardFolders.ETC_DIR_PROPERTY_NAME, ETC_DIR_DEFAULT_VALUE)
        standardFoldersProperties.setProperty(StandardFolders.PLUGIN_DIR_PROPERTY_NAME, PLUGIN_DIR_DEFAULT_VALUE)
        standardFoldersProperties.setProperty(StandardFolders.STORAGE_DIR_PROPERTY_NAME, STORAGE_DIR_DEFAULT_VALUE)
        standardFoldersProperties.setProperty(StandardFolders.TMP_DIR_PROPERTY_NAME, TMP_DIR_DEFAULT_VALUE)

        val standardFoldersPropertySource = PropertiesPropertySource(
            STANDARD_FOLDERS_PROPERTIES_SOURCE_NAME, standardFoldersProperties
        )

        val propertySources = environment.propertySources
        // Buffered in the DeferredLog and only written out when AppEventListener replays it.
        log.info("Adding standard folders default properties to environment with lowest precedence.")
        // addLast keeps these behind every existing source, so a user-supplied value always takes
        // precedence over the defaults.
        propertySources.addLast(standardFoldersPropertySource)
    }

}
