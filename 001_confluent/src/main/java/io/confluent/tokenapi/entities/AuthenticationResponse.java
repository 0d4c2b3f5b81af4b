/*
 * JSON body of the token endpoints. Jackson writes the private fields under snake_case names, and
 * expires_in is in seconds, which gives 600 when the lifetime is 600.
 */
package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthenticationResponse {
  @JsonProperty("auth_token")
  private final String token;
  @JsonProperty("token_type")
  private final String tokenType;
  @JsonProperty("expires_in")
  private final long expiresIn;

  public AuthenticationResponse(String token, String tokenType, long expiresIn) {
    this.token = token;
    this.tokenType = tokenType;
    this.expiresIn = expiresIn;
  }
}
