package com.garnolor.lib.threadutil.contextaware.spring

import org.springframework.beans.factory.DisposableBean
import org.springframework.core.task.TaskDecorator
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.Trigger
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import java.util.Date
import java.util.concurrent.ScheduledFuture

/**
 * The delegating implementation to wrap the user scheduling tasks with the provided [TaskDecorator].
 *
 * The user tasks are wrapped in the lazy decorating execution wrapper to defer the decoration to the moment of execution.
 *
 * The lifecycle of the decorated task scheduler is linked to the underlying delegate scheduler.
 */
internal class DecoratingTaskScheduler(
    private val delegate: ThreadPoolTaskScheduler,
    private val taskDecorator: TaskDecorator
) : TaskScheduler, DisposableBean {
    /**
     * Can return null when the trigger yields no first execution time.
     */
    override fun schedule(task: Runnable, trigger: Trigger): ScheduledFuture<*>? {
        return delegate.schedule(lazyDecorate(task), trigger)
    }

    override fun schedule(task: Runnable, startTime: Date): ScheduledFuture<*> {
        return delegate.schedule(lazyDecorate(task), startTime)
    }

    override fun scheduleAtFixedRate(task: Runnable, startTime: Date, period: Long): ScheduledFuture<*> {
        return delegate.scheduleAtFixedRate(lazyDecorate(task), startTime, period)
    }

    override fun scheduleAtFixedRate(task: Runnable, period: Long): ScheduledFuture<*> {
        return delegate.scheduleAtFixedRate(lazyDecorate(task), period)
    }

    override fun scheduleWithFixedDelay(task: Runnable, startTime: Date, delay: Long): ScheduledFuture<*> {
        return delegate.scheduleWithFixedDelay(lazyDecorate(task), startTime, delay)
    }

    override fun scheduleWithFixedDelay(task: Runnable, delay: Long): ScheduledFuture<*> {
        return delegate.scheduleWithFixedDelay(lazyDecorate(task), delay)
    }

    /**
     * The runner to compute the decorated task right in the moment of execution.
     */
    private fun lazyDecorate(task: Runnable): Runnable {
        // Decoration happens on the scheduler thread at each run, so a periodic task is decorated
        // afresh every time, not once when scheduled.
        return Runnable { taskDecorator.decorate(task).run() }
    }

    override fun destroy() {
        // The delegate is not a container bean, so its own destroy is never called. shutdown,
        // unlike shutdownNow, does not interrupt running tasks.
        delegate.scheduledExecutor.shutdown()
    }
}
