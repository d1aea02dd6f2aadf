// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/** A permission node with a default and children. */
public class Permission {

    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children = new LinkedHashMap<>();

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /** Child name to value; the map may be changed. */
    public Map<String, Boolean> getChildren() {
        return children;
    }

    /** Makes this permission a child of the parent and returns the parent. */
    public Permission addParent(Permission parent, boolean value) {
        parent.getChildren().put(name, value);
        return parent;
    }

    /** The stand-in server works permissions out when asked, so there is nothing to refresh. */
    public void recalculatePermissibles() {
    }
}
