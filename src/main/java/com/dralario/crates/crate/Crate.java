/*
 * Reads one crate's YAML entirely in the constructor and turns it into final fields, clamping
 * numbers and falling back to defaults for missing or unrecognized values. Prizes and shop items
 * keep config order, and prize weights are summed once into totalWeight. At run time the query
 * methods use these fields. roll picks a weighted prize filtered per player, milestoneAt,
 * nextMilestone and progressSpins map an opening count onto the sorted milestone table, optionally
 * looping, and currency chooses the singular or plural name.
 */
package com.dralario.crates.crate;

import com.dralario.crates.fx.ParticleSpec;
import com.dralario.crates.util.Items;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * One crate: its visuals, key rules, hologram, animation style, and weighted
 * prize pool, parsed from its YAML configuration.
 */
public final class Crate {

    /** The opening animation styles. */
    public enum Animation {
        CSGO, WHEEL, ROULETTE, INSTANT
    }

    /** What a crate accepts as key: a physical item or a virtual key. */
    public enum KeyType {
        PHYSICAL, VIRTUAL
    }

    public final String id;
    /** The source file this crate was parsed from. */
    public final File file;
    /** The parsed config itself. */
    public final org.bukkit.configuration.file.YamlConfiguration cfg;
    public final String displayName;
    public final boolean enabled;
    /** A permission node guarding the crate; empty when none is set. */
    public final String permission;

    public final Animation animation;
    public final String animationTitle;
    public final int animationSteps;
    public final int endDelayTicks;
    public final List<Material> glass;
    public final String cycleSound, finishSound;

    public final boolean inMenu;
    public final int menuSlot;
    public final Items.Template menuIcon;

    public final Set<KeyType> keyTypes;
    public final Items.Template keyItem;
    /** How many keys one opening consumes (at least 1). */
    public final int keysPerOpen;

    public final boolean openBroadcast;
    public final List<String> openBroadcastMessages;
    /** Commands configured to run on opening. */
    public final List<String> openCommands;
    public final List<String> prizeMessages;
    /** Broadcast messages for a won prize. */
    public final List<String> prizeBroadcastMessages;
    /** Whether prize broadcasts are on by default. */
    public final boolean prizeBroadcastDefault;
    public final int massOpenMax;

    public final String previewTitle;
    public final int previewRows;
    public final boolean previewShowChance;

    public final boolean hologram;
    public final double hologramHeight;
    public final List<String> hologramLines;

    /** Prize pool, insertion-ordered. */
    public final Map<String, Prize> prizes;
    public final double totalWeight;

    /** Milestones reached at counted openings, optionally repeating. */
    public final boolean milestonesEnabled;
    public final boolean milestonesLoop;
    public final TreeMap<Integer, Milestone> milestones;

    /** Availability schedule of the crate. */
    public final Schedule schedule;

    /** Particle effects of the crate. */
    public final ParticleSpec particles;

    /** Whether the crate shop is enabled. */
    public final boolean shopEnabled;
    /** Names of the shop currency, singular and plural. */
    public final String currencySingular, currencyPlural;
    /** Currency awarded per opening — {@code 0} = off. */
    public final long coinsPerOpen;
    public final String shopTitle;
    public final int shopRows;
    /** Shop items keyed by id. */
    public final Map<String, ShopItem> shopItems;

    public Crate(String id, File file, YamlConfiguration cfg, Milestone.Mode defaultMilestoneMode) {
        this.id = id;
        this.file = file;
        this.cfg = cfg;
        this.displayName = cfg.getString("display-name", id);
        this.enabled = cfg.getBoolean("enabled", true);
        this.permission = cfg.getString("permission", "");

        Animation a;
        try {
            // The type is uppercased with Locale.ROOT, so "wheel" works. Any unrecognized name
            // falls back to CSGO rather than failing the load.
            a = Animation.valueOf(cfg.getString("animation.type", "CSGO").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            a = Animation.CSGO;
        }
        this.animation = a;
        this.animationTitle = cfg.getString("animation.title", displayName);
        // The default step count depends on the parsed style, 36 for WHEEL and 40 otherwise. A
        // configured value below 5 is raised to 5.
        this.animationSteps = Math.max(5, cfg.getInt("animation.steps", a == Animation.WHEEL ? 36 : 40));
        this.endDelayTicks = Math.max(0, cfg.getInt("animation.end-delay-ticks", 40));
        List<Material> g = new ArrayList<>();
        // Each name is resolved through Items.material, with the gray pane passed as the fallback.
        for (String name : cfg.getStringList("animation.glass")) g.add(Items.material(name, Material.GRAY_STAINED_GLASS_PANE));
        // An absent or empty glass list becomes a single gray pane, so glass always holds at least
        // one material.
        if (g.isEmpty()) g.add(Material.GRAY_STAINED_GLASS_PANE);
        this.glass = Collections.unmodifiableList(g);
        this.cycleSound = cfg.getString("animation.sounds.cycle", "block.note_block.hat:0.6:1.4");
        this.finishSound = cfg.getString("animation.sounds.finish", "entity.player.levelup:1:1");

        this.inMenu = cfg.getBoolean("menu.show", true);
        this.menuSlot = cfg.getInt("menu.slot", -1);
        this.menuIcon = Items.template(cfg.getConfigurationSection("menu.icon"), Material.CHEST);

        Set<KeyType> kt = EnumSet.noneOf(KeyType.class);
        // Names are uppercased before lookup, and names that match no KeyType are skipped
        // silently.
        for (String name : cfg.getStringList("key.types")) {
            try {
                kt.add(KeyType.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {}
        }
        // If nothing valid was listed, both PHYSICAL and VIRTUAL keys are accepted.
        if (kt.isEmpty()) kt = EnumSet.allOf(KeyType.class);
        this.keyTypes = Collections.unmodifiableSet(kt);
        this.keyItem = Items.template(cfg.getConfigurationSection("key.item"), Material.TRIPWIRE_HOOK);
        this.keysPerOpen = Math.max(1, cfg.getInt("key.per-open", 1));

        this.openBroadcast = cfg.getBoolean("opening.broadcast.enabled", false);
        this.openBroadcastMessages = cfg.getStringList("opening.broadcast.messages");
        this.openCommands = cfg.getStringList("opening.commands");
        this.prizeMessages = cfg.getStringList("opening.prize-messages");
        this.prizeBroadcastDefault = cfg.getBoolean("opening.prize-broadcast.default", false);
        this.prizeBroadcastMessages = cfg.getStringList("opening.prize-broadcast.messages");
        // Defaults to 10 and is raised to at least 1.
        this.massOpenMax = Math.max(1, cfg.getInt("opening.mass-open-max", 10));

        this.previewTitle = cfg.getString("preview.title", displayName);
        // Clamped to 2..6 rows, so 8 becomes 6 and 1 becomes 2. The default is 6.
        this.previewRows = Math.max(2, Math.min(6, cfg.getInt("preview.rows", 6)));
        this.previewShowChance = cfg.getBoolean("preview.show-chance", true);

        this.hologram = cfg.getBoolean("hologram.enabled", true);
        this.hologramHeight = cfg.getDouble("hologram.height", 1.5);
        this.hologramLines = cfg.getStringList("hologram.lines");

        // Read before the prize loop so that every Prize receives this value as its default.
        long dupCoins = cfg.getLong("shop.duplicate-coins-default", 0L);
        Map<String, Prize> pool = new LinkedHashMap<>();
        double total = 0;
        ConfigurationSection ps = cfg.getConfigurationSection("prizes");
        if (ps != null) {
            // Only direct children of prizes are visited. Entries that are not sections are
            // skipped. Every kept prize's weight, zero included, is added to the total.
            for (String pid : ps.getKeys(false)) {
                ConfigurationSection sec = ps.getConfigurationSection(pid);
                if (sec == null) continue;
                Prize prize = new Prize(pid, sec, dupCoins);
                pool.put(pid, prize);
                total += prize.weight;
            }
        }
        this.prizes = Collections.unmodifiableMap(pool);
        this.totalWeight = total;

        this.milestonesEnabled = cfg.getBoolean("milestones.enabled", false);
        this.milestonesLoop = cfg.getBoolean("milestones.loop", false);
        TreeMap<Integer, Milestone> mm = new TreeMap<>();
        ConfigurationSection msec = cfg.getConfigurationSection("milestones.list");
        if (msec != null) {
            for (String key : msec.getKeys(false)) {
                ConfigurationSection sec = msec.getConfigurationSection(key);
                int n;
                // Keys must parse as positive integers, so "abc" and "0" are skipped. The TreeMap
                // orders them numerically, which makes lastKey the largest milestone.
                try { n = Integer.parseInt(key); } catch (NumberFormatException e) { continue; }
                if (sec == null || n <= 0) continue;
                mm.put(n, new Milestone(n, sec, defaultMilestoneMode));
            }
        }
        this.milestones = mm;
        this.schedule = new Schedule(cfg.getConfigurationSection("schedule"));
        this.particles = new ParticleSpec(cfg.getConfigurationSection("particles"));

        this.shopEnabled = cfg.getBoolean("shop.enabled", false);
        this.currencySingular = cfg.getString("shop.currency.singular", "Coin");
        // The plural defaults to the configured singular plus "s", for example "Gem" gives "Gems".
        this.currencyPlural = cfg.getString("shop.currency.plural", currencySingular + "s");
        this.coinsPerOpen = cfg.getLong("shop.coins-per-open", 0L);
        this.shopTitle = cfg.getString("shop.title", displayName + " Shop");
        // Same 2..6 clamp as the preview, with a default of 4.
        this.shopRows = Math.max(2, Math.min(6, cfg.getInt("shop.rows", 4)));
        Map<String, ShopItem> shop = new LinkedHashMap<>();
        ConfigurationSection shopSec = cfg.getConfigurationSection("shop.items");
        if (shopSec != null) {
            for (String sid : shopSec.getKeys(false)) {
                ConfigurationSection item = shopSec.getConfigurationSection(sid);
                if (item != null) shop.put(sid, new ShopItem(sid, item));
            }
        }
        this.shopItems = Collections.unmodifiableMap(shop);
    }

    /** Pluralizes the shop currency name for messages. */
    public String currency(long n) {
        // Only exactly 1 uses the singular, so 0 and 2 both use the plural.
        return n == 1 ? currencySingular : currencyPlural;
    }

    /** The milestone an open numbered {@code spins} resolves to, or null. */
    public Milestone milestoneAt(long spins) {
        // Counts of zero or below never resolve to a milestone.
        if (!milestonesEnabled || milestones.isEmpty() || spins <= 0) return null;
        if (milestonesLoop) {
            // When looping, the cycle length is the largest key. With keys {5,10}, opening 15
            // gives (14%10)+1 = 5 and opening 20 gives 10. Opening 12 gives 2, which has no entry,
            // so it returns null.
            long slot = ((spins - 1) % milestones.lastKey()) + 1;
            return milestones.get((int) slot);
        }
        // Without looping only an exact key matches. Counts beyond int range cannot match, so they
        // return null before the cast.
        return spins > Integer.MAX_VALUE ? null : milestones.get((int) spins);
    }

    /** The next milestone reachable from {@code spins}, for progress displays. */
    public Milestone nextMilestone(long spins) {
        if (!milestonesEnabled || milestones.isEmpty()) return null;
        // With keys {5,10} and looping, 12 reduces to base 2 and higherEntry returns 5. A count of
        // 20 reduces to 0, which also gives 5. Without looping, a count of 10 or more has no
        // higher entry and returns null.
        long base = milestonesLoop ? spins % milestones.lastKey() : spins;
        // Capping at Integer.MAX_VALUE keeps the int cast from wrapping for very large counts.
        Map.Entry<Integer, Milestone> higher = milestones.higherEntry((int) Math.min(Integer.MAX_VALUE, base));
        return higher == null ? null : higher.getValue();
    }

    /** Where the current loop stands, for "x/y" progress lines. */
    public long progressSpins(long spins) {
        // Looping reduces the count to its position in the cycle, so 12 with a last key of 10
        // shows 2. An exact multiple shows 0. This method does not check milestonesEnabled.
        return milestonesLoop && !milestones.isEmpty() ? spins % milestones.lastKey() : spins;
    }

    /** Chance of one prize, in percent, for the preview. */
    public double chance(Prize prize) {
        // Measured against the weight of all prizes, not roll's per-player eligible set, so
        // permission exclusions do not change the shown percent. Weights 1 and 3 show 25 and 75. A
        // total of zero or less returns 0 instead of dividing.
        return totalWeight <= 0 ? 0 : (prize.weight * 100.0 / totalWeight);
    }

    /**
     * Weighted random pick; prizes without weight, and prizes whose permission
     * the player already has, are excluded.
     * Never null while any prize is eligible.
     */
    public Prize roll(Random random, Player player) {
        double sum = 0;
        List<Prize> eligible = new ArrayList<>();
        for (Prize p : prizes.values()) {
            if (p.weight <= 0) continue;
            // A null player skips the permission filter, so every prize with positive weight stays
            // eligible.
            if (player != null && !p.permission.isEmpty() && player.hasPermission(p.permission)) continue;
            eligible.add(p);
            sum += p.weight;
        }
        if (eligible.isEmpty()) return null;
        // r falls in [0, sum). Weights are then subtracted in pool order until r drops below 0.
        // With A=1, B=3 and r=2.5, A leaves 1.5 and B leaves -1.5, so B is returned.
        double r = random.nextDouble() * sum;
        for (Prize p : eligible) {
            r -= p.weight;
            if (r < 0) return p;
        }
        // Reached only if floating-point rounding leaves r non-negative after the last
        // subtraction. The last eligible prize is returned so that a non-empty pool never yields
        // null.
        return eligible.get(eligible.size() - 1);
    }

    public boolean accepts(KeyType type) {
        return keyTypes.contains(type);
    }
}
