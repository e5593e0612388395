package com.garnolor.lib.authentication.servlet.starter.util;

import com.garnolor.lib.authentication.servlet.util.HttpRequestMatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.experimental.UtilityClass;

/**
 * An utility class to parse matchers from a string.
 */
@UtilityClass
public class RequestMatcherListParser {

    private final char escapeCharacter = '\\';
    private final char endpointDelimiter = ';';
    private final char urlMethodDelimiter = ':';
    private final char methodDelimiter = ',';

    /**
     * These names start the "cannot be empty" messages, e.g. "Pattern cannot be empty at 3".
     */
    private static final String PATTERN = "Pattern";
    private static final String METHOD = "HTTP method";

    /**
     * Parses list of patterns
     *
     * <p>Patterns must be separated with {@code ;}. Patterns are then made of a path and methods. Methods have to be
     * separated with {@code ,} and a path has to be separated from methods using a {@code :}. If no methods are
     * specified, all methods are assumed. Characters used by this method as delimiters can be escaped with
     * {@code \}.</p>
     *
     *
     * @param value the pattern list
     * @return a parsed list of request matchers representing matchers
     * @throws EndpointParseException if invalid argument contains at some position
     */
    public static List<HttpRequestMatcher> parse(final String value) throws EndpointParseException {
        // Only null and "" return early. A blank value such as " " trims to "" and then fails the
        // final check at position -1.
        if (value == null || value.isEmpty()) {
            return List.of();
        }
        // Only the outer whitespace is removed. Spaces next to delimiters stay in the parts, so
        // "/a; /b" yields the pattern " /b".
        final var trimmed = value.trim();

        List<HttpRequestMatcher> matchers = new ArrayList<>();

        String relative = null;
        // A set, so a repeated method such as "/a:GET,GET" yields one matcher.
        var methods = new HashSet<String>();

        var current = new StringBuilder();

        var method = false;
        var escaping = false;
        for (int i = 0; i < trimmed.length(); i++) {
            final var c = trimmed.charAt(i);
            // The character after a backslash is taken literally, whether or not it is a
            // delimiter, so "\\a" becomes "a".
            if (escaping) {
                current.append(c);
                escaping = false;
                continue;
            }
            switch (c) {
                case escapeCharacter -> {
                    escaping = true;
                }
                case endpointDelimiter -> {
                    if (!method) {
                        // not in method, just match the pattern
                        checkEmpty(current, i, PATTERN);

                        // An endpoint without ':' matches every HTTP method.
                        matchers.add(new AntHttpRequestMatcher(current.toString()));
                    } else {
                        checkEmpty(current, i, METHOD);

                        // in method, match all (previously cached) methods for the pattern
                        methods.add(current.toString());

                        // relative is never null here, because method is only true after a ':' has
                        // stored the pattern.
                        addMethodMatchers(relative, methods, matchers);

                        methods.clear();
                        method = false;
                    }
                    // Both branches start the next endpoint with an empty buffer.
                    current.setLength(0);
                }
                case urlMethodDelimiter -> {
                    if (method) {
                        // Only one ':' is allowed per endpoint, so "/a:GET:POST" is rejected.
                        throw new EndpointParseException("Unexpected character '" + urlMethodDelimiter + "' at " + i);
                    }
                    // after pattern match methods
                    checkEmpty(current, i, PATTERN);

                    relative = current.toString();
                    method = true;
                    current.setLength(0);
                }
                case methodDelimiter -> {
                    if (!method) {
                        // ',' separates methods only, so it is rejected before any ':'.
                        throw new EndpointParseException("Unexpected character '" + methodDelimiter + "' at " + i);
                    }
                    checkEmpty(current, i, METHOD);

                    methods.add(current.toString());
                    current.setLength(0);
                }
                default -> current.append(c);
            }
        }
        // A trailing backslash has nothing to escape.
        if (escaping) {
            throw new EndpointParseException("Parsing ended in escaping mode");
        }
        // The last endpoint has no closing ';', so it is flushed here. A trailing ';' therefore
        // fails as an empty pattern at the last index.
        if (!method) {
            checkEmpty(current, trimmed.length() - 1, PATTERN);
            matchers.add(new AntHttpRequestMatcher(current.toString()));
        } else {
            checkEmpty(current, trimmed.length() - 1, METHOD);
            methods.add(current.toString());
            addMethodMatchers(relative, methods, matchers);
        }
        return matchers;
    }

    /**
     * position is the index of the delimiter that closed the empty part, e.g. 3 for "/a;;/b".
     */
    private void checkEmpty(final StringBuilder sb, final int position, final String entity) throws EndpointParseException {
        if (sb.length() == 0) {
            throw new EndpointParseException(entity + " cannot be empty at " + position);
        }
    }

    /**
     * Add matchers representing the pattern and all allowed http methods
     *
     * @param pattern  pattern
     * @param methods  allowed http methods
     * @param matchers result matchers
     */
    private void addMethodMatchers(final String pattern, final Set<String> methods, final List<HttpRequestMatcher> matchers) {
        // One matcher per method, all sharing the same pattern.
        methods.forEach(m -> matchers.add(new AntHttpRequestMatcher(pattern, m)));
    }

}
