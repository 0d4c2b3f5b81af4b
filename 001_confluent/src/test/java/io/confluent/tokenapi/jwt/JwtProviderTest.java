/*
 * Checks JwtProvider with one shared RSA pair and issuer token-api. Tokens are verified by a
 * separate consumer with the public key, and that consumer also requires audience a or b. One test
 * checks the claims of a new token, and another checks that refresh keeps subject and audiences.
 * The last expects refresh to reject a token of another user, an expired token and a token signed
 * by another key.
 */
package io.confluent.tokenapi.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.util.List;

import javax.naming.AuthenticationException;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class JwtProviderTest {
  /**
   * Principal has one abstract method, getName, so a lambda returning the name is enough.
   */
  private static final Principal ALICE = () -> "alice";
  private static final Principal BOB = () -> "bob";

  /**
   * Static and shared so that verify checks tokens with the same public key the provider signs
   * with.
   */
  private static KeyPair keyPair;
  private static JwtProvider provider;

  @BeforeAll
  public static void setUp() throws Exception {
    keyPair = newKeyPair();
    provider = new JwtProvider(keyPair, "token-api", 600);
  }

  private static KeyPair newKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  /**
   * Requires issuer token-api and one of audiences a or b, so only tokens issued with those
   * audiences pass.
   */
  private static JwtClaims verify(String token) throws Exception {
    return new JwtConsumerBuilder().setVerificationKey(keyPair.getPublic())
        .setExpectedIssuer("token-api").setExpectedAudience("a", "b").build()
        .processToClaims(token);
  }

  @Test
  public void newTokenIsSignedAndCarriesClaims() throws Exception {
    JwtClaims claims = verify(provider.newJwsToken(ALICE, "a", "b"));

    assertEquals("alice", claims.getSubject());
    assertEquals(List.of("a", "b"), claims.getAudience());
    // exp is computed from the same iat value, so it is exactly iat + 600.
    assertEquals(claims.getIssuedAt().getValue() + 600, claims.getExpirationTime().getValue());
  }

  @Test
  public void refreshKeepsSubjectAndAudiences() throws Exception {
    JwtClaims claims = verify(provider.refreshToken(ALICE, provider.newJwsToken(ALICE, "a", "b")));

    assertEquals("alice", claims.getSubject());
    assertEquals(List.of("a", "b"), claims.getAudience());
  }

  @Test
  public void refreshRefusesInvalidTokens() throws Exception {
    // A lifetime of -60 sets exp 60 seconds before iat, so the token is already expired when
    // refreshed.
    String expired = new JwtProvider(keyPair, "token-api", -60).newJwsToken(ALICE);
    // Same issuer but a different key, so only the signature check can reject it.
    String foreign = new JwtProvider(newKeyPair(), "token-api", 600).newJwsToken(ALICE);

    // Bob presents a token whose subject is alice, which the subject comparison refuses.
    assertThrows(AuthenticationException.class,
        () -> provider.refreshToken(BOB, provider.newJwsToken(ALICE)));
    assertThrows(AuthenticationException.class, () -> provider.refreshToken(ALICE, expired));
    assertThrows(AuthenticationException.class, () -> provider.refreshToken(ALICE, foreign));
  }
}
