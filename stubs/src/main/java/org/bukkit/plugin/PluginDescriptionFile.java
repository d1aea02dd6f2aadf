// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** The contents of a plugin.yml. */
public final class PluginDescriptionFile {

    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        // A plugin.yml without name, main or version is accepted here, and the getters then give
        // the text "null"; the server rejects such a file with an InvalidDescriptionException.
        Object loaded = new Yaml().load(in);
        this.map = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
    }

    public String getName() {
        return String.valueOf(map.get("name"));
    }

    public String getMain() {
        return String.valueOf(map.get("main"));
    }

    public String getVersion() {
        return String.valueOf(map.get("version"));
    }

    /** Command name to its plugin.yml settings (aliases, permission, usage, ...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> commands) {
            commands.forEach((k, v) -> out.put(String.valueOf(k),
                    v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        return out;
    }

    /** The permissions of plugin.yml with their defaults and children. */
    public List<Permission> getPermissions() {
        List<Permission> out = new ArrayList<>();
        if (!(map.get("permissions") instanceof Map<?, ?> perms)) return out;
        perms.forEach((k, v) -> {
            Map<?, ?> node = v instanceof Map<?, ?> m ? m : Map.of();
            Object desc = node.get("description");
            Permission p = new Permission(String.valueOf(k), desc == null ? "" : String.valueOf(desc),
                    parseDefault(node.get("default")));
            if (node.get("children") instanceof Map<?, ?> children) {
                children.forEach((c, b) -> p.getChildren().put(String.valueOf(c), !(b instanceof Boolean bool) || bool));
            } else if (node.get("children") instanceof List<?> children) {
                for (Object c : children) p.getChildren().put(String.valueOf(c), true);
            }
            out.add(p);
        });
        return out;
    }

    private static PermissionDefault parseDefault(Object value) {
        if (value == null) return PermissionDefault.OP;
        return switch (String.valueOf(value).toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "")) {
            case "true" -> PermissionDefault.TRUE;
            case "false" -> PermissionDefault.FALSE;
            case "notop", "!op", "nonop", "!operator" -> PermissionDefault.NOT_OP;
            // An unknown default value falls back to OP here, where the server's permission loader
            // throws an IllegalArgumentException.
            default -> PermissionDefault.OP;
        };
    }
}
