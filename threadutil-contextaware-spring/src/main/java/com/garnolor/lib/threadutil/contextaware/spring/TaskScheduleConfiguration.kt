package com.garnolor.lib.threadutil.contextaware.spring

import org.springframework.beans.factory.BeanFactory
import org.springframework.boot.autoconfigure.AutoConfigureBefore
import org.springframework.boot.autoconfigure.task.TaskSchedulingAutoConfiguration
import org.springframework.boot.task.TaskSchedulerBuilder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.context.annotation.Lazy
import org.springframework.core.task.TaskDecorator
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.annotation.SchedulingConfigurer
import org.springframework.scheduling.config.ScheduledTaskRegistrar
import java.util.concurrent.ScheduledExecutorService

/**
 * The configuration to enable the Spring scheduler task execution for Spring based applications (both servlet and reactive).
 *
 * Following beans are created:
 *
 * - `taskScheduler` - the default task scheduler
 * - `schedulingConfigurer` - to configure the default task scheduler for the scheduled tasks
 *
 * The default task scheduler is created using the underlying [TaskSchedulerBuilder], and it wraps it into the
 * [DecoratingTaskScheduler] to inherit the features of the context aware thread propagation.
 */
@Configuration
@AutoConfigureBefore(TaskSchedulingAutoConfiguration::class)
@Import(ContextTaskDecorator::class)
class TaskScheduleConfiguration {

    /**
     * Builds the default task scheduler with provided [TaskSchedulerBuilder] from the underlying [ThreadPoolTaskScheduler].
     *
     * The scheduler is wrapped into the [DecoratingTaskScheduler] for correct context propagation.
     *
     * **Important**: this [TaskScheduler] and [ScheduledExecutorService] instance is considered to be related to the
     * single application context, in which it is created, only. Multiple application contexts are not expected for such
     * application resources.
     */
    @Lazy
    @Bean("taskScheduler")
    fun taskScheduler(taskDecorator: TaskDecorator, builder: TaskSchedulerBuilder): TaskScheduler {
        // initialize() is called here because the delegate is never registered as a bean, so the
        // container never initializes it. Without it, its scheduled executor is unavailable and
        // destroy fails.
        val delegate = builder.build().apply { initialize() }
        return DecoratingTaskScheduler(delegate, taskDecorator)
    }

    /**
     * Lookup is deferred to configureTasks, so the lazy taskScheduler is built only when
     * scheduling is configured.
     */
    @Bean
    fun schedulingConfigurer(beanFactory: BeanFactory): SchedulingConfigurer {
        return object : SchedulingConfigurer {
            override fun configureTasks(registrar: ScheduledTaskRegistrar) {
                // TaskScheduler is tried first. ScheduledExecutorService is used only when no
                // TaskScheduler bean exists at all. The registrar accepts either type. Several
                // TaskScheduler beans fall back to the name taskScheduler rather than to the
                // executor service.
                registrar.setScheduler(
                    FindBeanUtils.findBean(
                        beanFactory, "taskScheduler",
                        TaskScheduler::class.java, ScheduledExecutorService::class.java
                    )
                )
            }
        }
    }

}
