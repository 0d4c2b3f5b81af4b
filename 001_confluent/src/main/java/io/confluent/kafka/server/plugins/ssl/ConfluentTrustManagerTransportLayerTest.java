/*
 * Tests, against a real SASL_SSL echo server, that a broker whose trust manager algorithm is
 * "ConfluentTls" accepts or rejects a client according to its certificate CN, with or without a
 * proxy protocol v2 header in front of the TLS handshake. setupAndRunTest fills the shared server
 * and client config maps, builds the client selector, then starts the echo server and runs the
 * given check. Each check connects node "0" and waits for the channel to become ready or to close
 * with AUTHENTICATION_FAILED, then asserts the principal and the authentication metrics. teardown
 * closes the selector before the server.
 */
package io.confluent.kafka.server.plugins.ssl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslClientAuth;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.errors.SslAuthenticationException;
import org.apache.kafka.common.network.CCloudTrafficType;
import org.apache.kafka.common.network.CertStores;
import org.apache.kafka.common.network.ChannelBuilder;
import org.apache.kafka.common.network.ChannelBuilders;
import org.apache.kafka.common.network.ChannelState;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.Mode;
import org.apache.kafka.common.network.NetworkTestUtils;
import org.apache.kafka.common.network.NioEchoServer;
import org.apache.kafka.common.network.ProxyProtocol;
import org.apache.kafka.common.network.ProxyProtocolEngineFactory;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.TestSecurityConfig;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.authenticator.CredentialCache;
import org.apache.kafka.common.security.authenticator.SaslAuthenticatorTest;
import org.apache.kafka.common.security.authenticator.TestJaasConfig;
import org.apache.kafka.common.security.scram.internals.ScramMechanism;
import org.apache.kafka.common.security.ssl.DefaultSslEngineFactory;
import org.apache.kafka.common.security.ssl.NettySslEngineFactory;
import org.apache.kafka.common.security.token.delegation.internals.DelegationTokenCache;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.test.TestUtils;
import org.apache.kafka.test.ValuelessCallable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class ConfluentTrustManagerTransportLayerTest {

  /**
   * Written into the server config as connections.max.reauth.ms by configureMechanisms.
   */
  private static final long CONNECTIONS_MAX_REAUTH_MS_VALUE = 100L;

  /**
   * Set as ssl.trustmanager.algorithm on the server; it can only resolve because createEchoServer
   * also registers ConfluentTrustProviderCreator under security.providers.
   */
  private static final String TRUST_ALGORITHM = "ConfluentTls";

  /**
   * Traffic type sent in the client's proxy protocol v2 header; with it, the tests expect a cloud
   * CN to be accepted and a localhost CN to be rejected.
   */
  private static Map<String, Object> pp2ValidateTrafficHeader = Collections.singletonMap(
      "confluent.ccloud.traffic.type", CCloudTrafficType.PL_PUBLIC_IP_NLB);

  /**
   * Traffic type with which the tests expect even a localhost CN to be accepted, for both mutual
   * and one-way TLS.
   */
  private static Map<String, Object> pp2NoValidateTrafficHeader = Collections.singletonMap(
      "confluent.ccloud.traffic.type", CCloudTrafficType.PL_PRIVATE_LINK_NLB);

  /**
   * Used as both the send and the receive buffer size in selector.connect.
   */
  private static final int BUFFER_SIZE = 4 * 1024;
  private static final Time TIME = Time.SYSTEM;

  /**
   * Created per test in setupAndRunTest and closed in teardown; left null if setup fails before
   * creation, which teardown tolerates.
   */
  private NioEchoServer server;
  /**
   * A fresh random value per run, passed to the server as broker.session.uuid.
   */
  private String brokerSessionUuId;
  private Selector selector;
  private Map<String, Object> saslClientConfigs;
  private Map<String, Object> saslServerConfigs;
  private CredentialCache credentialCache;
  /**
   * Used both to build the client certificate and to predict the certificate DN in the expected
   * principal.
   */
  private String clientCN;

  /**
   * Order matters: configureMechanisms writes into the maps returned by getTrustingConfig, so it
   * must follow them, and createClient reads the SASL mechanism it sets. The server port is only
   * needed at connect time inside test.call, so the client can be built first. Without proxy
   * protocol v2, proxyProtocol2ClientAuth is ignored and client auth is forced to REQUIRED.
   */
  private void setupAndRunTest(boolean useProxyProtocolV2, SslClientAuth proxyProtocol2ClientAuth, String clientCN, Class<?> sslEngineFactoryClass, Map<String, Object> pp2TrafficHeaders, ValuelessCallable test) throws Exception {
    brokerSessionUuId = Uuid.randomUuid().toString();
    this.clientCN = clientCN;
    this.credentialCache = new CredentialCache();

    // The server certificate uses localhost, while the client certificate passes clientCN for both
    // names, so the CN under test comes only from this argument.
    final CertStores serverCertStores = new CertStores(true, "localhost", "localhost");
    final CertStores clientCertStores = new CertStores(false, clientCN, clientCN);
    // Each side's config trusts the other side's store, so any rejection comes from the Confluent
    // trust manager rather than an unknown issuer.
    saslServerConfigs = serverCertStores.getTrustingConfig(clientCertStores);
    saslClientConfigs = clientCertStores.getTrustingConfig(serverCertStores);
    SecurityProtocol securityProtocol = SecurityProtocol.SASL_SSL;
    final String listenerPrefix = ListenerName.forSecurityProtocol(securityProtocol).configPrefix();
    configureMechanisms("PLAIN", Collections.singletonList("PLAIN"));
    // set server ssl.client.auth to test that the SSL engine handles SslClientAuth correctly
    if (useProxyProtocolV2) {
      saslServerConfigs.put(listenerPrefix + SslConfigs.SSL_CLIENT_AUTH_CONFIG,
          proxyProtocol2ClientAuth.name());
    } else {
      saslServerConfigs.put(listenerPrefix + SslConfigs.SSL_CLIENT_AUTH_CONFIG,
          SslClientAuth.REQUIRED.name());
    }

    saslServerConfigs.put("principal.builder.class",
        SaslAuthenticatorTest.SaslSslPrincipalBuilder.class.getName());
    saslServerConfigs.put("ssl.engine.factory.class",
        sslEngineFactoryClass);

    saslServerConfigs.put("confluent.security.revoked.certificate.ids", " ");
    saslServerConfigs.put("broker.session.uuid",
        brokerSessionUuId);
    createClient(useProxyProtocolV2, securityProtocol, pp2TrafficHeaders);
    server = createEchoServer(useProxyProtocolV2, securityProtocol);
    test.call();
  }

  private NioEchoServer createEchoServer(boolean useProxyProtocolV2, SecurityProtocol securityProtocol) throws Exception {
    // Set here rather than in setupAndRunTest so that both server variants below get the provider
    // and algorithm.
    this.saslServerConfigs.put("security.providers",
        ConfluentTrustProviderCreator.class.getName());
    this.saslServerConfigs.put(SslConfigs.SSL_TRUSTMANAGER_ALGORITHM_CONFIG,
        TRUST_ALGORITHM);
    // Only the proxy protocol v2 server gets a proxy protocol engine factory. Its 100 is the
    // failed authentication delay in milliseconds.
    if(useProxyProtocolV2) {
      return NetworkTestUtils.createEchoServer(ListenerName.forSecurityProtocol(securityProtocol), securityProtocol,
          new TestSecurityConfig(saslServerConfigs), credentialCache, 100, TIME, new DelegationTokenCache(ScramMechanism.mechanismNames()),
          new ProxyProtocolEngineFactory(ProxyProtocol.V2));
    } else {
      return NetworkTestUtils.createEchoServer(ListenerName.forSecurityProtocol(securityProtocol), securityProtocol,
          new TestSecurityConfig(saslServerConfigs), credentialCache, TIME);
    }
  }

  private void createClient(boolean useProxyProtocolV2, SecurityProtocol securityProtocol, Map<String, Object> pp2TrafficHeaders) {
    LogContext logContext = new LogContext();
    // Relies on configureMechanisms having already put the mechanism, otherwise this is null.
    String saslMechanism = (String) saslClientConfigs.get(SaslConfigs.SASL_MECHANISM);
    ProxyProtocolEngineFactory proxyProtocolEngineFactory;
    if(useProxyProtocolV2) {
      // Copied so the proxy protocol keys and traffic header reach only the proxy protocol engine,
      // not the channel builder's security config.
      Map<String, Object> clientConfigs = new HashMap<>(saslClientConfigs);
      // This address and port are what the v2 header reports to the server as the originating
      // client.
      clientConfigs.put("confluent.proxy.protocol.client.address", "1.1.1.1");
      clientConfigs.put("confluent.proxy.protocol.client.port", 1111);
      clientConfigs.put("confluent.proxy.protocol.client.mode", ConfluentConfigs.PROXY_PROTOCOL_CLIENT_MODE_DEFAULT);
      clientConfigs.putAll(pp2TrafficHeaders);
      proxyProtocolEngineFactory = new ProxyProtocolEngineFactory(ProxyProtocol.V2, clientConfigs, Mode.CLIENT, logContext);
    } else {
      // With NONE the client sends no proxy protocol header, matching the server built without a
      // proxy protocol engine factory.
      proxyProtocolEngineFactory = new ProxyProtocolEngineFactory(ProxyProtocol.NONE);
    }
    ChannelBuilder channelBuilder = ChannelBuilders.clientChannelBuilder(
        securityProtocol, JaasContext.Type.CLIENT, new TestSecurityConfig(saslClientConfigs),
        null, saslMechanism, TIME, true, logContext, null, proxyProtocolEngineFactory);
    this.selector = NetworkTestUtils.createSelector(channelBuilder, TIME);
  }

  private TestJaasConfig configureMechanisms(String clientMechanism, List<String> serverMechanisms) {
    saslClientConfigs.put(SaslConfigs.SASL_MECHANISM, clientMechanism);
    saslServerConfigs.put("sasl.enabled.mechanisms", serverMechanisms);
    saslServerConfigs.put("connections.max.reauth.ms", CONNECTIONS_MAX_REAUTH_MS_VALUE);
    return TestJaasConfig.createConfiguration(clientMechanism, serverMechanisms);
  }

  @AfterEach
  public void teardown() throws Exception {
    closeClientConnectionIfNecessary();
    if (server != null)
      this.server.close();
  }

  private void closeClientConnectionIfNecessary() throws Exception {
    if (selector != null) {
      selector.close();
      // Nulled so the later call from teardown after checkAuthenticationSucceed's finally does
      // nothing.
      selector = null;
    }
  }

  /**
   * Expects the client channel to close in AUTHENTICATION_FAILED with exactly
   * SslAuthenticationException (a subclass fails the equality), and the server to count 0
   * successes and 1 failure.
   */
  private void checkAuthenticationFailed(boolean useProxyProtocolV2) throws IOException, InterruptedException {
    String node = "0";
    createClientConnection(node);
    ChannelState finalState = NetworkTestUtils.waitForChannelClose(selector, node,
        ChannelState.State.AUTHENTICATION_FAILED);
    Exception exception = finalState.exception();
    assertEquals(SslAuthenticationException.class, exception.getClass());
    server.verifyAuthenticationMetrics(0, 1);
  }

  private void checkAuthenticationSucceed(boolean useOneWayTLS) throws Exception {
    try {
      // Guards against a channel left over from an earlier connection, since the principal check
      // below reads channel 0.
      assertEquals(Collections.emptyList(), server.selector().channels());
      String node = "0";
      createClientConnection(node);
      NetworkTestUtils.waitForChannelReady(selector, node);
      // With one-way TLS no client certificate is sent, so the TLS part of the principal is
      // ANONYMOUS; with mutual TLS it is the certificate DN, e.g. "O=A
      // client,CN=client1.us-west-1.aws.confluent.cloud".
      if(useOneWayTLS) {
          KafkaPrincipal principalWithOneWayTls =
              SaslAuthenticatorTest.SaslSslPrincipalBuilder.saslSslPrincipal("myuser" , "ANONYMOUS");
          assertEquals(principalWithOneWayTls, server.selector().channels().get(0).principal());
      } else {
          String certDn = "O=A client,CN=" + this.clientCN;
          KafkaPrincipal principalWithMutualTls =
              SaslAuthenticatorTest.SaslSslPrincipalBuilder.saslSslPrincipal("myuser" , certDn);
          assertEquals(principalWithMutualTls, server.selector().channels().get(0).principal());
      }
      server.verifyAuthenticationMetrics(1, 0);
      // Echo round trips confirm the authenticated channel actually carries data.
      NetworkTestUtils.checkClientConnection(selector, node, 100, 10);
    } finally {
      closeClientConnectionIfNecessary();
      // Waits for the server to drop its side so the channel list is empty again before teardown
      // closes the server.
      TestUtils.waitForCondition(() -> server.selector().channels().isEmpty(),
          "Channel not removed after disconnection");
    }
  }

  private void createClientConnection(String node) throws IOException {
    // Must run after createEchoServer, since the port comes from the running server.
    InetSocketAddress addr = new InetSocketAddress("localhost", server.port());
    selector.connect(node, addr, BUFFER_SIZE, BUFFER_SIZE);
  }

  @ParameterizedTest(name = "{displayName}.{0}.{1}.{2}")
  @MethodSource("allCombinations")
  public void testSuccessfulHandshakeWithCCloudClient(boolean useProxyProtocolV2, SslClientAuth proxyProtocol2ClientAuth, Class<?> sslEngineFactoryClass) throws Exception {
    // A cloud CN is expected to pass in all six combinations, including the one without proxy
    // protocol v2 where client auth is REQUIRED.
    setupAndRunTest(useProxyProtocolV2, proxyProtocol2ClientAuth, "client1.us-west-1.aws.confluent.cloud", sslEngineFactoryClass, pp2ValidateTrafficHeader,
        () -> checkAuthenticationSucceed(false));
  }

  @ParameterizedTest(name = "{displayName}.{0}.{1}.{2}")
  @MethodSource("allCombinations")
  public void testHandshakeFailureWithLocalClient(boolean useProxyProtocolV2, SslClientAuth proxyProtocol2ClientAuth, Class<?> sslEngineFactoryClass) throws Exception {
    // The localhost CN is expected to fail in all six combinations, with the public IP traffic
    // type header when proxy protocol v2 is used.
    setupAndRunTest(useProxyProtocolV2, proxyProtocol2ClientAuth, "localhost", sslEngineFactoryClass, pp2ValidateTrafficHeader,
        () -> checkAuthenticationFailed(useProxyProtocolV2));
  }

  @Test
  public void testSuccessfulHandshakeWithLocalClientPP2NoValidateMutualTls() throws Exception {
    // REQUESTED client auth with the private link traffic type: the localhost certificate is
    // accepted and its DN appears in the principal.
    setupAndRunTest(true, SslClientAuth.REQUESTED, "localhost", DefaultSslEngineFactory.class, pp2NoValidateTrafficHeader,
        () -> checkAuthenticationSucceed(false));
  }

  @Test
  public void testSuccessfulHandshakeWithLocalClientPP2NoValidateOneWayTls() throws Exception {
    // NONE client auth: no client certificate is exchanged, so the principal carries ANONYMOUS.
    setupAndRunTest(true, SslClientAuth.NONE, "localhost", DefaultSslEngineFactory.class, pp2NoValidateTrafficHeader,
        () -> checkAuthenticationSucceed(true));
  }

  /**
   * Six rows covering both SSL engine factories; the rows without proxy protocol v2 pass NONE, but
   * setupAndRunTest replaces it with REQUIRED.
   */
  public static Collection<Object[]> allCombinations() {
    Collection<Object[]> params = new ArrayList<>();
    // use proxy protocol v2 with mutual TLS
    params.add(new Object[]{true, SslClientAuth.REQUESTED, DefaultSslEngineFactory.class});
    // use proxy protocol v2 with one-way TLS
    params.add(new Object[]{true, SslClientAuth.NONE, DefaultSslEngineFactory.class});
    // do not use proxy protocol v2
    params.add(new Object[]{false, SslClientAuth.NONE, DefaultSslEngineFactory.class});
    // use proxy protocol v2 with mutual TLS and the Netty SSL engine
    params.add(new Object[]{true, SslClientAuth.REQUESTED, NettySslEngineFactory.class});
    // use proxy protocol v2 with one-way TLS and the Netty SSL engine
    params.add(new Object[]{true, SslClientAuth.NONE, NettySslEngineFactory.class});
    // do not use proxy protocol v2, with the Netty SSL engine
    params.add(new Object[]{false, SslClientAuth.NONE, NettySslEngineFactory.class});
    return params;
  }

}
