/*
 * Logs a built Slf4jMessage at one of five SLF4J levels, checking the level first so the message
 * supplier runs only when the entry will be written. Each level has a form without a throwable and
 * a form with one, and both end in callLogger. callLogger turns each parameter into a logstash
 * logback structured argument when that class is on the classpath, or into its plain value
 * otherwise, and passes the result as the varargs array.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;

/**
 * Utility for logging - it is checking if the log level is enabled
 * and execute a logging if it is.
 */
@UtilityClass
public class Slf4jLoggingUtility {
    /**
     * The two-argument forms behave like the three-argument ones with no throwable.
     */
    public static void trace(Logger logger, Supplier<Slf4jMessage> messageSupplier) {
        if (logger.isTraceEnabled()) {
            // The supplier is called only inside the level check, so disabled levels skip building
            // the message and reading the MDC.
            callLogger(logger::trace, messageSupplier.get());
        }
    }

    public static void trace(Logger logger, Supplier<Slf4jMessage> messageSupplier, Throwable throwable) {
        if (logger.isTraceEnabled()) {
            // A null throwable takes the plain path, so no null is appended to the argument array.
            if (throwable == null) {
                callLogger(logger::trace, messageSupplier.get());
            } else {
                callLogger(logger::trace, messageSupplier.get(), throwable);
            }
        }
    }

    public static void debug(Logger logger, Supplier<Slf4jMessage> messageSupplier) {
        if (logger.isDebugEnabled()) {
            callLogger(logger::debug, messageSupplier.get());
        }
    }

    public static void debug(Logger logger, Supplier<Slf4jMessage> messageSupplier, Throwable throwable) {
        if (logger.isDebugEnabled()) {
            if (throwable == null) {
                callLogger(logger::debug, messageSupplier.get());
            } else {
                callLogger(logger::debug, messageSupplier.get(), throwable);
            }
        }
    }

    public static void info(Logger logger, Supplier<Slf4jMessage> messageSupplier) {
        if (logger.isInfoEnabled()) {
            callLogger(logger::info, messageSupplier.get());
        }
    }

    public static void info(Logger logger, Supplier<Slf4jMessage> messageSupplier, Throwable throwable) {
        if (logger.isInfoEnabled()) {
            if (throwable == null) {
                callLogger(logger::info, messageSupplier.get());
            } else {
                callLogger(logger::info, messageSupplier.get(), throwable);
            }
        }
    }

    public static void warn(Logger logger, Supplier<Slf4jMessage> messageSupplier) {
        if (logger.isWarnEnabled()) {
            callLogger(logger::warn, messageSupplier.get());
        }
    }

    public static void warn(Logger logger, Supplier<Slf4jMessage> messageSupplier, Throwable throwable) {
        if (logger.isWarnEnabled()) {
            if (throwable == null) {
                callLogger(logger::warn, messageSupplier.get());
            } else {
                callLogger(logger::warn, messageSupplier.get(), throwable);
            }
        }
    }

    public static void error(Logger logger, Supplier<Slf4jMessage> messageSupplier) {
        if (logger.isErrorEnabled()) {
            callLogger(logger::error, messageSupplier.get());
        }
    }

    public static void error(Logger logger, Supplier<Slf4jMessage> messageSupplier, Throwable throwable) {
        if (logger.isErrorEnabled()) {
            if (throwable == null) {
                callLogger(logger::error, messageSupplier.get());
            } else {
                callLogger(logger::error, messageSupplier.get(), throwable);
            }
        }
    }

    /**
     * Passing the array through the BiConsumer selects the logger's (String, Object...) overload;
     * each parameter's value supplier is evaluated here, during conversion.
     */
    private static void callLogger(BiConsumer<String, Object[]> callLogger, Slf4jMessage message) {
        callLogger.accept(
                message.getUnformattedMessage(),
                message.getParameters()
                        .stream()
                        .map(Slf4jLoggingUtility::createStructuredParameter)
                        .toArray()
        );
    }

    private static void callLogger(BiConsumer<String, Object[]> callLogger, Slf4jMessage message, Throwable throwable) {
        // The throwable goes last in the array, where SLF4J treats a trailing Throwable as the
        // entry's exception rather than as a placeholder value.
        callLogger.accept(
                message.getUnformattedMessage(),
                Stream.concat(
                        message.getParameters()
                                .stream()
                                .map(Slf4jLoggingUtility::createStructuredParameter),
                        Stream.of(throwable)
                ).toArray()
        );
    }


    /**
     * Use logstash logback class for structured arguments
     * to pass the parameter to the logger. If not possible to get class, then simply pass the value.
     *
     * @param param Parameter for log message
     * @return Structured parameter or simply value
     */
    private static Object createStructuredParameter(Slf4jMessageParameter param) {
        // The class lookup runs for every parameter of every logged message; a missing class or
        // method falls back to the raw value.
        try {
            // try to get Logback structured arguments
            Class<?> clazz = Class.forName("net.logstash.logback.argument.StructuredArguments");
            return callLogbackMethod(param, clazz);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // there is no logback on the classpath or class is not implementing the method value(String, object)
            // so no structured arguments available
            return param.getValue();
        }
    }

    private static Object callLogbackMethod(Slf4jMessageParameter param, Class<?> clazz) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Looks up the static method value(String, Object), which pairs the parameter name with
        // its value.
        Method method = clazz.getMethod("value", String.class, Object.class);

        // A null target works because the method is static; the returned object is passed to the
        // logger in place of the value.
        return method.invoke(null, param.getParameterName(), param.getValue());
    }
}
