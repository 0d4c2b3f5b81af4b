/*
 * Wraps the resource types a role may act on, each as a ResourceOperations that carries only a
 * type name; the list is what the RBAC tests load to decide which role and resource type pairs are
 * allowed.
 */
package io.confluent.security.rbac;

import java.util.Collection;

/**
 * The resource types whose operations a role is allowed.
 */
public class AccessPolicy {
  /**
   * Kept as passed, not copied, so later changes to the caller's collection show through here.
   */
  private final Collection<ResourceOperations> allowedOperations;

  public AccessPolicy(Collection<ResourceOperations> allowedOperations) {
    this.allowedOperations = allowedOperations;
  }

  public Collection<ResourceOperations> allowedOperations() {
    return allowedOperations;
  }

  public static class ResourceOperations {
    private final String resourceType;

    public ResourceOperations(String resourceType) {
      this.resourceType = resourceType;
    }

    public String resourceType() {
      return resourceType;
    }
  }
}
