/*
 * Groups a collection of roles, kept as given, into one value that can be loaded at once.
 */
package io.confluent.security.rbac;

import java.util.Collection;

public class RbacRoles {
  private final Collection<Role> roles;

  public RbacRoles(Collection<Role> roles) {
    this.roles = roles;
  }

  public Collection<Role> roles() {
    return roles;
  }
}
