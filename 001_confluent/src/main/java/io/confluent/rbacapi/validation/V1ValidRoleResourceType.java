/*
 * Checks, as a Bean Validation constraint, that a role name and a resource type form an allowed
 * pair. The allowed pairs sit in a static table that loadRoleResourceType fills from the RBAC role
 * definitions, so that call must come before any validation. Until then the table is empty and
 * every pair fails. On failure isValid drops the default message and reports one naming both
 * values, escaped so they show literally.
 */
package io.confluent.rbacapi.validation;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V1ValidRoleResourceType.RoleResourceTypeValidator.class)
public @interface V1ValidRoleResourceType {

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  String message() default "Not a valid Resource Type. Found: ${validatedValue}";

  class RoleResourceType {
    private final String role;
    private final String resourceType;

    public RoleResourceType(String role, String resourceType) {
      this.role = role;
      this.resourceType = resourceType;
    }

    public String getRole() {
      return role;
    }

    public String getResourceType() {
      return resourceType;
    }
  }

  class RoleResourceTypeValidator implements ConstraintValidator<V1ValidRoleResourceType,
      RoleResourceType> {

    /**
     * Maps each role name to the set of resource types its access policy allows operations on.
     * Every validator instance shares this one table.
     */
    private static final Map<String, Set<String>> VALID_ROLE_RESOURCE_TYPES = new HashMap<>();

    /**
     * A later call overwrites the entries for role names it sees again and leaves other roles in
     * place. Duplicate types collapse, so a role whose operations touch two resource types maps to
     * a two-element set.
     */
    public static void loadRoleResourceType(RbacRoles rbacRoles) {
      rbacRoles.roles().stream()
          .forEach(r -> {
            Set<String> resourceTypes = r.accessPolicy().allowedOperations().stream()
                .map(AccessPolicy.ResourceOperations::resourceType)
                .collect(Collectors.toSet());
            VALID_ROLE_RESOURCE_TYPES.put(r.name(), resourceTypes);
          });
    }

    @Override
    public void initialize(V1ValidRoleResourceType constraintAnnotation) {
    }

    @Override
    public boolean isValid(RoleResourceType roleResourceType,
                           ConstraintValidatorContext context) {
      // Without this, the message() default would be reported alongside the custom message built
      // below.
      context.disableDefaultConstraintViolation();
      String role = roleResourceType.getRole();
      String resourceType = roleResourceType.getResourceType();
      // An unknown role and a known role lacking the type both fall through to the violation path.
      if (VALID_ROLE_RESOURCE_TYPES.containsKey(role)
          && VALID_ROLE_RESOURCE_TYPES.get(role).contains(resourceType)) {
        return true;
      }
      context.buildConstraintViolationWithTemplate("Invalid role resource type binding with role "
          + ": " + escapeTemplate(role) + " and resource type : " + escapeTemplate(resourceType))
          .addConstraintViolation();
      return false;
    }

    /**
     * A message template reads \, {, } and $ as markup, so each is escaped to keep the user's
     * text as it was given.
     */
    private static String escapeTemplate(String text) {
      // String.valueOf turns null into "null". The regex matches any backslash, brace or dollar
      // sign and puts a backslash before it, so a{b} becomes a\{b\}.
      return String.valueOf(text).replaceAll("[\\\\{}$]", "\\\\$0");
    }
  }
}
