/*
 * Pairs a role name with the access policy that lists the resource types the role may act on; both
 * are stored as passed.
 */
package io.confluent.security.rbac;

public class Role {
  private final String name;
  private final AccessPolicy accessPolicy;

  public Role(String name, AccessPolicy accessPolicy) {
    this.name = name;
    this.accessPolicy = accessPolicy;
  }

  public String name() {
    return name;
  }

  public AccessPolicy accessPolicy() {
    return accessPolicy;
  }
}
