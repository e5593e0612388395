/*
 * Tests the grammar of endpoint lists: entries separated by ';', each a path pattern optionally
 * followed by ':' and comma-separated HTTP methods, with '\' escaping a separator. Valid lists are
 * checked by matching mock requests against the combined matcher, and malformed ones by the
 * exception they raise.
 */
package com.garnolor.lib.authentication.servlet.starter.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garnolor.lib.authentication.servlet.util.HttpRequestMatcher;
import com.garnolor.lib.authentication.servlet.util.RequestMatcherUtils;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class RequestMatcherListParserTest {

    private static boolean matches(String patterns, String method, String path) throws EndpointParseException {
        HttpRequestMatcher matcher = RequestMatcherUtils.anyMatcherFromList(RequestMatcherListParser.parse(patterns));
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        request.setServletPath(path);
        return matcher.match(request);
    }

    @Test
    void patternsWithMethodsAndEscapes() throws EndpointParseException {
        String patterns = "/api/**:GET,POST;/health/;/odd\\:name\\;x";
        assertThat(matches(patterns, "GET", "/api/items/1")).isTrue();
        assertThat(matches(patterns, "POST", "/api/items")).isTrue();
        assertThat(matches(patterns, "DELETE", "/api/items")).isFalse();
        // /health/ is expected to match with and without its trailing slash.
        assertThat(matches(patterns, "DELETE", "/health")).isTrue();
        assertThat(matches(patterns, "GET", "/health/")).isTrue();
        assertThat(matches(patterns, "GET", "/odd:name;x")).isTrue();
        assertThat(matches(patterns, "GET", "/other")).isFalse();
        // An empty list yields a matcher that matches nothing.
        assertThat(matches("", "GET", "/")).isFalse();
    }

    @Test
    void malformedListsAreRejected() {
        // A blank list reports position -1. "/a;;/b" reports 3, the index of the second ';', which
        // closes the empty entry.
        assertThatThrownBy(() -> RequestMatcherListParser.parse(" ")).hasMessage("Pattern cannot be empty at -1");
        assertThatThrownBy(() -> RequestMatcherListParser.parse("/a;;/b")).hasMessage("Pattern cannot be empty at 3");
        assertThatThrownBy(() -> RequestMatcherListParser.parse("/a:GET:POST")).isInstanceOf(EndpointParseException.class);
        // A comma outside a method list is a parse error.
        assertThatThrownBy(() -> RequestMatcherListParser.parse("/a,b")).isInstanceOf(EndpointParseException.class);
        assertThatThrownBy(() -> RequestMatcherListParser.parse("/a:")).hasMessageStartingWith("HTTP method cannot be empty");
        // A trailing backslash leaves nothing to escape.
        assertThatThrownBy(() -> RequestMatcherListParser.parse("/a\\")).hasMessage("Parsing ended in escaping mode");
    }
}
