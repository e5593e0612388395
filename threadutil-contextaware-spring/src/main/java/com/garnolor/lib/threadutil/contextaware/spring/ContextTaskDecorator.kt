package com.garnolor.lib.threadutil.contextaware.spring

import com.garnolor.lib.threadutil.contextaware.AppContextAwareRunnable
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.task.TaskDecorator

/**
 * The context aware [TaskDecorator] factory.
 *
 * This is to be imported by the corresponding configurations instead of the bean itself.
 */
@Configuration
class ContextTaskDecorator {
    @Bean
    @ConditionalOnMissingBean
    fun contextTaskDecorator(): TaskDecorator {
        // Every task handed to an executor using this decorator is wrapped in
        // AppContextAwareRunnable. A user-defined TaskDecorator bean replaces this one.
        return TaskDecorator { AppContextAwareRunnable(it) }
    }
}
