package com.garnolor.lib.threadutil.contextaware.spring

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler
import org.springframework.beans.factory.BeanFactory
import org.springframework.boot.autoconfigure.AutoConfigureAfter
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration
import org.springframework.boot.task.TaskExecutorBuilder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.core.task.AsyncTaskExecutor
import org.springframework.scheduling.annotation.AsyncConfigurer
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import java.util.concurrent.Executor

/**
 * The configuration to enable the Spring async task execution for Spring based applications (both servlet and reactive).
 *
 * Following beans are created:
 *
 * - `applicationTaskExecutor` - the default async task executor
 * - `asyncConfigurer` - to configure the default async task executor and corresponding exception handler
 * - `webMvcConfigurer` - webMVC async config for servlet web applications
 */
@Configuration
@AutoConfigureAfter(TaskExecutionAutoConfiguration::class)
@Import(ContextTaskDecorator::class)
class AsyncExecutionConfiguration {

    /**
     * Builds the default async task executor with all configuration properties resolved within the context.
     */
    @Bean(name = [APPLICATION_TASK_EXECUTOR])
    @ConditionalOnMissingBean(AsyncTaskExecutor::class)
    @ConditionalOnWebApplication
    fun applicationTaskExecutor(builder: TaskExecutorBuilder): ThreadPoolTaskExecutor? {
        // Built by Spring Boot's TaskExecutorBuilder, which is why this configuration is ordered
        // after TaskExecutionAutoConfiguration. The bean is skipped whenever any AsyncTaskExecutor
        // bean already exists.
        return builder.build()
    }

    /**
     * Configures the default async task executor for Spring ecosystem.
     */
    @Bean
    fun asyncConfigurer(beanFactory: BeanFactory): AsyncConfigurer {
        return object : AsyncConfigurer {
            override fun getAsyncExecutor(): Executor {
                // Resolved on each call instead of injected: a unique Executor bean wins by type,
                // and the name applicationTaskExecutor is used only when several Executor beans
                // exist.
                return FindBeanUtils.findBean(beanFactory, APPLICATION_TASK_EXECUTOR, Executor::class.java)
            }

            override fun getAsyncUncaughtExceptionHandler(): AsyncUncaughtExceptionHandler {
                // Exceptions thrown from void @Async methods are only logged.
                return SimpleAsyncUncaughtExceptionHandler()
            }
        }
    }

    /**
     * Web applications only: MVC async request handling uses the same executor lookup, here
     * requiring an AsyncTaskExecutor.
     */
    @Bean
    @ConditionalOnWebApplication
    protected fun webMvcConfigurer(beanFactory: BeanFactory): WebMvcConfigurer? {
        return object : WebMvcConfigurer {
            override fun configureAsyncSupport(configurer: AsyncSupportConfigurer) {
                val executor = FindBeanUtils.findBean(
                    beanFactory,
                    APPLICATION_TASK_EXECUTOR,
                    AsyncTaskExecutor::class.java
                )
                configurer.setTaskExecutor(executor)
            }
        }
    }

    companion object {
        /**
         * Used both as the executor bean name and as the fallback name in lookups, so renaming it
         * changes which bean wins among several candidates.
         */
        const val APPLICATION_TASK_EXECUTOR = "applicationTaskExecutor"
    }
}
