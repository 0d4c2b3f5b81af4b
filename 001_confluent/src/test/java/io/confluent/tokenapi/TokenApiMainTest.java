/*
 * Runs TokenApiMain end to end on a free port, with a realm file that holds one user, alice. Over
 * HTTP with BASIC credentials it issues a token, refreshes it and clears it. It checks the JSON
 * fields, the cookie Max-Age and the JWT subject and audiences. A tampered token and a request
 * without credentials must both get 401. The server is stopped in finally even when an assertion
 * fails.
 */
package io.confluent.tokenapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TokenApiMainTest {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private final HttpClient client = HttpClient.newHttpClient();
  /**
   * Set only after the server starts, because the port is known only then; send must not run
   * before that.
   */
  private URI base;

  /**
   * Sends a GET when body is null and a JSON POST otherwise; with credentials, it sends
   * alice:secret, which matches the realm file.
   */
  private HttpResponse<String> send(String path, String body, boolean withCredentials)
      throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path));
    if (withCredentials) {
      request.header("Authorization", "Basic " + Base64.getEncoder()
          .encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8)));
    }
    if (body != null) {
      request.header("Content-Type", "application/json").POST(BodyPublishers.ofString(body));
    }
    return client.send(request.build(), BodyHandlers.ofString());
  }

  private HttpResponse<String> refresh(String token) throws Exception {
    // The token is pasted into JSON unescaped; a compact JWS holds only base64url characters and
    // dots, so no escaping is needed.
    return send("/1.0/token/refresh", "{\"access_token\": \"" + token + "\"}", true);
  }

  /**
   * Signature checks are skipped because the key lives only inside the server. The audience "a"
   * must still be present, or processing throws.
   */
  private static JwtClaims claims(String token) throws Exception {
    return new JwtConsumerBuilder().setSkipSignatureVerification().setExpectedAudience("a")
        .build().processToClaims(token);
  }

  @Test
  public void issuesRefreshesAndClearsTokensForAuthenticatedUsers(@TempDir Path dir)
      throws Exception {
    Path realm = Files.writeString(dir.resolve("users.properties"), "alice: secret,user\n");
    Properties settings = new Properties();
    settings.setProperty("host", "localhost");
    // Port 0 lets Jetty pick a free port, which server.getURI later reports.
    settings.setProperty("port", "0");
    // 600 seconds must reappear both as expires_in and as the cookie Max-Age.
    settings.setProperty("token.lifetime.seconds", "600");
    settings.setProperty("token.issuer", "token-api");
    settings.setProperty("realm.file", realm.toString());
    Server server = TokenApiMain.start(settings);
    try {
      base = server.getURI();

      // The two repeated audience parameters become the token's aud list [a, b].
      HttpResponse<String> issued = send("/1.0/authenticate?audience=a&audience=b", null, true);
      assertEquals(200, issued.statusCode());
      JsonNode body = MAPPER.readTree(issued.body());
      assertEquals("Bearer", body.get("token_type").asText());
      assertEquals(600, body.get("expires_in").asLong());
      assertTrue(issued.headers().firstValue("Set-Cookie").get().contains("Max-Age=600"));
      String token = body.get("auth_token").asText();
      JwtClaims claims = claims(token);
      assertEquals("alice", claims.getSubject());
      assertEquals(List.of("a", "b"), claims.getAudience());

      // The same user refreshes their own token, so the subject stays alice.
      HttpResponse<String> refreshed = refresh(token);
      assertEquals(200, refreshed.statusCode());
      assertEquals("alice",
          claims(MAPPER.readTree(refreshed.body()).get("auth_token").asText()).getSubject());

      // Clearing returns an empty auth_token, and a Max-Age=0 cookie, which tells the client to
      // drop the stored one.
      HttpResponse<String> cleared = send("/1.0/token/clear", null, true);
      assertEquals(200, cleared.statusCode());
      assertEquals("", MAPPER.readTree(cleared.body()).get("auth_token").asText());
      assertTrue(cleared.headers().firstValue("Set-Cookie").get().contains("Max-Age=0"));

      // Changing the end of the signature segment makes verification fail, so the mapper answers
      // 401.
      String tampered = token.substring(0, token.length() - 4) + "AAAA";
      assertEquals(401, refresh(tampered).statusCode());
      // Without credentials Jetty refuses the request before TokenResource runs.
      assertEquals(401, send("/1.0/authenticate", null, false).statusCode());
    } finally {
      server.stop();
    }
  }
}
