/*
 * Registers the HTTP logging filter unless logging.filter.on is set to something other than
 * "true". It builds the filter from logging.filter.* properties, applies them through the filter's
 * setters, and maps the filter to the configured URL patterns. It is ordered just after the
 * highest precedence.
 */
package com.garnolor.lib.logging.spring.filter;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnProperty(value = "logging.filter.on", havingValue = "true", matchIfMissing = true)
public class HttpLoggingFilterConfiguration {

    /**
     * Property defaults match the filter's own field defaults. Each value is applied through a
     * setter, and the filter later re-reads the same names from logback context properties.
     */
    @Bean
    public FilterRegistrationBean requestResponseFilter(
        @Value("${logging.filter.url:}") final String urlFilter,
        @Value("${logging.filter.includeHeaders:true}") final Boolean includeHeaders,
        @Value("${logging.filter.includePayload:true}") final Boolean includePayload,
        @Value("${logging.filter.maxPayloadLength:50}") final Integer maxPayloadLength,
        @Value("${logging.filter.includeQueryString:false}") final Boolean includeQueryString,
        @Value("${logging.filter.includeClientInfo:false}") final Boolean includeClientInfo,
        @Value("${logging.filter.maskedHeaders:}") final String maskedHeaders,
        @Value("${logging.filter.allowRequestHeaderList:}") final String allowedHeaders,
        @Value("${logging.filter.denyRequestHeaderList:}") final String deniedHeaders
    ) {

        final HttpLoggingFilter httpLoggingFilter = new HttpLoggingFilter();

        // Both lists non-empty aborts bean creation, so the application fails at startup rather
        // than running with conflicting rules.
        if (allowedHeaders != null && allowedHeaders.length() > 0 &&
            deniedHeaders != null && deniedHeaders.length() > 0) {
            throw new RuntimeException("allowRequestHeaderList and denyRequestHeaderList properties cannot " +
                "be used together, please pick one.");
        }

        httpLoggingFilter.setIncludeHeaders(includeHeaders);
        httpLoggingFilter.setIncludePayload(includePayload);
        httpLoggingFilter.setMaxPayloadLength(maxPayloadLength);
        httpLoggingFilter.setIncludeQueryString(includeQueryString);
        httpLoggingFilter.setIncludeClientInfo(includeClientInfo);
        httpLoggingFilter.setMaskedHeaders(maskedHeaders);
        httpLoggingFilter.setAllowHeaderValues(allowedHeaders);
        httpLoggingFilter.setDenyHeaderValues(deniedHeaders);

        final FilterRegistrationBean<HttpLoggingFilter> filterRegBean =
            new FilterRegistrationBean();

        final List<String> urls = Arrays.asList(StringUtils.tokenizeToStringArray(urlFilter, ","));
        filterRegBean.setUrlPatterns(urls);
        filterRegBean.setName("Request Response Filter");
        // Needed because the filter also handles async dispatches to log them once processing
        // finishes.
        filterRegBean.setAsyncSupported(Boolean.TRUE);
        // Run shortly after the highest precedence
        filterRegBean.setOrder(Integer.MIN_VALUE + 10);
        filterRegBean.setFilter(httpLoggingFilter);

        return filterRegBean;
    }


}
