/*
 * Runs a crate opening from checks to payout. open() applies permission, schedule, world,
 * cooldown, inventory and key checks, fires a cancellable CrateOpenEvent, and takes keys only
 * after the event is allowed. finishOpen() then rolls every result up front, which records spins,
 * ownership and coins at once. It either delivers the results immediately or hands the single
 * result to an AnimationSession that is tracked in the active map until ended() runs. deliver()
 * uses each result's delivered mark so a result pays out once, even if both an animation and
 * finishAll() try to finish it.
 */
package com.dralario.crates.open;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.api.CrateOpenEvent;
import com.dralario.crates.api.CratePrizeEvent;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.CrateManager;
import com.dralario.crates.crate.Milestone;
import com.dralario.crates.crate.Prize;
import com.dralario.crates.crate.Reward;
import com.dralario.crates.crate.Schedule;
import com.dralario.crates.data.PlayerData;
import com.dralario.crates.gui.Gui;
import com.dralario.crates.key.KeyManager;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Sounds;
import com.dralario.crates.util.Tasks;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Opens crates, plays the chosen animation, rolls the rewards, records spins,
 * delivers items and runs the reward effects.
 */
public final class OpenService {

    private final GokilCrates plugin;

    /**
     * Written as a byte value of 1 on every reward firework this class spawns.
     */
    public final NamespacedKey fireworkTag;
    /** Player → open session. */
    private final Map<UUID, AnimationSession> active = new ConcurrentHashMap<>();
    /**
     * Per-player time in milliseconds of the last started opening. open() reads it for its
     * cooldown, finishOpen() sets it, and forget() clears it.
     */
    private final Map<UUID, Long> lastOpen = new ConcurrentHashMap<>();

    public OpenService(GokilCrates plugin) {
        this.plugin = plugin;
        this.fireworkTag = new NamespacedKey(plugin, "firework");
    }

    /**
     * Applies the same crate-level permission and rank-limit rules as open(), but sends no
     * messages. A crate whose own permission is empty needs only the open permission.
     */
    public boolean hasAccess(Player player, Crate crate) {
        if (player == null || !player.hasPermission(CrateManager.openPermission(crate))) return false;
        if (crate.permission.isEmpty()) return true;
        return !plugin.crates().overRankLimit(crate) && player.hasPermission(crate.permission);
    }

    public boolean isOpening(Player player) {
        return active.containsKey(player.getUniqueId());
    }

    /**
     * Uses the two-argument remove so that it only drops the mapping if it still points to this
     * session, not to a newer one.
     */
    void ended(UUID id, AnimationSession session) {
        active.remove(id, session);
    }

    /**
     * Opens a crate for a player.
     *
     * @param amount        how many sequential opens to do
     * @param forceNoKey    open without consuming keys and without the usual checks
     * @param blockLocation location of the crate block that was used, or null
     * @return true when the opening started
     */
    public boolean open(Player player, Crate crate, int amount, boolean forceNoKey, Location blockLocation) {
        // Only one animated opening per player at a time. forceNoKey does not bypass this check.
        if (isOpening(player)) {
            plugin.msg().send(player, "open.already-opening");
            return false;
        }
        if (!crate.enabled && !forceNoKey) {
            plugin.msg().send(player, "open.crate-disabled", "crate", crate.displayName);
            return false;
        }
        if (!forceNoKey && !player.hasPermission(CrateManager.openPermission(crate))) {
            plugin.msg().send(player, "no-permission");
            return false;
        }
        if (!forceNoKey && !crate.permission.isEmpty()) {
            if (plugin.crates().overRankLimit(crate)) {
                plugin.msg().send(player, "open.rank-limit", "crate", crate.displayName,
                        "max", plugin.crates().rankLimit());
                return false;
            }
            if (!player.hasPermission(crate.permission)) {
                plugin.msg().send(player, "open.rank-only", "crate", crate.displayName,
                        "permission", crate.permission);
                Sounds.play(player, plugin.getConfig().getString("sounds.no-key", ""));
                return false;
            }
        }
        // schedule gate
        if (!forceNoKey && crate.schedule.enabled && !crate.schedule.isOpen(System.currentTimeMillis())) {
            // Picks the message by state: "ended" when the schedule has ended or reports no
            // upcoming change, "not started" before the start, and "closed" otherwise. The time
            // shown is the wait until the next change, or the "none" placeholder.
            long now = System.currentTimeMillis();
            Schedule.State state = crate.schedule.state(now);
            long nextChange = crate.schedule.nextChange(now);
            String time = nextChange > 0
                    ? Gui.duration(plugin, nextChange - now) : plugin.msg().raw("placeholders.none");
            String key = state == Schedule.State.ENDED || nextChange <= 0 ? "open.crate-ended"
                    : state == Schedule.State.NOT_STARTED ? "open.crate-not-started" : "open.crate-closed";
            plugin.msg().send(player, key, "crate", crate.displayName, "time", time);
            Sounds.play(player, plugin.getConfig().getString("sounds.no-key", ""));
            return false;
        }
        // Worlds listed under opening.disabled-worlds block normal opens. Forced opens bypass
        // this.
        if (plugin.getConfig().getStringList("opening.disabled-worlds").contains(player.getWorld().getName())
                && !forceNoKey) {
            plugin.msg().send(player, "open.disabled-world");
            return false;
        }

        PlayerData data = plugin.data().get(player);
        // Player data is required because rolls write spins, ownership and coins into it.
        if (data == null) {
            plugin.msg().send(player, "data-loading");
            return false;
        }
        // The crate must have at least one positive-weight prize that hasPrizeFor() accepts for
        // this player. Otherwise the opening is refused before any key is touched.
        if (crate.prizes.isEmpty() || crate.totalWeight <= 0 || !hasPrizeFor(crate, player)) {
            plugin.msg().send(player, "open.crate-empty", "crate", crate.displayName);
            return false;
        }

        long cooldown = plugin.getConfig().getLong("opening.cooldown-ms", 400L);
        Long lastOpenedAt = lastOpen.get(player.getUniqueId());
        // Requests inside the cooldown window (default 400 ms) are dropped silently, with no
        // message.
        if (lastOpenedAt != null && System.currentTimeMillis() - lastOpenedAt < cooldown) return false;

        // Mass size is clamped. An amount of 0 or below becomes 1. A request for 100 with a crate
        // massOpenMax of 10 and a config max of 64 gives 10. If mass open is disabled in config,
        // the size drops to 1 before the clamp.
        int max = Math.max(1, amount);
        if (max > 1) {
            if (!plugin.getConfig().getBoolean("opening.mass-open.enabled", true)) max = 1;
            max = Math.min(max, Math.min(crate.massOpenMax,
                    plugin.getConfig().getInt("opening.mass-open.max", 64)));
        }
        // Counts only empty main-storage slots. A required value of 0 or below turns the check
        // off.
        int required = plugin.getConfig().getInt("opening.required-free-slots", 1);
        if (required > 0 && freeSlots(player) < required) {
            plugin.msg().send(player, "open.inventory-full", "slots", required);
            return false;
        }

        // keys: pick physical or virtual keys by the configured priority
        int needed = crate.keysPerOpen * max;
        // A single key source must cover the whole batch. Sources are never mixed. For example,
        // keysPerOpen 2 and amount 5 need 10 keys. With PHYSICAL priority, 3 physical and 12
        // virtual keys, the physical check fails and virtual keys are used.
        Boolean useVirtual = null; // null = free open
        if (!forceNoKey) {
            boolean virtualFirst = plugin.getConfig().getString("keys.priority", "PHYSICAL")
                    .equalsIgnoreCase("VIRTUAL");
            int physical = crate.accepts(Crate.KeyType.PHYSICAL) ? plugin.keys().count(player, crate) : 0;
            long virtual = crate.accepts(Crate.KeyType.VIRTUAL) ? data.keys(crate.id) : 0;
            if (virtualFirst) {
                if (virtual >= needed) useVirtual = true;
                else if (physical >= needed) useVirtual = false;
            } else {
                if (physical >= needed) useVirtual = false;
                else if (virtual >= needed) useVirtual = true;
            }
            if (useVirtual == null) {
                // The mass message is used when the player could afford at least one open but not
                // the whole batch.
                if (max > 1 && (physical >= crate.keysPerOpen || virtual >= crate.keysPerOpen)) {
                    plugin.msg().send(player, "open.not-enough-keys-mass", "amount", max,
                            "need", needed, "crate", crate.displayName);
                } else {
                    plugin.msg().send(player, "open.no-key", "crate", crate.displayName, "need", needed);
                }
                Sounds.play(player, plugin.getConfig().getString("sounds.no-key", ""));
                if (blockLocation != null && plugin.getConfig()
                        .getBoolean("crate-block.knockback-without-key", true)) {
                    knockback(player, blockLocation);
                }
                return false;
            }
        }

        // The event is fired before anything is charged, so a cancelling listener leaves keys,
        // spins and the cooldown untouched.
        CrateOpenEvent event = new CrateOpenEvent(player, crate.id, max, Boolean.TRUE.equals(useVirtual));
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        if (useVirtual != null) {
            // No recheck is needed here because virtual >= needed was just verified. Physical
            // consumption can still fail, and then the open is aborted before any roll.
            if (useVirtual) data.addKeys(crate.id, -needed);
            else if (!plugin.keys().consume(player, crate, needed)) {
                plugin.msg().send(player, "open.no-key", "crate", crate.displayName, "need", needed);
                return false;
            }
        }

        finishOpen(player, crate, data, max, blockLocation,
                "key=" + (useVirtual == null ? "force" : useVirtual ? "virtual" : "physical"));
        return true;
    }

    private void finishOpen(Player player, Crate crate, PlayerData data, int amount,
                            Location blockLocation, String keyMode) {
        // The cooldown stamp is set only here, so refused opens never start a cooldown.
        lastOpen.put(player.getUniqueId(), System.currentTimeMillis());

        if (blockLocation != null && plugin.particles() != null) {
            plugin.particles().burst(crate, blockLocation);
        }
        plugin.logLine("OPEN " + player.getName() + " " + crate.id + " x" + amount + " " + keyMode);

        List<OpenResult> results = new ArrayList<>(amount);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // All rolls happen before delivery, so the spin counters and ownership are already updated
        // even while an animation is still playing.
        for (int i = 0; i < amount; i++) results.add(roll(player, crate, data, random));

        if (crate.openBroadcast) {
            for (String line : crate.openBroadcastMessages) {
                plugin.msg().broadcast(Text.replace(line, "player", player.getName(),
                        "crate", crate.displayName), player);
            }
        }
        for (String raw : crate.openCommands) {
            // Open commands get the first result's spin number and no reward, so their prize and
            // reward placeholders resolve to empty text.
            runCommand(raw, player, crate, null, results.get(0).spin);
        }

        // Mass opens and INSTANT crates skip the animation. In that case every result is delivered
        // at once, and mass delivery suppresses the per-prize chat lines in favour of the summary.
        boolean deliverNow = amount > 1 || crate.animation == Crate.Animation.INSTANT;
        if (deliverNow) {
            for (OpenResult result : results) deliver(player, result, amount > 1);
            if (amount > 1) summary(player, crate, results);
            return;
        }

        // Only the first result is used here, because the non-instant path is reached only when
        // amount is 1.
        AnimationSession session = new AnimationSession(plugin, this, player, results.get(0));
        try {
            session.start();
            // The session is registered only after start() succeeds. A failed start therefore
            // never leaves the player stuck as "opening".
            active.put(player.getUniqueId(), session);
        } catch (RuntimeException exception) {
            // the animation could not start: give the prize directly
            plugin.getLogger().log(Level.SEVERE,
                    "Animation failed for " + crate.id + ", giving the prize directly", exception);
            player.closeInventory();
            deliver(player, results.get(0), false);
        }
    }

    /**
     * A prize counts when its weight is positive and it either has no permission set or the player
     * does not hold that permission.
     */
    private static boolean hasPrizeFor(Crate crate, Player player) {
        for (Prize prize : crate.prizes.values()) {
            if (!(prize.weight > 0)) continue;
            if (prize.permission.isEmpty() || !player.hasPermission(prize.permission)) return true;
        }
        return false;
    }

    /** Rolls a single opening: increments spins, checks milestones, applies duplicate protection. */
    public OpenResult roll(Player player, Crate crate, PlayerData data, Random random) {
        // The spin counter is incremented before the milestone lookup, so the milestone matches
        // the new count. For example, a stored 49 becomes spin 50 and is checked against
        // milestoneAt(50).
        long spin = data.spins(crate.id) + 1;
        data.setSpins(crate.id, spin);
        data.setOpened(crate.id, data.opened(crate.id) + 1);

        Milestone milestone = crate.milestoneAt(spin);
        Reward landed = null;
        Prize landedPrize = null;
        // A FORCE milestone replaces the random roll. If the resolved reward is not a Prize,
        // landedPrize stays null and the one-time check below is skipped.
        if (milestone != null && milestone.mode == Milestone.Mode.FORCE
                && milestone.resolve(crate) != null) {
            landed = milestone.resolve(crate);
            if (landed instanceof Prize prize) landedPrize = prize;
        } else {
            landedPrize = crate.roll(random, player);
            if (landedPrize == null) {
                // nothing was rolled: fall back to the first weighted prize so something always lands
                landedPrize = crate.prizes.values().stream().filter(p -> p.weight > 0)
                        .findFirst().orElse(crate.prizes.values().iterator().next());
            }
            landed = landedPrize;
        }

        boolean duplicate = false;
        long duplicateCoins = 0;
        // A one-time prize is granted once per crate. A repeat is recorded as a duplicate and pays
        // the prize's duplicate coins instead of being marked owned again.
        if (landedPrize != null && landedPrize.oneTime) {
            if (data.owns(crate.id, landedPrize.id)) {
                duplicate = true;
                duplicateCoins = landedPrize.duplicateCoins;
                data.addCoins(crate.id, duplicateCoins);
            } else {
                data.setOwned(crate.id, landedPrize.id, true);
            }
        }

        // Per-open coins are paid only when the crate's shop is enabled, and they are paid on
        // every spin, duplicate or not.
        long coins = crate.shopEnabled ? crate.coinsPerOpen : 0;
        if (coins > 0) data.addCoins(crate.id, coins);

        // if a bonus milestone gave a one-time prize that was already owned, its duplicate coins
        long bonusDuplicateCoins = 0;
        boolean bonusDuplicate = false;
        // A BONUS milestone adds its reward on top of the normal prize. Its one-time check is done
        // here, at roll time, so ownership is settled before delivery.
        Reward bonus = milestone != null && milestone.mode == Milestone.Mode.BONUS
                ? milestone.resolve(crate) : null;
        if (bonus instanceof Prize bonusPrize && bonusPrize.oneTime) {
            if (data.owns(crate.id, bonusPrize.id)) {
                bonusDuplicate = true;
                bonusDuplicateCoins = bonusPrize.duplicateCoins;
                data.addCoins(crate.id, bonusDuplicateCoins);
            } else {
                data.setOwned(crate.id, bonusPrize.id, true);
            }
        }
        return new OpenResult(crate, spin, landed, landedPrize, milestone,
                duplicate, duplicateCoins, coins, bonusDuplicate, bonusDuplicateCoins);
    }

    /** Full delivery of a result: items, commands, messages, broadcasts, firework. */
    public void deliver(Player player, OpenResult result) {
        deliver(player, result, false);
    }

    private void deliver(Player player, OpenResult result, boolean mass) {
        // markDelivered() succeeds only once per result. This stops a result from paying twice
        // when, for example, an animation finishes and finishAll() also finishes it.
        if (!result.markDelivered()) return; // already delivered: no doubles
        Crate crate = result.crate;
        // Results with no landed Prize (a forced non-prize milestone reward) are logged and
        // reported under "milestone-" plus the milestone's spin count.
        String landedId = result.prize != null ? result.prize.id
                : "milestone-" + (result.milestone != null ? result.milestone.spins : 0);

        if (result.duplicate) {
            if (!mass) plugin.msg().send(player, "open.duplicate",
                    "reward", result.landed.name(), "coins", Text.number(result.duplicateCoins),
                    "currency", crate.currency(result.duplicateCoins), "crate", crate.displayName);
            Sounds.play(player, plugin.getConfig().getString("sounds.duplicate", ""));
        } else {
            // A FORCE milestone reward is passed as a bonus reward, so give() skips the prize
            // broadcast for it.
            give(player, crate, result.landed, mass, result.spin, result.forcedMilestone());
        }

        if (result.milestone != null) {
            Milestone milestone = result.milestone;
            // The reward is resolved again at delivery time. For FORCE milestones, only the
            // announcement below applies, since the reward itself was already given above.
            Reward reward = milestone.resolve(crate);
            if (milestone.mode == Milestone.Mode.BONUS && reward != null) {
                if (result.bonusDuplicate) {
                    plugin.msg().send(player, "open.duplicate", "reward", reward.name(),
                            "coins", Text.number(result.bonusDuplicateCoins),
                            "currency", crate.currency(result.bonusDuplicateCoins), "crate", crate.displayName);
                } else {
                    give(player, crate, reward, mass, result.spin, true);
                }
            }
            String rewardName = reward == null ? "?" : reward.name();
            plugin.msg().send(player, "milestone.reached", "spins", milestone.spins,
                    "reward", rewardName, "crate", crate.displayName);
            Sounds.play(player, plugin.getConfig().getString("sounds.milestone", ""));
            if (milestone.broadcast) {
                plugin.msg().broadcast(plugin.msg().raw("milestone.broadcast", "player", player.getName(),
                        "spins", milestone.spins, "reward", rewardName, "crate", crate.displayName), player);
            }
        }

        // In mass opens the per-open coin line is left out, and summary() does not list these
        // coins either.
        if (result.bonusCoins > 0 && !mass) {
            plugin.msg().send(player, "open.coins-per-open", "coins", Text.number(result.bonusCoins),
                    "currency", crate.currency(result.bonusCoins), "crate", crate.displayName);
        }

        plugin.logLine("PRIZE " + player.getName() + " " + crate.id + " " + landedId
                + " spin=" + result.spin + (result.duplicate ? " duplicate->" + result.duplicateCoins
                + "coins" : ""));
        // The event's coin figure adds duplicate coins and per-open coins. It does not include
        // bonus duplicate coins.
        Bukkit.getPluginManager().callEvent(new CratePrizeEvent(player, crate.id, landedId,
                result.milestone != null, result.duplicate, result.duplicateCoins + result.bonusCoins));
    }

    /**
     * Gives the items of a reward to a player (physical keys included) plus commands and receive
     * messages.
     */
    public void give(Player player, Crate crate, Reward reward, boolean mass, long spin,
                     boolean bonusReward) {
        // Data may be null here. In that case key items still go through the key manager, but
        // virtual keys, reward key grants and coins are not recorded.
        PlayerData data = plugin.data().get(player);
        boolean overflow = false;
        for (ItemStack item : reward.buildItems()) {
            KeyManager.KeyInfo key = plugin.keys().identify(item);
            Crate keyCrate = key == null ? null : plugin.crates().get(key.crate);
            if (keyCrate != null) {
                // key items go through the key manager
                int virtualKeys = plugin.keys().give(player, keyCrate, item.getAmount());
                if (virtualKeys > 0 && data != null) data.addKeys(keyCrate.id, virtualKeys);
                continue;
            }
            // addItem returns what did not fit. Each leftover stack is dropped at the player's
            // feet with the player set as its owner.
            for (ItemStack left : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left).setOwner(player.getUniqueId());
                overflow = true;
            }
        }
        if (overflow) plugin.msg().send(player, "open.inventory-full-dropped");

        String prizeId = reward instanceof Prize prize ? prize.id : "";
        for (String raw : reward.commands) runCommand(raw, player, crate, reward, spin);

        if (data != null) {
            for (Map.Entry<String, Integer> entry : reward.keys.entrySet()) {
                Crate keyCrate = plugin.crates().get(entry.getKey());
                // Reward key ids are normalised through the crate manager when the crate exists.
                // Otherwise the raw id is stored as given.
                data.addKeys(keyCrate != null ? keyCrate.id : entry.getKey(), entry.getValue());
            }
            // Reward coins go to the opening crate's balance, not to the balance of any key crate.
            if (reward.coins > 0) data.addCoins(crate.id, reward.coins);
        }

        String rewardName = reward.name();
        if (!mass) {
            // Rewards without their own receive lines fall back to the crate's prize messages.
            // %prefix% is replaced before the other placeholders.
            List<String> receive = reward.messages.isEmpty() ? crate.prizeMessages : reward.messages;
            for (String raw : receive) {
                Text.send(player, Text.replace(raw.replace("%prefix%", plugin.msg().prefix()),
                        "player", player.getName(), "reward", rewardName, "crate", crate.displayName,
                        "prize", prizeId, "spin", spin));
            }
        }

        // A null per-reward broadcast flag means the crate default applies. Bonus and forced
        // milestone rewards never broadcast here, because deliver() makes its own milestone
        // announcement.
        boolean broadcast = reward.broadcast != null ? reward.broadcast : crate.prizeBroadcastDefault;
        if (broadcast && !bonusReward) {
            List<String> lines = reward.broadcastMessages.isEmpty()
                    ? crate.prizeBroadcastMessages : reward.broadcastMessages;
            for (String raw : lines) {
                plugin.msg().broadcast(Text.replace(raw, "player", player.getName(),
                        "reward", rewardName, "crate", crate.displayName, "prize", prizeId), player);
            }
        }
        if (reward.firework && plugin.getConfig().getBoolean("opening.fireworks", true)) {
            firework(player.getLocation());
        }
    }

    private void runCommand(String raw, Player player, Crate crate, Reward reward, long spin) {
        // Named placeholders are filled first, then the combined text is passed through Text.papi.
        // Display names are stripped before being put into the command.
        String command = Text.papi(player, Text.replace(raw, "player", player.getName(),
                "uuid", player.getUniqueId(), "crate", crate.id, "crate_name", Text.strip(crate.displayName),
                "prize", reward instanceof Prize prize ? prize.id : "",
                "reward", reward == null ? "" : Text.strip(reward.name()), "spin", spin));
        if (command.startsWith("/")) command = command.substring(1);
        String finalCommand = command;
        // Commands run as the console on a global task. A failing command is logged and does not
        // interrupt the rest of the delivery.
        Tasks.onGlobal(() -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
            } catch (Throwable exception) {
                plugin.getLogger().warning("Reward command failed: " + finalCommand + " (" + exception.getMessage() + ")");
            }
        });
    }

    private void summary(Player player, Crate crate, List<OpenResult> results) {
        // Insertion order keeps rewards in first-seen order. Duplicates get a tag appended to
        // their name, so they are counted separately. For example, Gem, Gem and a duplicate Gem
        // give "Gem" ×2 and "Gem" plus the tag ×1.
        Map<String, Integer> counts = new LinkedHashMap<>();
        long coins = 0;
        for (OpenResult result : results) {
            String name = result.landed.name();
            if (result.duplicate) { coins += result.duplicateCoins; name += Text.color(plugin.msg().raw("open.mass-duplicate-tag")); }
            counts.merge(name, 1, Integer::sum);
        }
        plugin.msg().send(player, "open.mass-header", "amount", results.size(), "crate", crate.displayName);
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            plugin.msg().send(player, "open.mass-line", "reward", entry.getKey(), "count", entry.getValue());
        }
        // Only duplicate coins are totalled here. Per-open coins are not part of the summary.
        if (coins > 0) {
            plugin.msg().send(player, "open.mass-coins", "coins", Text.number(coins),
                    "currency", crate.currency(coins));
        }
        Sounds.play(player, plugin.getConfig().getString("sounds.mass-open", ""));
    }

    private void firework(Location location) {
        try {
            // Spawned one block above the player with two random RGB colours and power 0. It is
            // detonated by a task scheduled with a delay of 2, so it bursts in place instead of
            // flying.
            Firework firework = location.getWorld().spawn(location.clone().add(0, 1, 0), Firework.class);
            firework.getPersistentDataContainer().set(fireworkTag, PersistentDataType.BYTE, (byte) 1);
            FireworkMeta meta = firework.getFireworkMeta();
            ThreadLocalRandom random = ThreadLocalRandom.current();
            meta.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.fromRGB(random.nextInt(0xFFFFFF)), Color.fromRGB(random.nextInt(0xFFFFFF)))
                    .withFade(Color.WHITE).flicker(true).build());
            meta.setPower(0);
            firework.setFireworkMeta(meta);
            Tasks.entityLater(firework, firework::detonate, 2);
        } catch (Throwable ignored) {
        }
    }

    private void knockback(Player player, Location block) {
        // The direction runs from the block's horizontal centre to the player.
        Vector away = player.getLocation().toVector().subtract(block.clone().add(0.5, 0, 0.5).toVector());
        // Below 0.1 blocks apart the vector is too short to normalise, so a fixed direction is
        // used instead.
        if (away.lengthSquared() < 0.01) away = new Vector(0, 0, 1);
        double strength = plugin.getConfig().getDouble("crate-block.knockback-strength", 0.8);
        // The horizontal push is scaled by the configured strength (default 0.8). setY then sets
        // the vertical part to 0.35 whatever the height difference.
        player.setVelocity(away.normalize().multiply(strength).setY(0.35));
    }

    private static int freeSlots(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) if (Items.isEmpty(item)) count++;
        return count;
    }

    /** Shutdown: finishes every running opening so prizes are not lost. */
    public void finishAll() {
        // The loop iterates over a copy because a finishing session can remove itself from active
        // through ended(). Each failure is logged, and the remaining sessions still finish.
        for (AnimationSession session : new ArrayList<>(active.values())) {
            try { session.finish(); } catch (RuntimeException exception) {
                plugin.getLogger().warning("Could not finish an opening at shutdown: " + exception);
            }
        }
        active.clear();
    }

    /**
     * Drops the player's cooldown stamp, so their next open is not held back by an earlier one.
     */
    public void forget(UUID uuid) {
        lastOpen.remove(uuid);
    }

    /** Skips a running animation. */
    public void finish(Player player) {
        // Does nothing when the player has no registered session, for example after an instant,
        // mass or failed-start opening.
        AnimationSession session = active.get(player.getUniqueId());
        if (session != null) session.finish();
    }
}
