package com.garnolor.lib.propertyloader

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Properties

import com.garnolor.lib.path.StandardFolders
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
import org.springframework.core.env.StandardEnvironment
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.support.PropertiesLoaderUtils

/**
 * A way for a user to write properties and inject them into the system.
 *
 * User writes to a file `application.properties` in the `etc` folder.
 * The file is injected to Spring as a property source.
 *
 * User properties injected to the system start with [Ordered.HIGHEST_PRECEDENCE] unless there is an environment property source.
 */
@Order(EtcPropertiesReader.ORDER)
class EtcPropertiesReader : EnvironmentPostProcessor {

    /**
     * ORDER is one after DefaultDirProcessor.ORDER, so the etc directory default already exists
     * when this runs.
     */
    companion object {

        /**
         * Order of this processor.
         */
        const val ORDER = Int.MIN_VALUE + 12


        /**
         * Standard filename of application properties in `etc`.
         */
        private const val APP_PROPERTIES_FILENAME = "application.properties"

        /**
         * Property source name used to save application properties.
         */
        const val APP_PROPERTIES_PROPERTY_SOURCE_NAME = "etcAppProperties"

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
            log.replayTo(EtcPropertiesReader::class.java)
        }
    }

    /**
     * A higher order value than DefaultDirProcessor's listener, so these messages are replayed
     * after that one's.
     */
    @Order(Int.MAX_VALUE - 10)
    class AppEventListener : ApplicationListener<ApplicationEvent> {
        override fun onApplicationEvent(event: ApplicationEvent?) {
            if (event is ContextRefreshedEvent || event is ApplicationFailedEvent) {
                replayLogs()
            }
        }
    }

    override fun postProcessEnvironment(environment: ConfigurableEnvironment, application: SpringApplication) {
        loadApplicationProperties(environment)
    }

    /** Returns the file [fileName] located in [etcDir]. */
    private fun getFileEtcRoot(etcDir: String, fileName: String): File =
        File(etcDir, fileName)

    /**
     * Populates environment with application properties from file `application.properties` located in the `garnolor.path.etc` directory.
     * Adds a property source with the name specified in [APP_PROPERTIES_PROPERTY_SOURCE_NAME].
     *
     * Behavior for `garnolor.path.etc` missing: exception is thrown.
     *
     * Behavior for `application.properties` file missing: no effect.
     */
    private fun loadApplicationProperties(environment: ConfigurableEnvironment) {
        // Throws IllegalStateException if the property cannot be resolved. Placeholders are
        // resolved, so the default yields ./etc.
        val applicationComponentWithoutJarEtcDir = environment.getRequiredProperty(StandardFolders.ETC_DIR_PROPERTY_NAME)
        // The etc directory is resolved before this file is read, so setting garnolor.path.etc
        // inside the file cannot change which file is loaded.
        val applicationPropertiesFile = getFileEtcRoot(applicationComponentWithoutJarEtcDir, APP_PROPERTIES_FILENAME)

        val applicationProperties = loadProperties(applicationPropertiesFile)
        // null means the file does not exist. An empty file also adds no property source.
        if (applicationProperties === null || applicationProperties.isEmpty()) {
            log.info("No additional properties loaded from ${applicationPropertiesFile.absolutePath}.")
        } else {
            val applicationPropertySource = PropertiesPropertySource(
                APP_PROPERTIES_PROPERTY_SOURCE_NAME,
                applicationProperties
            )

            // Add property source after `systemEnvironment` with lower priority if there is an environment property source. Otherwise, add property source with the highest priority.
            val propertySources = environment.propertySources
            // Placing the source just after systemEnvironment lets environment variables, and
            // anything ahead of them, still override the file. The file in turn overrides later
            // sources such as the standard folder defaults.
            if (propertySources.contains(StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME)) {
                log.info("Adding properties from $applicationPropertiesFile to environment with lower priority than environment property source.")
                propertySources.addAfter(StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME, applicationPropertySource)
            } else {
                log.info("Adding properties from $applicationPropertiesFile to environment with highest precedence.")
                // Without a systemEnvironment source, the file overrides every other source.
                propertySources.addFirst(applicationPropertySource)
            }
        }
    }


    /**
     * Loads properties to a `Properties` object. Returns `null` if [filename] does not exist,
     *
     * Adds properties with precedence from lowest to highest:
     *  1. [defaultProperties].
     *  2. `filename` properties.
     *
     * @throws IllegalStateException On inability to read the `filename`.
     */
    private fun loadProperties(filename: File, defaultProperties: Properties? = null): Properties? {
        // Reverse priority - defaults should be overwritten by `filename` properties.
        val properties = if (defaultProperties !== null) {
            // The defaults are copied, so filling from the file never changes the caller's object.
            Properties(defaultProperties.size).apply { putAll(defaultProperties) }
        } else {
            Properties()
        }

        // FileNotFoundException is a subclass of IOException, so it must be caught first to return
        // null instead of failing.
        return try {
            val resource = FileSystemResource(filename)
            PropertiesLoaderUtils.fillProperties(properties, resource)
            // Logged only after the file was read without error.
            log.info("Loading properties from $filename.")
            properties
        } catch (e: FileNotFoundException) {
            // Missing file is a valid use case - suppress.
            null
        } catch (e: IOException) {
            // Any read error other than a missing file stops startup.
            throw IllegalStateException("Cannot load $filename", e)
        }
    }
}
