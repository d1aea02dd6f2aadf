// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** A connected player. Messages it receives are printed as "[Name] text". */
public final class StandinPlayer extends StandinEntity implements Player {

    private final StandinServer server;
    private final String name;
    private final boolean playedBefore;
    private final StandinInventory.Players inventory = new StandinInventory.Players(this);
    private final StandinInventory.View ownView;
    /** Explicit permission settings (the "perm" verb), node to value. */
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<java.util.UUID, Boolean> shown = new ConcurrentHashMap<>();
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile boolean sneaking;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile StandinBlock target;
    private volatile StandinInventory.View openView;
    private ItemStack cursor;

    StandinPlayer(StandinServer server, String name, boolean op, boolean playedBefore) {
        super(server.world, new Location(server.world, 0.5, 64, 0.5), StandinServer.uuidOf(name));
        this.server = server;
        this.name = name;
        this.op = op;
        this.playedBefore = playedBefore;
        this.ownView = new StandinInventory.View(new StandinInventory.Crafting(this, 5, "Crafting", "CRAFTING"), this);
    }

    @Override
    String type() {
        return "PLAYER";
    }

    @Override
    String details() {
        return " " + name;
    }

    // ------------------------------------------------------------------ sender

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) server.print("[" + name + "] " + line);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.pluginManager.hasPermission(op, permissions, node);
    }

    // ------------------------------------------------------------------ state

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    /** Looks at the block: getTargetBlockExact returns it while it is not air (distance is not checked). */
    public void lookAt(StandinBlock block) {
        this.target = block;
        double dx = block.getX() + 0.5 - location.getX();
        double dy = block.getY() + 0.5 - (location.getY() + 1.62);
        double dz = block.getZ() + 0.5 - location.getZ();
        location.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        location.setPitch((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** The block looked at, air or not, or null. */
    public StandinBlock target() {
        return target;
    }

    @Override
    public StandinBlock getTargetBlockExact(int maxDistance) {
        StandinBlock b = target;
        return b == null || b.getType().isAir() ? null : b;
    }

    @Override
    public void setVelocity(Vector velocity) {
        super.setVelocity(velocity);
        // Besides setting the velocity, this stub prints a line naming the player and the vector,
        // which Bukkit's setVelocity does not.
        server.print(String.format(java.util.Locale.ROOT, "* %s pushed with velocity (%.2f, %.2f, %.2f)",
                name, velocity.getX(), velocity.getY(), velocity.getZ()));
    }

    // ------------------------------------------------------------------ inventories

    @Override
    public StandinInventory.Players getInventory() {
        return inventory;
    }

    /** Where the inventory is kept between sessions, as a real server keeps it. */
    private File inventoryFile() {
        return new File(server.getFolder(), "playerdata/" + getUniqueId() + ".yml");
    }

    /** Puts back the inventory saved at the last quit or stop, if any. */
    void loadInventory() {
        if (!inventoryFile().exists()) return;
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(inventoryFile());
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, saved.getItemStack("slot" + i));
    }

    /** Writes the inventory for the next join (on quit and stop). */
    void saveInventory() {
        YamlConfiguration saved = new YamlConfiguration();
        for (int i = 0; i < inventory.getSize(); i++) saved.set("slot" + i, inventory.getItem(i));
        try {
            saved.save(inventoryFile());
        } catch (IOException e) {
            server.log(Level.WARNING, null, "Could not write " + inventoryFile(), e);
        }
    }

    @Override
    public StandinInventory.View getOpenInventory() {
        StandinInventory.View v = openView;
        return v != null ? v : ownView;
    }

    /** True while a window other than the player's own inventory is open. */
    public boolean hasOpenWindow() {
        return openView != null;
    }

    /** Closes the open window first (InventoryCloseEvent), then opens this one. */
    @Override
    public StandinInventory.View openInventory(Inventory inventory) {
        closeInventory();
        StandinInventory.View view = new StandinInventory.View((StandinInventory) inventory, this);
        openView = view;
        return view;
    }

    /** Fires InventoryCloseEvent for the open window; the cursor stack goes back into the inventory. */
    @Override
    public void closeInventory() {
        StandinInventory.View old = openView;
        if (old == null) return;
        openView = null;
        if (cursor != null) {
            for (ItemStack left : inventory.addItem(cursor).values()) world.dropItemNaturally(getLocation(), left);
            cursor = null;
        }
        server.pluginManager.callEvent(new InventoryCloseEvent(old.getTopInventory()));
    }

    public ItemStack getItemOnCursor() {
        // An empty cursor is null here, because setItemOnCursor stores empty stacks as null;
        // Bukkit returns an empty air stack instead.
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = StandinInventory.empty(item) ? null : item;
    }

    // ------------------------------------------------------------------ effects and visibility

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.name(), volume, pitch);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        // Nothing is played here: the sound is only recorded through the world with its name,
        // position, volume and pitch. Bukkit plays it to this player alone.
        world.record("sound " + sound + " to " + name + " at "
                + StandinWorld.pos(location.getX(), location.getY(), location.getZ())
                + " (volume " + volume + ", pitch " + pitch + ")", 1);
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // The offsets and the extra value are ignored, and only the count reaches the record;
        // Bukkit uses them to spread the particles and set their speed.
        world.record(particle.name() + " at " + StandinWorld.pos(x, y, z) + " for " + name, count);
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        // The data argument is dropped, unlike Bukkit, which applies it as the particle's options.
        spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra);
    }

    @Override
    public boolean canSee(Entity entity) {
        Boolean set = shown.get(entity.getUniqueId());
        if (set != null) return set;
        return !(entity instanceof StandinEntity e) || e.isVisibleByDefault();
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        // The plugin argument is ignored and the last show or hide call wins. Bukkit keeps an
        // entity hidden while any plug-in still hides it.
        shown.put(entity.getUniqueId(), true);
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        shown.put(entity.getUniqueId(), false);
    }
}
