/*
 * Looks up a bean in a Spring BeanFactory by trying a list of types in order. For each type it
 * first asks for a single bean of that type, and if several exist it falls back to the bean with
 * the given name. Both public overloads feed one private recursive search that steps an index
 * through the types, moving on only when no bean of the current type exists.
 */
package com.garnolor.lib.threadutil.contextaware.spring

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.BeanFactory
import org.springframework.beans.factory.NoSuchBeanDefinitionException
import org.springframework.beans.factory.NoUniqueBeanDefinitionException
import org.springframework.beans.factory.config.AutowireCapableBeanFactory

internal object FindBeanUtils {
    private val log: Logger = LoggerFactory.getLogger(FindBeanUtils::class.java)

    /**
     * Find bean of given type, falling back to the given name when the type is not unique.
     */
    internal fun <T> findBean(beanFactory: BeanFactory, name: String, clazz: Class<T>): T {
        // The single-class overload goes through the vararg search, so its Any result is cast back
        // to T; the bean was found by that class.
        @Suppress("UNCHECKED_CAST")
        return findBean(beanFactory, name, 0, clazz) as T
    }

    /**
     * Find one of the provided bean classes given the name. Classes order is important. It stops on the first class
     * for which a bean is found.
     */
    internal fun findBean(beanFactory: BeanFactory, name: String, vararg classes: Class<*>): Any {
        return findBean(beanFactory, name, 0, *classes)
    }

    private fun findBean(beanFactory: BeanFactory, name: String, nth: Int, vararg classes: Class<*>): Any {
        // Reached once every type found no bean, or at once when classes is empty.
        if (nth >= classes.size) {
            log.trace("Could not find default $name bean")
            throw NoSuchBeanDefinitionException(
                name, "No " + classes.joinToString(", ") {
                    it.simpleName
                } + " bean found.")
        }
        val clazz = classes[nth]
        return try {
            // A null name means a lookup by type alone, where a primary bean settles a tie.
            resolveBean(beanFactory, clazz, null)
        } catch (ex: NoUniqueBeanDefinitionException) {
            log.trace("Could not find unique ${clazz.simpleName} bean", ex)
            try {
                // For an ambiguous type, only the named bean is tried; if it is absent, this
                // throws instead of moving on to later types.
                resolveBean(beanFactory, clazz, name)
            } catch (ex2: NoSuchBeanDefinitionException) {
                throw NoSuchBeanDefinitionException(
                    name, "More than one " + clazz.simpleName + " bean exists within the context, and " +
                            "none is named '" + name + "'. Mark one of them as primary or name it '" + name + "' " +
                            "(possibly as an alias); found " + ex.beanNamesFound
                )
            }
        } catch (ex: NoSuchBeanDefinitionException) {
            log.trace("Could not find default ${clazz.simpleName} bean", ex)
            // For example, with TaskScheduler then ScheduledExecutorService and no TaskScheduler
            // bean, nth 1 tries ScheduledExecutorService.
            findBean(beanFactory, name, nth + 1, *classes)
        }
    }

    private fun resolveBean(beanFactory: BeanFactory, clazz: Class<*>, name: String?): Any {
        return if (name != null) {
            beanFactory.getBean(name, clazz)
        } else {
            if (beanFactory is AutowireCapableBeanFactory) {
                beanFactory.resolveNamedBean(clazz).beanInstance
            } else {
                beanFactory.getBean(clazz)
            }
        }
    }
}
