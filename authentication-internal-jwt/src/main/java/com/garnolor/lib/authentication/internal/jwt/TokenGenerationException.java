/*
 * Unchecked failure thrown when signing a generated JWT fails.
 */
package com.garnolor.lib.authentication.internal.jwt;

public class TokenGenerationException extends RuntimeException {

  TokenGenerationException(String message, Throwable cause) {
    super(message, cause);
  }
}
