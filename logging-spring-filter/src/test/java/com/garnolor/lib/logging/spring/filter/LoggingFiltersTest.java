/*
 * Runs the servlet filters through MockMvc inside a Spring Boot test, reading logs from captured
 * standard output. The tests check that the context comes from the request headers and the id is
 * echoed and then cleared, that malformed properties headers make the request fail, and that
 * header logging masks the configured headers. A filter built by hand is then checked for its
 * allow and deny header rules. The test properties list the masked headers with a space after the
 * comma, and turn off the payload logger so the payload line must not appear.
 */
package com.garnolor.lib.logging.spring.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.context.LoggingContextSerialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** L5: the filters registered by spring.factories, run through MockMvc. */
@SpringBootTest(classes = LoggingFiltersTest.App.class,
    properties = {"logging.filter.maskedHeaders=X-Api-Key, authorization",
        "logging.level.com.garnolor.lib.logging.spring.filter.HttpLoggingFilter.request.payload=OFF"})
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class LoggingFiltersTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {
        @GetMapping("/ctx")
        String ctx(HttpServletRequest request) {
            LoggingContext context = LoggingContext.getCurrentContext();
            // The reply joins the request attribute, the context's correlation id and the tenant
            // property with "|", so one string shows all three values the filters set.
            return request.getAttribute("correlationId") + "|" + context.getCorrelationId() + "|" + context.getProperty("tenant");
        }
    }

    @Autowired
    MockMvc mvc;

    @Test
    void contextComesFromHeadersAndIdIsEchoed() throws Exception {
        mvc.perform(get("/ctx").header("X-Correlation-Id", "abc123")
                .header("X-Context-Properties", LoggingContextSerialization.toHeaderValue(Map.of("tenant", "acme"))))
            .andExpect(header().string("X-Correlation-Id", "abc123"))
            .andExpect(content().string("abc123|abc123|acme"));
        // MockMvc runs the request on the test thread, so a null id here shows the context was
        // cleared after the request.
        assertNull(LoggingContext.getCurrentContext().getCorrelationId());
    }

    @Test
    void badPropertiesHeaderIsAnError() {
        // This is valid Base64 whose decoded text is not JSON, so decoding succeeds and only the
        // parse step fails.
        String notJson = Base64.getEncoder().encodeToString("nope".getBytes(StandardCharsets.UTF_8));
        // "%%%" is not valid Base64, so the failure is expected to be an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mvc.perform(get("/ctx").header("X-Context-Properties", "%%%")));
        // Only a RuntimeException is required here, because the exception type for the JSON parse
        // failure is not fixed.
        assertThrows(RuntimeException.class, () -> mvc.perform(get("/ctx").header("X-Context-Properties", notJson)));
    }

    @Test
    void httpLoggingFilterLogsHeadersWithMaskedOnesHidden(CapturedOutput out) throws Exception {
        mvc.perform(get("/ctx").header("Authorization", "Bearer secret-token").header("X-Trace", "visible"));
        // Authorization is masked even though it is listed in lower case. The payload line is
        // missing because its logger is set to OFF.
        assertThat(out.getOut()).contains("messageId=http-request-header-log", "Authorization:*****", "X-Trace:visible",
            "messageId=http-response-header-log", "X-Correlation-Id:").doesNotContain("secret-token", "http-request-payload-log");
    }

    @Test
    void requestOutsideTheAllowListIsNotLoggedWhenADenyListIsSet(CapturedOutput out) throws Exception {
        // This filter is built directly, outside the Spring context, so only the allow and deny
        // values set below apply.
        HttpLoggingFilter filter = new HttpLoggingFilter();
        filter.setAllowHeaderValues("X-Log=yes");
        filter.setDenyHeaderValues("X-Skip=yes");
        MockHttpServletRequest unlisted = new MockHttpServletRequest("GET", "/");
        unlisted.addHeader("X-Marker", "unlisted");
        MockHttpServletRequest listed = new MockHttpServletRequest("GET", "/");
        listed.addHeader("X-Log", "yes");
        // The unlisted request matches neither list and must produce no header log. The listed
        // request matches the allow value X-Log=yes and is logged.
        filter.doFilter(unlisted, new MockHttpServletResponse(), new MockFilterChain());
        filter.doFilter(listed, new MockHttpServletResponse(), new MockFilterChain());
        assertThat(out.getOut()).contains("X-Log:yes").doesNotContain("X-Marker:unlisted");
    }
}
