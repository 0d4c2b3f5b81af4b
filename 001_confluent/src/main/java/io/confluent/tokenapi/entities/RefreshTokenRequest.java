/*
 * Body of a refresh request; Jackson fills the private field from access_token.
 */
package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RefreshTokenRequest {
  @JsonProperty("access_token")
  private String accessToken;

  public String getAccessToken() {
    return accessToken;
  }
}
