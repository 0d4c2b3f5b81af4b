/*
 * Unchecked exception with a message and cause, so callers need not declare it.
 */
package io.confluent.tokenapi.exceptions;

public class AuthenticationTokenException extends RuntimeException {

  public AuthenticationTokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
