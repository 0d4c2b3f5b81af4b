package io.confluent.tokenapi.jwt;

import java.security.KeyPair;
import java.security.Principal;
import java.util.List;

import javax.naming.AuthenticationException;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Issues RS256-signed JWS tokens with one RSA key pair and checks the tokens it issued.
 */
public class JwtProvider {
  private final KeyPair keyPair;
  private final String issuer;
  private final long tokenLifetime;
  private final JwtConsumer jwtConsumer;

  public JwtProvider(KeyPair keyPair, String issuer, long tokenLifetime) {
    this.keyPair = keyPair;
    this.issuer = issuer;
    this.tokenLifetime = tokenLifetime;
    // Only the pair's own signature, issuer and an unexpired token pass; audiences are carried
    // over on refresh rather than checked.
    this.jwtConsumer = new JwtConsumerBuilder()
        .setVerificationKey(keyPair.getPublic())
        .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
            AlgorithmIdentifiers.RSA_USING_SHA256)
        .setExpectedIssuer(issuer)
        .setRequireExpirationTime()
        .setRequireSubject()
        .setSkipDefaultAudienceValidation()
        .build();
  }

  /**
   * The token lifetime in seconds.
   */
  public long tokenLifetime() {
    return tokenLifetime;
  }

  public String newJwsToken(Principal principal, String... audiences) throws JoseException {
    JwtClaims claims = new JwtClaims();
    claims.setSubject(principal.getName());
    claims.setIssuer(issuer);
    if (audiences.length > 0) {
      claims.setAudience(audiences);
    }
    NumericDate issuedAt = NumericDate.now();
    claims.setIssuedAt(issuedAt);
    claims.setExpirationTime(NumericDate.fromSeconds(issuedAt.getValue() + tokenLifetime));

    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(keyPair.getPrivate());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /**
   * Issues a new token for the caller with the audiences of a valid token that was issued to the
   * same caller.
   */
  public String refreshToken(Principal principal, String accessToken)
      throws AuthenticationException, JoseException {
    try {
      JwtClaims claims = jwtConsumer.processToClaims(accessToken);
      if (!principal.getName().equals(claims.getSubject())) {
        throw new AuthenticationException("Token was not issued to " + principal.getName());
      }
      List<String> audiences = claims.hasAudience() ? claims.getAudience() : List.of();
      return newJwsToken(principal, audiences.toArray(new String[0]));
    } catch (InvalidJwtException | MalformedClaimException e) {
      AuthenticationException authenticationException =
          new AuthenticationException("Invalid token: " + e.getMessage());
      authenticationException.setRootCause(e);
      throw authenticationException;
    }
  }
}
