// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Listeners, events, the plug-in's state and the registered permissions. */
public final class StandinPluginManager implements PluginManager {

    private final StandinServer server;
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    /** One @EventHandler method of a registered listener. */
    private record Registered(Plugin plugin, Listener listener, Method method, Class<?> type,
                              EventPriority priority, boolean ignoreCancelled) {}

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Handlers are registered even while the plug-in is disabled, unlike Bukkit, which throws
        // IllegalPluginAccessException in that case.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Registered(plugin, listener, m, m.getParameterTypes()[0], h.priority(), h.ignoreCancelled()));
        }
    }

    /** Runs the handlers for the event, LOWEST first and MONITOR last. */
    @Override
    public void callEvent(Event event) {
        // No thread check is made here. Bukkit throws IllegalStateException when an asynchronous
        // event is called on the main thread, or a synchronous one from another thread.
        List<Registered> matching = new ArrayList<>();
        for (Registered r : handlers) if (r.type.isInstance(event)) matching.add(r);
        matching.sort(Comparator.comparing(Registered::priority));
        for (Registered r : matching) {
            if (r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!r.plugin.isEnabled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                server.log(Level.SEVERE, null, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.log(Level.SEVERE, null, "Could not pass event " + event.getEventName(), e);
            }
        }
    }

    /** Disables the plug-in once: onDisable, then its listeners and tasks are dropped. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        server.info("Disabling " + java.getName() + " v" + java.getDescription().getVersion());
        try {
            java.setEnabled(false);
        } catch (Throwable t) {
            server.log(Level.SEVERE, null, "Error occurred while disabling " + java.getName(), t);
        }
        // No PluginDisableEvent is called here, unlike Bukkit's disablePlugin, which fires one.
        handlers.removeIf(r -> r.plugin == plugin);
        server.scheduler.cancelTasks(plugin);
    }

    /** PlaceholderAPI's stand-in is always there; the loaded plug-in while enabled; nothing else. */
    @Override
    public boolean isPluginEnabled(String name) {
        if ("PlaceholderAPI".equals(name)) return true;
        JavaPlugin p = server.plugin();
        return p != null && p.getName().equals(name) && p.isEnabled();
    }

    // ------------------------------------------------------------------ permissions

    @Override
    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized void addPermission(Permission permission) {
        String key = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(key)) {
            throw new IllegalArgumentException("The permission " + key + " is already defined!");
        }
        permissions.put(key, permission);
    }

    @Override
    public synchronized void removePermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }

    /** Whether a default gives the node to an op or non-op. */
    static boolean applies(PermissionDefault def, boolean op) {
        return switch (def) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /**
     * The nodes a player holds: registered defaults (with their children), then the explicit
     * settings (with theirs). A node not in the result is held only by ops.
     */
    synchronized Map<String, Boolean> effective(boolean op, Map<String, Boolean> explicit) {
        Map<String, Boolean> out = new HashMap<>();
        for (Permission p : permissions.values()) {
            if (applies(p.getDefault(), op)) grant(out, p.getName().toLowerCase(Locale.ROOT), true, 0);
        }
        explicit.forEach((node, value) -> grant(out, node, value, 0));
        return out;
    }

    private void grant(Map<String, Boolean> out, String node, boolean value, int depth) {
        out.put(node, value);
        Permission p = permissions.get(node);
        if (p == null || depth > 16) return;
        p.getChildren().forEach((child, childValue) ->
                grant(out, child.toLowerCase(Locale.ROOT), childValue == value, depth + 1));
    }

    /** Whether a sender with these settings holds the node. */
    boolean hasPermission(boolean op, Map<String, Boolean> explicit, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = effective(op, explicit).get(key);
        if (value != null) return value;
        Permission p = getPermission(key);
        return p != null ? applies(p.getDefault(), op) : op;
    }
}
