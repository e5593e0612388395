/*
 * Adjusts Spring MVC so plugin resources are written with a content type resolved from their file.
 * It also registers a servlet filter that wraps every response in a CspHeaderServletResponse
 * before the rest of the chain runs. The inner converter and filter are inner classes, so they
 * reach the shared ContentTypeResolver bean through the enclosing configuration.
 */
package com.garnolor.lib.plugin.webprovider.web;

import com.garnolor.lib.plugin.webprovider.PluginResource;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@RequiredArgsConstructor
public class WebMvcConfiguration implements WebMvcConfigurer {

    private final ContentTypeResolver contentTypeResolver;

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Index 0 makes this the first converter Spring MVC tries, ahead of the default ones, for
        // any body it supports.
        converters.add(0, new PluginResourceHttpMessageConverter());
    }

    class PluginResourceHttpMessageConverter extends ResourceHttpMessageConverter {

        @Override
        protected boolean supports(Class<?> clazz) {
            return PluginResource.class.isAssignableFrom(clazz);
        }

        @Override
        protected void addDefaultHeaders(HttpHeaders headers, Resource resource, MediaType contentType) {
            PluginResource pluginResource = (PluginResource) resource;
            // Content-Type comes from the file path, not the negotiated contentType argument; when
            // detection fails, the resolver falls back to application/octet-stream.
            String resolvedContentType = contentTypeResolver.resolve(pluginResource.getFile().toPath());
            headers.add("Content-Type", resolvedContentType);
        }
    }

    @Bean
    protected FilterRegistrationBean mergeCspHeaderFilter() {
        FilterRegistrationBean<MergeCspHeaderFilter> registration = new FilterRegistrationBean();
        // Integer.MIN_VALUE gives this filter the highest precedence, so the response is wrapped
        // before any other registered filter sees it.
        registration.setOrder(Integer.MIN_VALUE);
        registration.setFilter(new MergeCspHeaderFilter());
        return registration;
    }

    class MergeCspHeaderFilter
            extends OncePerRequestFilter {

        @Override
        public void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
            chain.doFilter(request, new CspHeaderServletResponse(response));
        }
    }
}
