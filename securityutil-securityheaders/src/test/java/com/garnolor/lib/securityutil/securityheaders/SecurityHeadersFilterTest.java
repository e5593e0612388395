package com.garnolor.lib.securityutil.securityheaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.Filter;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.WebApplicationContext;

class SecurityHeadersFilterTest {

    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withUserConfiguration(SecurityHeadersConfiguration.class);

    private static MockHttpServletResponse get(WebApplicationContext context, String uri) throws Exception {
        Filter filter = context.getBean("securityHeaderFilter", FilterRegistrationBean.class).getFilter();
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(new MockHttpServletRequest("GET", uri), response, new MockFilterChain());
        return response;
    }

    @Test
    void setsDefaultAndConfiguredHeadersAndNoCspOnApi() {
        runner.withPropertyValues("one.security.header.Strict-Transport-Security=max-age=31536000").run(context -> {
            MockHttpServletResponse page = get(context, "/index.html");
            assertEquals("deny", page.getHeader("X-Frame-Options"));
            assertEquals("strict-origin", page.getHeader("Referrer-Policy"));
            assertEquals("none", page.getHeader("X-Permitted-Cross-Domain-Policies"));
            assertEquals("1; mode=block", page.getHeader("X-XSS-Protection"));
            assertEquals("nosniff", page.getHeader("X-Content-Type-Options"));
            assertEquals("max-age=31536000", page.getHeader("Strict-Transport-Security"));
            String csp = page.getHeader("Content-Security-Policy");
            assertTrue(csp.startsWith("default-src 'self'; style-src 'self' 'unsafe-inline'; connect-src "), csp);
            assertTrue(csp.endsWith("; script-src 'self' 'unsafe-eval'; img-src 'self' https://www.gravatar.com data:"), csp);

            MockHttpServletResponse api = get(context, "/api/items");
            assertNull(api.getHeader("Content-Security-Policy"));
            assertEquals("deny", api.getHeader("X-Frame-Options"));
        });
    }

    @Test
    void configuredCspLosesUrlPathsAndHstsIsOnlySentWhenSet() {
        runner.withPropertyValues("one.security.header.Content-Security-Policy=default-src 'self'; script-src https://cdn.test/lib/app.js?v=1")
                .run(context -> {
                    MockHttpServletResponse page = get(context, "/");
                    assertEquals("default-src 'self'; script-src https://cdn.test", page.getHeader("Content-Security-Policy"));
                    assertNull(page.getHeader("Strict-Transport-Security"));
                });
    }
}
