/*
 * Starts the token HTTP service from a properties file. It reads host, port, realm.file,
 * token.issuer and token.lifetime.seconds, and builds one JwtProvider with a fresh RSA key. That
 * provider is shared by the TokenResource registered in Jersey, and Jersey is mounted at the root
 * of a Jetty context. Jetty's BASIC authentication checks every request against the realm file
 * before Jersey sees it. An AuthenticationException thrown by a resource becomes a bare 401.
 */
package io.confluent.tokenapi;

import io.confluent.tokenapi.jwt.JwtProvider;
import io.confluent.tokenapi.resources.TokenResource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Serves TokenResource on Jetty, every path behind BASIC authentication.
 */
public class TokenApiMain {

  /**
   * The properties path must be the first argument; with none, args[0] throws
   * ArrayIndexOutOfBoundsException before anything starts.
   */
  public static void main(String[] args) throws Exception {
    Properties settings = new Properties();
    try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
      settings.load(in);
    }
    // join blocks the main thread until the server stops, which keeps the process alive.
    start(settings).join();
  }

  /**
   * Returns the server already started, so callers can read its bound URI (port 0 picks a free
   * port) and stop it.
   */
  public static Server start(Properties settings) throws Exception {
    // A new key pair at every start: tokens stay valid until the server restarts.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    // A missing token.lifetime.seconds makes Long.parseLong throw NumberFormatException, so
    // startup fails before any server exists.
    JwtProvider jwtProvider = new JwtProvider(generator.generateKeyPair(),
        settings.getProperty("token.issuer"),
        Long.parseLong(settings.getProperty("token.lifetime.seconds")));
    // UnauthorizedMapper is registered here so that an AuthenticationException from TokenResource
    // answers 401 and not 500.
    ResourceConfig config = new ResourceConfig()
        .register(new TokenResource(jwtProvider))
        .register(JacksonFeature.class)
        .register(UnauthorizedMapper.class);

    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
    // The security handler wraps the servlet, so a request without valid credentials is refused by
    // Jetty before any resource code runs.
    context.setSecurityHandler(basicAuthentication(settings.getProperty("realm.file")));

    Server server = new Server(new InetSocketAddress(settings.getProperty("host"),
        Integer.parseInt(settings.getProperty("port"))));
    server.setHandler(context);
    server.start();
    return server;
  }

  private static ConstraintSecurityHandler basicAuthentication(String realmFile) {
    // ANY_AUTH lets any user the realm file authenticates pass, whatever roles they hold.
    Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
    constraint.setAuthenticate(true);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setPathSpec("/*");
    mapping.setConstraint(constraint);

    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    security.setAuthenticator(new BasicAuthenticator());
    // The realm file holds lines of the form user: password,role, as the test writes "alice:
    // secret,user".
    security.setLoginService(new HashLoginService("token-api", realmFile));
    security.addConstraintMapping(mapping);
    return security;
  }

  /**
   * A token that TokenResource refuses answers 401 Unauthorized.
   */
  public static class UnauthorizedMapper implements ExceptionMapper<AuthenticationException> {
    @Override
    public Response toResponse(AuthenticationException exception) {
      // The reply has only the status and no body, so the exception message is not sent to the
      // client.
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }
  }
}
