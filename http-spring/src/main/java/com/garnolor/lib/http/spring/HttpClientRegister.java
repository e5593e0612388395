/*
 * Looks up the OkHttpClient beans defined by the registrar, by qualifier value or by full bean
 * name, in the application context it holds.
 */
package com.garnolor.lib.http.spring;

import java.beans.ConstructorProperties;

import lombok.NonNull;

import okhttp3.OkHttpClient;

import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.context.support.AbstractApplicationContext;

public class HttpClientRegister {

    @NonNull
    private final AbstractApplicationContext context;

    /**
     * Expects the connection name, for example "payments", and throws if no OkHttpClient bean
     * matches.
     */
    public OkHttpClient getClientByQualifier(String name) {
        return BeanFactoryAnnotationUtils.qualifiedBeanOfType(context.getBeanFactory(), OkHttpClient.class, name);
    }

    /**
     * Expects the full bean name, for example "paymentsHttpClient".
     */
    public OkHttpClient getClientByBeanName(String name) {
        return context.getBean(name, OkHttpClient.class);
    }

    @ConstructorProperties("context")
    public HttpClientRegister(@NonNull AbstractApplicationContext context) {
        // Rejects a null context at construction time, so the lookups never hit a null later.
        if (context == null) {
            throw new NullPointerException("context is marked non-null but is null");
        }
        this.context = context;
    }

}
