// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

/** The one world: blocks (AIR unless set), entities, and a record of particles and sounds. */
public final class StandinWorld implements World {

    private final StandinServer server;
    private final String name;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();
    final List<StandinEntity> entities = new CopyOnWriteArrayList<>();
    /** Summary key to {calls, amount}, since the last report. */
    private final Map<String, long[]> effects = new LinkedHashMap<>();

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    StandinServer server() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    public StandinBlock getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
    }

    void setType(int x, int y, int z, Material type) {
        if (type.isAir()) blocks.remove(x + "," + y + "," + z);
        else blocks.put(x + "," + y + "," + z, type);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        // Every chunk counts as loaded in this stub, unlike Bukkit, where this is false for a
        // chunk that is not loaded.
        return true;
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // No particle is shown to anyone; the call is only counted under its type and block
        // position, and the offsets, extra and data arguments are ignored.
        record(particle.name() + " at " + pos(x, y, z), count);
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        record(particle.name() + " at " + pos(x, y, z), count);
    }

    static String pos(double x, double y, double z) {
        return (int) Math.floor(x) + "," + (int) Math.floor(y) + "," + (int) Math.floor(z);
    }

    /** Counts one particle spawn or sound under its summary key. */
    void record(String key, int amount) {
        synchronized (effects) {
            long[] c = effects.computeIfAbsent(key, k -> new long[2]);
            c[0]++;
            c[1] += amount;
        }
    }

    /** The particle and sound summary since the last call (particles first), which starts a new one. */
    List<String> takeEffects() {
        List<String> particles = new ArrayList<>();
        List<String> sounds = new ArrayList<>();
        synchronized (effects) {
            effects.forEach((key, c) -> {
                if (key.startsWith("sound ")) sounds.add(key + ": " + c[0] + "x");
                else particles.add(key + ": " + c[0] + " spawns, " + c[1] + " particles");
            });
            effects.clear();
        }
        particles.sort(null);
        sounds.sort(null);
        particles.addAll(sounds);
        return particles;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        StandinEntity entity;
        // Only text displays, fireworks and item frames can be spawned here; other types throw
        // IllegalArgumentException, unlike Bukkit, which spawns any spawnable entity type.
        if (type == TextDisplay.class) entity = new StandinEntity.Text(this, location);
        else if (type == Firework.class) entity = new StandinEntity.Rocket(this, location);
        else if (type == ItemFrame.class) entity = new StandinEntity.Frame(this, location);
        else throw new IllegalArgumentException("The stand-in world cannot spawn " + type.getSimpleName());
        T t = type.cast(entity);
        if (function != null) function.accept(t);
        entities.add(entity);
        return t;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (StandinEntity e : entities) if (type.isInstance(e) && e.isValid()) out.add(type.cast(e));
        return out;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location, with no random offset as in Bukkit, and
        // the drop is printed.
        StandinEntity.Dropped dropped = new StandinEntity.Dropped(this, location, item.clone());
        entities.add(dropped);
        server.print("* " + describe(item) + " dropped at " + pos(location.getX(), location.getY(), location.getZ()));
        return dropped;
    }

    /** "MATERIAL xN" plus the display name, for one-line output. */
    static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) return "nothing";
        String s = item.getType() + " x" + item.getAmount();
        var meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) s += " \"" + StandinServer.strip(meta.getDisplayName()) + "\"";
        return s;
    }

    @Override
    public String toString() {
        return name.toLowerCase(Locale.ROOT);
    }
}
