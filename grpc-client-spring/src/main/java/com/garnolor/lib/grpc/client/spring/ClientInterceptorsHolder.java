/*
 * Exposes ClientInterceptor beans lazily, so providers built later can collect them in Spring
 * order.
 */
package com.garnolor.lib.grpc.client.spring;

import io.grpc.ClientInterceptor;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Getter
@Component
@AllArgsConstructor
public class ClientInterceptorsHolder {

  ObjectProvider<ClientInterceptor> interceptors;

}
