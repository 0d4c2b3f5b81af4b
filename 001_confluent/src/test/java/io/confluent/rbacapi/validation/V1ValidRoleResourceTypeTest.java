/*
 * Tests the V1ValidRoleResourceType constraint on a role and resource type pair. Before any test,
 * setUp builds a validator and loads two roles into RoleResourceTypeValidator statically. Binding
 * holds the annotated field, so validating a Binding runs the constraint on that pair. A pair
 * listed in the role's policy must yield no violation. A resource type outside the policy, or an
 * unknown role, must yield exactly one violation whose message repeats the role and type
 * literally.
 */
package io.confluent.rbacapi.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.rbacapi.validation.V1ValidRoleResourceType.RoleResourceType;
import io.confluent.rbacapi.validation.V1ValidRoleResourceType.RoleResourceTypeValidator;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.AccessPolicy.ResourceOperations;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class V1ValidRoleResourceTypeTest {
  private static Validator validator;

  static class Binding {
    @V1ValidRoleResourceType
    private final RoleResourceType roleResourceType;

    Binding(String role, String resourceType) {
      this.roleResourceType = new RoleResourceType(role, resourceType);
    }
  }

  @BeforeAll
  public static void setUp() {
    // ParameterMessageInterpolator resolves {parameter} placeholders without needing an
    // expression-language implementation on the classpath.
    validator = Validation.byDefaultProvider().configure()
        .messageInterpolator(new ParameterMessageInterpolator())
        .buildValidatorFactory().getValidator();
    // DeveloperRead allows Topic and Group and ClusterAdmin allows only Cluster; every test
    // depends on this statically loaded table.
    RoleResourceTypeValidator.loadRoleResourceType(new RbacRoles(List.of(
        new Role("DeveloperRead", new AccessPolicy(List.of(
            new ResourceOperations("Topic"), new ResourceOperations("Group")))),
        new Role("ClusterAdmin", new AccessPolicy(List.of(
            new ResourceOperations("Cluster")))))));
  }

  /**
   * Fails the test unless there is exactly one violation, then returns that violation's message.
   */
  private static String violation(String role, String resourceType) {
    Set<ConstraintViolation<Binding>> violations =
        validator.validate(new Binding(role, resourceType));
    assertEquals(1, violations.size());
    return violations.iterator().next().getMessage();
  }

  @Test
  public void allowedResourceTypePasses() {
    // Group is in DeveloperRead's policy, so the set of violations is empty.
    assertTrue(validator.validate(new Binding("DeveloperRead", "Group")).isEmpty());
  }

  @Test
  public void otherResourceTypeOrUnknownRoleFails() {
    // Cluster belongs only to ClusterAdmin, so DeveloperRead with Cluster is refused.
    assertEquals("Invalid role resource type binding with role : DeveloperRead and resource type"
        + " : Cluster", violation("DeveloperRead", "Cluster"));
    // Unknown was never loaded, so even an existing resource type fails.
    assertEquals("Invalid role resource type binding with role : Unknown and resource type"
        + " : Topic", violation("Unknown", "Topic"));
    // A role or resource type with braces or backslashes is reported as given, not as a template.
    assertEquals("Invalid role resource type binding with role : {message} and resource type"
        + " : C:\\{x\\}", violation("{message}", "C:\\{x\\}"));
  }
}
