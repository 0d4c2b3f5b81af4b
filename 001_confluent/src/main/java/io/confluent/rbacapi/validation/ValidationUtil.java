/*
 * Runs the Bean Validation constraints against parts of ResourcesRequest and AuthorizeRequest,
 * throwing ConstraintViolationException when a value fails. Each check wraps one value in a holder
 * class whose single field carries the constraint annotation, then validates the holder with one
 * shared Validator. For list-valued parts, each element is validated in stream order, and the
 * first element with violations stops the scan. The method reports only that element's violations.
 * The verify methods are independent, so callers pick which ones to run and in what order.
 * verifyRoleResourceType gives correct results only after V1ValidRoleResourceType's table has been
 * loaded.
 */
package io.confluent.rbacapi.validation;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;

import java.util.Optional;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.kafka.common.resource.PatternType;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

public class ValidationUtil {

  /**
   * ParameterMessageInterpolator fills {…} parameters without needing an expression-language
   * implementation; ${…} expressions in templates are not evaluated.
   */
  private static final Validator validator = Validation.byDefaultProvider().configure()
      .messageInterpolator(new ParameterMessageInterpolator())
      .buildValidatorFactory().getValidator();

  /**
   * Validates the request-level scope once and reports every violation it produces.
   */
  public static void verifyScope(final ResourcesRequest rr) {
    Set<ConstraintViolation<ScopeHolder>> set = validator
        .validate(new ScopeHolder(rr.scope));
    if (!set.isEmpty()) {
      throw new ConstraintViolationException("Invalid Scope", set);
    }
  }

  /**
   * Checks each action's scope. An empty action list passes, and the exception carries only the
   * violations of the first failing action.
   */
  public static void verifyScope(final AuthorizeRequest authorizeRequest) {
    Optional<Set<ConstraintViolation<ScopeHolder>>> optional = authorizeRequest
        .actions.stream().map(action -> validator.validate(new ScopeHolder(action.scope())))
        .filter(set -> !set.isEmpty()).findAny();
    if (optional.isPresent()) {
      throw new ConstraintViolationException("Invalid Scope", optional.get());
    }
  }

  /**
   * The caller supplies the role name, and each pattern's resource type is paired with it by name.
   * For example, two patterns give two checks, and the second runs only if the first passes.
   */
  public static void verifyRoleResourceType(String role, final ResourcesRequest rr) {
    Optional<Set<ConstraintViolation<RoleResourceTypeHolder>>> optional = rr
        .resourcePatterns.stream().map(resourcePattern -> validator
            .validate(new RoleResourceTypeHolder(role, resourcePattern.resourceType().name())))
        .filter(set -> !set.isEmpty()).findAny();
    if (optional.isPresent()) {
      throw new ConstraintViolationException("Invalid Role and Resource Type binding",
          optional.get());
    }
  }

  /**
   * Validates the pattern type of each resource pattern, stopping at the first invalid one.
   */
  public static void verifyPatternType(final ResourcesRequest rr) {
    Optional<Set<ConstraintViolation<PatternTypeHolder>>> optional = rr
        .resourcePatterns.stream()
        .map(resourcePattern -> validator
            .validate(new PatternTypeHolder(resourcePattern.patternType())))
        .filter(set -> !set.isEmpty()).findAny();
    if (optional.isPresent()) {
      throw new ConstraintViolationException("Invalid Pattern Type", optional.get());
    }
  }

  /**
   * Validates each whole resource pattern through its own constraint, stopping at the first
   * pattern with violations.
   */
  public static void verifyResourcePattern(final ResourcesRequest rr) {
    Optional<Set<ConstraintViolation<ResourcePatternHolder>>> optional = rr
        .resourcePatterns.stream()
        .map(resourcePattern -> validator
            .validate(new ResourcePatternHolder(resourcePattern)))
        .filter(set -> !set.isEmpty()).findAny();
    if (optional.isPresent()) {
      throw new ConstraintViolationException("Invalid Resource Pattern", optional.get());
    }
  }

  /**
   * Pairs the one request-level scope with each pattern's resource type, so a scope unfit for any
   * listed type fails the request.
   */
  public static void verifyScopeResourceType(final ResourcesRequest rr) {
    Optional<Set<ConstraintViolation<ScopeResourceTypeHolder>>> optional = rr
        .resourcePatterns.stream()
        .map(resourcePattern -> validator
            .validate(new ScopeResourceTypeHolder(rr.scope, resourcePattern.resourceType())))
        .filter(set -> !set.isEmpty()).findAny();
    if (optional.isPresent()) {
      throw new ConstraintViolationException("Invalid Scope Resource Type binding",
          optional.get());
    }
  }

  /**
   * Validates each pattern's resource type by its name, stopping at the first unknown one.
   */
  public static void verifyResourceType(final ResourcesRequest rr) {
    Optional<Set<ConstraintViolation<ResourceTypeHolder>>> optional = rr
        .resourcePatterns.stream()
        .map(resourcePattern -> validator
            .validate(new ResourceTypeHolder(resourcePattern.resourceType())))
        .filter(set -> !set.isEmpty()).findAny();
    if (optional.isPresent()) {
      throw new ConstraintViolationException("Invalid Resource Type", optional.get());
    }
  }

  /**
   * Validates each action's resource type by its name, stopping at the first unknown one.
   */
  public static void verifyResourceType(final AuthorizeRequest authorizeRequest) {
    Optional<Set<ConstraintViolation<ResourceTypeHolder>>> optional =
        authorizeRequest.actions.stream()
            .map(action -> validator.validate(new ResourceTypeHolder(action.resourceType())))
            .filter(set -> !set.isEmpty()).findAny();
    if (optional.isPresent()) {
      throw new ConstraintViolationException("Invalid Resource Type", optional.get());
    }
  }

  /**
   * Validates each action's operation by its name, stopping at the first unknown one.
   */
  public static void verifyOperation(final AuthorizeRequest authorizeRequest) {
    Optional<Set<ConstraintViolation<OperationHolder>>> optional = authorizeRequest
        .actions.stream()
        .map(action -> validator
            .validate(new OperationHolder(action.operation())))
        .filter(set -> !set.isEmpty()).findAny();
    if (optional.isPresent()) {
      throw new ConstraintViolationException("Invalid Operation", optional.get());
    }
  }

  // Single-value wrappers so the constraint annotations can be validated as fields.
  public static class ScopeHolder {
    @V1ValidScope
    private final Scope scope;

    public ScopeHolder(Scope scope) {
      this.scope = scope;
    }
  }

  public static class ResourceTypeHolder {
    @V1ValidResourceType
    private final String resourceType;

    /**
     * Only the name is kept, and a null resource type throws NullPointerException here, before
     * validation runs.
     */
    public ResourceTypeHolder(ResourceType resourceType) {
      this.resourceType = resourceType.name();
    }
  }

  public static class OperationHolder {
    @V1ValidOperation
    private final String operation;

    /**
     * A null operation throws NullPointerException here, so the validator never sees it.
     */
    public OperationHolder(Operation operation) {
      this.operation = operation.name();
    }
  }

  public static class RoleHolder {
    @V1ValidRole
    private final String roleName;

    /**
     * A null role throws NullPointerException here, before validation runs.
     */
    public RoleHolder(Role role) {
      this.roleName = role.name();
    }
  }

  public static class PrincipalHolder {
    @V1ValidPrincipal
    private final String principal;

    public PrincipalHolder(String principal) {
      this.principal = principal;
    }
  }

  public static class RoleResourceTypeHolder {
    @V1ValidRoleResourceType
    private final V1ValidRoleResourceType.RoleResourceType roleResourceType;

    /**
     * Both values arrive as plain names, and the validator compares them against its loaded table.
     */
    public RoleResourceTypeHolder(String role, String resourceType) {
      this.roleResourceType = new V1ValidRoleResourceType.RoleResourceType(role, resourceType);
    }
  }

  public static class PatternTypeHolder {
    @V1ValidPatternType
    private final PatternType patternType;

    public PatternTypeHolder(PatternType patternType) {
      this.patternType = patternType;
    }
  }

  public static class ScopeResourceTypeHolder {
    @V1ValidScopeResourceType
    private final V1ValidScopeResourceType.ScopeResourceType scopeResourceType;

    /**
     * Scope and resource type are bundled into one value so that a single constraint can judge
     * them together.
     */
    public ScopeResourceTypeHolder(Scope scope, ResourceType resourceType) {
      this.scopeResourceType = new V1ValidScopeResourceType
          .ScopeResourceType(scope, resourceType);
    }
  }

  public static class ResourcePatternHolder {
    @V1ValidResourcePattern
    private final ResourcePattern resourcePattern;

    public ResourcePatternHolder(ResourcePattern resourcePattern) {
      this.resourcePattern = resourcePattern;
    }
  }
}
