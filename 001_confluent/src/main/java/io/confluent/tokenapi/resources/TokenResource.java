/*
 * Serves REST endpoints under /1.0/ that issue, refresh and clear bearer tokens for the
 * authenticated caller. Issuing and refreshing hand token creation to the injected JwtProvider.
 * All three endpoints then pass through makeJsonResponse, which returns the token both as a JSON
 * body and as a secure, HTTP-only auth_token cookie whose max age equals the token lifetime.
 * Clearing sends an empty token with a zero lifetime, and a zero max age tells the client to drop
 * the cookie. Token-library and JSON failures are rethrown as AuthenticationTokenException.
 */
package io.confluent.tokenapi.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.entities.RefreshTokenRequest;
import io.confluent.tokenapi.exceptions.AuthenticationTokenException;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.List;

import javax.naming.AuthenticationException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/1.0/")
@Produces(MediaType.APPLICATION_JSON)
public class TokenResource {
  private static final Logger log = LoggerFactory.getLogger(TokenResource.class);
  @Context UriInfo uri;

  private JwtProvider jwtProvider;

  public TokenResource(JwtProvider jwtProvider) {
    this.jwtProvider = jwtProvider;
  }

  @GET
  @Path("authenticate")
  public Response issueToken(@Context SecurityContext auth, @QueryParam("audience") List<String> aud)
          throws AuthenticationException {
    try {
      // Each audience query value becomes one array entry. When no audience parameter is sent,
      // JAX-RS injects an empty list, so an empty array is passed.
      String token = jwtProvider.newJwsToken(auth.getUserPrincipal(), aud.toArray(new String[0]));
      return makeJsonResponse(token, jwtProvider.tokenLifetime());
    } catch (JoseException e) {
      throw new AuthenticationTokenException("Authentication Token generation failed", e);
    }
  }

  @GET
  @Path("/token/clear")
  public Response clearToken() {
    return makeJsonResponse("", 0);
  }

  @POST
  @Path("token/refresh")
  public Response refreshToken(@Context SecurityContext auth, RefreshTokenRequest refreshRequest)
          throws AuthenticationException {
    try {
      String token = jwtProvider.refreshToken(auth.getUserPrincipal(), refreshRequest.getAccessToken());
      return makeJsonResponse(token, jwtProvider.tokenLifetime());
    } catch (JoseException e) {
      throw new AuthenticationTokenException("Token refresh failed. ", e);
    }
  }

  private Response makeJsonResponse(String token, long tokenLifetime) {
    try {
      // The lifetime is cast to int because NewCookie takes an int max age. The path is root, the
      // domain and comment are empty strings, and the secure and HTTP-only flags are both set.
      NewCookie cookie = new NewCookie("auth_token", token,
              "/", "", "", (int) tokenLifetime, true, true);

      AuthenticationResponse authResp = new AuthenticationResponse(token, "Bearer", tokenLifetime);
      // The body carries the same token string, the type Bearer and the unconverted long lifetime.
      ObjectMapper objectMapper = new ObjectMapper();
      String jsonResp = objectMapper.writeValueAsString(authResp);
      return Response.ok(jsonResp).cookie(cookie).build();
    } catch (JsonProcessingException e) {
      throw new AuthenticationTokenException("Authentication Token generation failed", e);
    }
  }
}
