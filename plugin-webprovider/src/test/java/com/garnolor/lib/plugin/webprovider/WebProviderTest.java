package com.garnolor.lib.plugin.webprovider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.garnolor.lib.plugin.webprovider.util.StringUtils;
import com.garnolor.lib.plugin.webprovider.web.RequestHandler;
import com.garnolor.lib.plugin.webprovider.web.response.headers.ContentSecurityPolicyConfiguration;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.pf4j.PluginStateListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * This title must reappear as "title" in window.config, as asserted below.
 */
@SpringBootTest(properties = "plugin.webapp.title=Demo")
@AutoConfigureMockMvc
class WebProviderTest {

    /**
     * Set by a filter before the provider adds its own policy; the tests check that both end up in
     * one header.
     */
    private static final String OTHER_CSP = "default-src 'self'; frame-ancestors 'none'";

    /** The host's part: what the maker's web server does for plugin-webprovider. */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @ComponentScan("com.garnolor.lib.plugin.webprovider")
    static class Host {

        @Bean
        PluginManager pluginManager(ApplicationEventPublisher publisher, List<PluginStateListener> listeners) {
            // Plugins are loaded from the test resources directory, and all PluginStateListener
            // beans, WebAppResponseProvider among them, receive their state events.
            PluginManager pluginManager = new PluginManager("src/test/resources/plugin", publisher);
            listeners.forEach(pluginManager::addPluginStateListener);
            return pluginManager;
        }

        @Bean
        PluginStarter pluginStarter(PluginManager pluginManager, ApplicationEventPublisher publisher) {
            return new PluginStarter(pluginManager, publisher);
        }

        @Bean
        ContentSecurityPolicyConfiguration contentSecurityPolicyConfiguration() {
            // The source has a path, but the test expects only scheme and host in connect-src.
            return new ContentSecurityPolicyConfiguration(List.of("https://sso.example.com/auth/realms/my%20realm"));
        }

        /** Sets a CSP of its own first, as the security headers filter does. */
        @Bean
        FilterRegistrationBean<Filter> otherCspFilter() {
            FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>((req, res, chain) -> {
                ((HttpServletResponse) res).setHeader("Content-Security-Policy", OTHER_CSP);
                chain.doFilter(req, res);
            });
            // Runs ahead of the request handling, so this CSP is already present when the index
            // adds its own.
            registration.setOrder(0);
            return registration;
        }

    }

    @RestController
    static class Fallback {

        @Autowired
        private RequestHandler requestHandler;

        /**
         * Every GET path goes to RequestHandler, which decides between the web app, static apps
         * and bundles.
         */
        @GetMapping("/**")
        ResponseEntity<?> any(HttpServletRequest request) {
            return requestHandler.handle(request);
        }
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void webAppIndexIsRenderedWithBootstrapConfigAndScriptHashInOneCsp() throws Exception {
        MockHttpServletResponse response = mvc.perform(get("/").accept(MediaType.TEXT_HTML))
            .andExpect(status().isOk())
            .andExpect(content().contentTypeCompatibleWith(MediaType.TEXT_HTML))
            .andReturn().getResponse();
        // The hash is taken from the exact script text, so any whitespace change in the template
        // changes the expected hash.
        Matcher script = Pattern.compile("<script>(.*)</script>").matcher(response.getContentAsString());
        assertThat(script.find()).isTrue();
        assertThat(script.group(1)).isEqualTo("window.config = {\"title\":\"Demo\","
            + "\"pluginBundles\":[{\"pluginId\":\"shared\",\"bundleUrls\":[\"/plugins/shared/main.js\"]}]};");

        // A single header proves the merge: the script hash comes from the provider, and
        // frame-ancestors comes from the filter.
        assertThat(response.getHeaders("Content-Security-Policy")).singleElement().satisfies(csp -> assertThat(csp)
            .contains("script-src 'self' " + StringUtils.formatHashAsCspToken(StringUtils.hash(script.group(1))))
            .contains("connect-src 'self' https://sso.example.com;")
            .contains("frame-ancestors 'none'"));
    }

    @Test
    void webAppAssetIsServedWithItsContentType() throws Exception {
        mvc.perform(get("/logo.png"))
            .andExpect(status().isOk())
            .andExpect(header().string("Content-Type", "image/png"))
            .andExpect(header().string("Cache-Control", "max-age=3600"));
    }

    @Test
    void staticAppRedirectsToTrailingSlashAndServesItsIndex() throws Exception {
        // Without the trailing slash, relative links would resolve one level too high, hence the
        // 308 to the absolute URL.
        mvc.perform(get("/docs"))
            .andExpect(status().isPermanentRedirect())
            .andExpect(header().string("Location", "http://localhost/docs/"));
        mvc.perform(get("/docs/"))
            .andExpect(status().isOk())
            .andExpect(content().string("<html>docs</html>\n"))
            .andExpect(header().string("Content-Security-Policy", OTHER_CSP));
    }

    @Test
    void resourceBundleServesItsFilesOnlyFromInsideTheBundle() throws Exception {
        mvc.perform(get("/plugins/shared/main.js"))
            .andExpect(status().isOk())
            .andExpect(content().string("console.log(\"shared\");\n"));
        // A ".." segment must not reach a file beside the bundle's own files.
        mvc.perform(get("/plugins/shared/../bundleConfig.json").accept(MediaType.APPLICATION_JSON))
            .andExpect(status().isNotFound());
    }

    @Test
    void unknownPathGivesIndexToHtmlRequestsAnd404ToOthers() throws Exception {
        // For an unknown path, the Accept header decides between the index and a 404.
        mvc.perform(get("/unknown").accept(MediaType.APPLICATION_JSON))
            .andExpect(status().isNotFound());
        mvc.perform(get("/unknown").accept(MediaType.TEXT_HTML))
            .andExpect(status().isOk())
            .andExpect(content().string(org.hamcrest.Matchers.containsString("window.config")));
    }
}
