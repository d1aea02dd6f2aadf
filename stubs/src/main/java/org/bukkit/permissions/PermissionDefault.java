// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.permissions;

/** Who holds a permission when nothing sets it. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP
}
