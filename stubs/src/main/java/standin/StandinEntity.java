// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** An entity of the stand-in world; the kinds the plug-in spawns are nested below. */
public abstract class StandinEntity implements Entity {

    private static final AtomicInteger IDS = new AtomicInteger();

    final int id = IDS.incrementAndGet();
    final StandinWorld world;
    final UUID uuid;
    Location location;
    volatile boolean valid = true;
    boolean visibleByDefault = true;
    private final PersistentDataContainer data = new StandinDataContainer();

    StandinEntity(StandinWorld world, Location location, UUID uuid) {
        this.world = world;
        this.location = new Location(world, location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
        this.uuid = uuid;
    }

    /** The entity type name, e.g. TEXT_DISPLAY. */
    abstract String type();

    /** Extra text for the entity list. */
    String details() {
        return "";
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Location getLocation(Location into) {
        // A null argument gives a new copy here, unlike Bukkit, which returns null.
        if (into == null) return getLocation();
        into.setWorld(location.getWorld());
        into.setX(location.getX());
        into.setY(location.getY());
        into.setZ(location.getZ());
        into.setYaw(location.getYaw());
        into.setPitch(location.getPitch());
        return into;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void remove() {
        valid = false;
        world.entities.remove(this);
    }

    /**
     * The flag is ignored here, while Bukkit uses it to decide whether the entity is saved with
     * the world.
     */
    @Override
    public void setPersistent(boolean persistent) {}

    @Override
    public void setVisibleByDefault(boolean visible) {
        this.visibleByDefault = visible;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    /**
     * Ignored here, so the entity never moves, while Bukkit sets its motion.
     */
    @Override
    public void setVelocity(Vector velocity) {}

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public void sendMessage(String message) {}

    @Override
    public String getName() {
        return type();
    }

    @Override
    public boolean hasPermission(String name) {
        // Always false here, while Bukkit also grants permissions whose default is true.
        return false;
    }

    @Override
    public String toString() {
        return type() + " #" + id + " at " + StandinWorld.pos(location.getX(), location.getY(), location.getZ())
                + (visibleByDefault ? "" : " (hidden by default" + shownTo() + ")") + details();
    }

    /** The players who were shown this hidden entity, for the entity list. */
    private String shownTo() {
        StringBuilder out = new StringBuilder();
        for (Player p : world.getPlayers()) {
            if (p != this && p.canSee(this)) out.append(out.length() == 0 ? ", shown to " : " ").append(p.getName());
        }
        return out.toString();
    }

    /** A floating text. */
    public static final class Text extends StandinEntity implements TextDisplay {
        private String text = "";

        Text(StandinWorld world, Location location) {
            super(world, location, UUID.randomUUID());
        }

        @Override
        String type() {
            return "TEXT_DISPLAY";
        }

        @Override
        String details() {
            return " text=\"" + StandinServer.strip(text).replace("\n", " | ") + "\"";
        }

        @Override
        public void setText(String text) {
            this.text = text == null ? "" : text;
        }

        /**
         * This and the next four display settings are ignored here, while Bukkit keeps them on the
         * entity.
         */
        @Override
        public void setBillboard(Billboard billboard) {}

        @Override
        public void setViewRange(float range) {}

        @Override
        public void setShadowed(boolean shadowed) {}

        @Override
        public void setSeeThrough(boolean seeThrough) {}

        @Override
        public void setDefaultBackground(boolean defaultBackground) {}
    }

    /** A firework rocket; detonating it damages players within 5 blocks (EntityDamageByEntityEvent). */
    public static final class Rocket extends StandinEntity implements Firework {
        private final ItemStack item = new ItemStack(Material.FIREWORK_ROCKET);

        Rocket(StandinWorld world, Location location) {
            super(world, location, UUID.randomUUID());
        }

        @Override
        String type() {
            return "FIREWORK";
        }

        @Override
        String details() {
            return " power=" + getFireworkMeta().getPower() + " effects=" + getFireworkMeta().getEffects().size();
        }

        @Override
        public FireworkMeta getFireworkMeta() {
            return (FireworkMeta) item.getItemMeta();
        }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
            item.setItemMeta(meta);
        }

        @Override
        public void detonate() {
            // Bukkit explodes the firework at its next chance rather than inside this call; here
            // it is removed and each damage event is fired at once.
            if (!valid) return;
            remove();
            StringBuilder line = new StringBuilder("* firework detonated at "
                    + StandinWorld.pos(location.getX(), location.getY(), location.getZ()));
            for (Player p : world.getPlayers()) {
                Location l = p.getLocation();
                if (l.toVector().subtract(location.toVector()).lengthSquared() > 25) continue;
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(this);
                world.server().pluginManager.callEvent(event);
                line.append(", damage to ").append(p.getName()).append(event.isCancelled() ? " cancelled" : " dealt");
            }
            world.server().print(line.toString());
        }
    }

    /** A dropped item stack. */
    public static final class Dropped extends StandinEntity implements Item {
        private final ItemStack stack;
        private UUID owner;

        Dropped(StandinWorld world, Location location, ItemStack stack) {
            super(world, location, UUID.randomUUID());
            this.stack = stack;
        }

        @Override
        String type() {
            return "ITEM";
        }

        @Override
        String details() {
            Player p = owner == null ? null : world.server().getPlayer(owner);
            return " " + StandinWorld.describe(stack) + (owner == null ? "" : " owner=" + (p != null ? p.getName() : owner));
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }

        @Override
        public void setOwner(UUID owner) {
            this.owner = owner;
        }
    }

    /** An item frame; holds at most one item. */
    public static final class Frame extends StandinEntity implements ItemFrame {
        private ItemStack item;

        Frame(StandinWorld world, Location location) {
            super(world, location, UUID.randomUUID());
        }

        @Override
        String type() {
            return "ITEM_FRAME";
        }

        @Override
        String details() {
            return " item=" + StandinWorld.describe(item);
        }

        public void setItem(ItemStack item) {
            this.item = item;
        }
    }
}
