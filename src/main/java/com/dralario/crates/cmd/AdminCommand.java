/*
 * Implements the plugin's admin command. onCommand sends the first argument to one handler per
 * subcommand, and each handler checks its permission through perm, parses its arguments, then
 * acts. A handler either runs work for an online player on that player's entity task, edits stored
 * player data by UUID through plugin.data(), or rewrites crate config through setCrate. Player
 * names are turned into UUIDs by resolve, which runs its callback only when the player is found.
 * Handlers return true on every path, so Bukkit never prints the command's own usage text.
 * onTabComplete suggests values by argument position and filters them by case-insensitive prefix.
 */
package com.dralario.crates.cmd;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.CrateManager;
import com.dralario.crates.data.PlayerData;
import com.dralario.crates.editor.CrateEditor;
import com.dralario.crates.editor.EditorHome;
import com.dralario.crates.fx.Effects;
import com.dralario.crates.gui.Actions;
import com.dralario.crates.gui.CrateListMenu;
import com.dralario.crates.gui.Gui;
import com.dralario.crates.util.Tasks;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Admin commands: give / take / keys / open / schedule / particles / ... */
public final class AdminCommand implements TabExecutor {

    /**
     * The plugin's central object. Every handler reaches messages, crates, player data, keys,
     * particles and config through it.
     */
    private final GokilCrates plugin;
    public AdminCommand(GokilCrates plugin) { this.plugin = plugin; }

    /**
     * Used twice: as the first-argument suggestions in onTabComplete and as the node list walked
     * by hasAnyCommandPerm. A subcommand added to the onCommand switch but not listed here gets no
     * first-word completion and no per-node completion access.
     */
    private static final List<String> SUBS = Arrays.asList(
            "help", "give", "take", "keys", "open", "massopen", "preview",
            "milestones", "shop", "menu", "set", "remove", "coins", "spins", "owned", "editor", "list", "reload",
            "schedule", "particles");

    /** Per admin subcommand so a player can be granted e.g. only
        gokilcrates.command.reload. gokilcrates.admin always covers everything. */
    private boolean perm(CommandSender sender, String sub) {
        // sub can itself be dotted, such as "keys.others", which checks
        // gokilcrates.command.keys.others. On failure the no-permission message is already sent,
        // so callers only need to return true.
        if (sender.hasPermission("gokilcrates.admin")
                || sender.hasPermission("gokilcrates.command." + sub)) {
            return true;
        }
        plugin.msg().send(sender, "no-permission");
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument, or with help, a player without gokilcrates.admin gets the crate list
        // GUI instead of help text. This path calls no perm check, so any player allowed to run
        // the command reaches the menu. Console and admins get the help message, with the label as
        // typed.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            if (!sender.hasPermission("gokilcrates.admin") && sender instanceof Player player) {
                new CrateListMenu(plugin, player).open();
                return true;
            }
            plugin.msg().send(sender, "help", "label", label);
            return true;
        }
        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale.
        // give and take share one handler through a boolean. preview, milestones, shop and menu
        // share menus, which gets the lowercased word as its sub.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give", "take" -> { return keys(sender, args, args[0].equalsIgnoreCase("give")); }
            case "keys" -> { return showKeys(sender, args); }
            case "open" -> { return open(sender, args, false); }
            case "massopen" -> { return open(sender, args, true); }
            case "preview", "milestones", "shop", "menu" -> { return menus(sender, args, args[0].toLowerCase(Locale.ROOT)); }
            case "set" -> { return set(sender, args); }
            case "remove" -> { return remove(sender); }
            case "coins" -> { return coins(sender, args); }
            case "spins" -> { return spins(sender, args); }
            case "owned" -> { return owned(sender, args); }
            case "editor" -> { return editor(sender, args); }
            case "list" -> { return list(sender); }
            case "reload" -> {
                if (!perm(sender, "reload")) return true;
                plugin.reloadAll();
                plugin.msg().send(sender, "reloaded");
                return true;
            }
            case "schedule" -> { return schedule(sender, args); }
            case "particles" -> { return particles(sender, args); }
            // An unknown subcommand shows the help message rather than returning false, so
            // Bukkit's generic usage line never appears.
            default -> {
                plugin.msg().send(sender, "help", "label", label);
                return true;
            }
        }
    }

    // ------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------

    private Crate crate(CommandSender sender, String id) {
        // Returns null after telling the sender the id is unknown. Every caller just returns true
        // on null.
        Crate crate = plugin.crates().get(id);
        if (crate == null) {
            plugin.msg().send(sender, "unknown-crate", "crate", id);
        }
        return crate;
    }

    /**
     * Any failure yields def: non-numeric text, null, or a value outside int range. For example,
     * "abc" and "99999999999" both return def.
     */
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    /**
     * Same as parseInt but for long. A value past Long.MAX_VALUE also falls back to def.
     */
    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    /**
     * Compares against every argument, the subcommand and positional ones included, ignoring case.
     * A flag is therefore found at any position.
     */
    private static boolean flag(String[] args, String flag) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase(flag)) return true;
        }
        return false;
    }

    /** Resolve a player name to a UUID (online first, then offline cache). */
    private void resolve(CommandSender sender, String name, BiConsumer<UUID, String> consumer) {
        // An exact online match wins, and the consumer gets the player's own capitalisation of the
        // name.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            consumer.accept(online.getUniqueId(), online.getName());
            return;
        }
        @SuppressWarnings("deprecation")
        OfflinePlayer offline = null;
        // Looks up getOfflinePlayerIfCached on the server's runtime class by reflection. If the
        // method is missing or the call throws, the catch falls back to a case-insensitive linear
        // scan of getOfflinePlayers. If the method exists and returns null, offline stays null and
        // no scan runs.
        try {
            Object cached = Bukkit.getServer().getClass().getMethod("getOfflinePlayerIfCached", String.class)
                    .invoke(Bukkit.getServer(), name);
            offline = (OfflinePlayer) cached;
        } catch (Throwable t) {
            for (OfflinePlayer candidate : Bukkit.getOfflinePlayers()) {
                if (name.equalsIgnoreCase(candidate.getName())) {
                    offline = candidate;
                    break;
                }
            }
        }
        // Rejects a name that wasn't found or a record for someone who has never played and is not
        // online. The consumer is not called, so the caller's lambda simply never runs and the
        // sender gets only unknown-player.
        if (offline == null || (!offline.hasPlayedBefore() && !offline.isOnline())) {
            plugin.msg().send(sender, "unknown-player", "player", name);
            return;
        }
        // An offline record with no stored name falls back to the name the sender typed.
        consumer.accept(offline.getUniqueId(), offline.getName() == null ? name : offline.getName());
    }

    // ------------------------------------------------------------------
    // give / take
    // ------------------------------------------------------------------

    private boolean keys(CommandSender sender, String[] args, boolean give) {
        // permSub serves both as the permission node suffix and as the usage message key suffix.
        String permSub = give ? "give" : "take";
        if (!perm(sender, permSub)) return true;
        // Requires give|take, type, crate, amount and target: five arguments. A trailing -s is
        // optional and found by flag.
        if (args.length < 5) {
            plugin.msg().send(sender, "usage." + permSub);
            return true;
        }
        boolean physical;
        // The type is matched by its first letter. "p", "phys" and "physical" all mean physical,
        // and anything starting with "v" means virtual.
        String type = args[1].toLowerCase(Locale.ROOT);
        if (type.startsWith("p")) {
            physical = true;
        } else if (type.startsWith("v")) {
            physical = false;
        } else {
            plugin.msg().send(sender, "usage." + permSub);
            return true;
        }
        Crate crate = crate(sender, args[2]);
        if (crate == null) return true;
        // A non-numeric amount parses to -1, so text, zero and negatives all give invalid-number
        // with the raw input.
        int amount = parseInt(args[3], -1);
        if (amount <= 0) {
            plugin.msg().send(sender, "invalid-number", "input", args[3]);
            return true;
        }
        boolean silent = flag(args, "-s");
        String target = args[4];

        // Only give accepts "*" or "all"; a take with "all" goes to resolve as a player name. Each
        // online player is given keys silently, so no keys.received goes out. The sender still
        // gets a per-player keys.given line, unless they are console with console-feedback off,
        // and then the given-all summary.
        if (give && (target.equals("*") || target.equalsIgnoreCase("all"))) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                giveKeys(sender, online.getUniqueId(), online.getName(), crate, amount, physical, true);
            }
            plugin.msg().send(sender, "keys.given-all", "amount", amount, "crate", crate.displayName,
                    "type", typeName(physical));
            return true;
        }

        // When resolve cannot find the player it calls nothing, and the command still returns
        // true.
        resolve(sender, target, (uuid, name) -> {
            if (give) {
                giveKeys(sender, uuid, name, crate, amount, physical, silent);
            } else {
                takeKeys(sender, uuid, name, crate, amount, physical, silent);
            }
        });
        return true;
    }

    /**
     * Turns the boolean into the localised type label through the message file's raw text.
     */
    private String typeName(boolean physical) {
        return plugin.msg().raw(physical ? "keys.type-physical" : "keys.type-virtual");
    }

    private void giveKeys(CommandSender sender, UUID uuid, String name, Crate crate, int amount,
                          boolean physical, boolean silent) {
        Player online = Bukkit.getPlayer(uuid);
        // honor the crate's key type
        if (physical && !crate.accepts(Crate.KeyType.PHYSICAL)) physical = false;
        if (!physical && !crate.accepts(Crate.KeyType.VIRTUAL)) physical = true;

        // Physical keys go straight into the inventory only when the player is online and their
        // data is loaded. Whatever count keys().give returns is then credited as virtual keys on
        // that player's data.
        if (physical && online != null && plugin.data().isLoaded(uuid)) {
            // hand the items out from the player's own task
            Tasks.onEntity(online, () -> {
                int virtualKeys = plugin.keys().give(online, crate, amount);
                PlayerData data = plugin.data().get(online);
                if (virtualKeys > 0 && data != null) data.addKeys(crate.id, virtualKeys);
            });
        } else if (physical) {
            // physical keys that can't be handed out now -> pending
            plugin.data().modify(uuid, name, data -> data.addPending(crate.id, amount), null);
        } else {
            // Virtual keys are added to stored data by UUID, whether or not the player is online.
            // The follow-up argument is null, where takeKeys passes a message callback.
            plugin.data().modify(uuid, name, data -> data.addKeys(crate.id, amount), null);
        }
        // The log records the type after coercion, so it can differ from what the sender typed.
        plugin.logLine("GIVE " + name + " " + crate.id + " x" + amount + " "
                + (physical ? "physical" : "virtual") + " by " + sender.getName());

        if (!silent && online != null) {
            plugin.msg().send(online, "keys.received", "amount", amount, "crate", crate.displayName,
                    "type", typeName(physical));
        }
        // Console feedback can be turned off with settings.console-feedback, which defaults to on.
        // Player senders always get it. The offline-physical wording is used only when the player
        // is offline and the keys ended physical. An online player with unloaded data still gets
        // the plain keys.given wording.
        if (!(sender instanceof ConsoleCommandSender)
                || plugin.getConfig().getBoolean("settings.console-feedback", true)) {
            plugin.msg().send(sender, online == null && physical ? "keys.given-offline-physical" : "keys.given",
                    "amount", amount, "crate", crate.displayName, "player", name, "type", typeName(physical));
        }
    }

    private void takeKeys(CommandSender sender, UUID uuid, String name, Crate crate, int amount,
                          boolean physical, boolean silent) {
        Player online = Bukkit.getPlayer(uuid);
        // Physical keys can only be taken from an online player's inventory. Offline targets get
        // player-offline and nothing changes.
        if (physical) {
            if (online == null) {
                plugin.msg().send(sender, "player-offline", "player", name);
                return;
            }
            Tasks.onEntity(online, () -> {
                // Runs on the target's entity task. The messages report the count keys().take
                // returns, which can be less than the amount requested.
                int taken = plugin.keys().take(online, crate, amount);
                plugin.msg().send(sender, "keys.taken", "amount", taken, "crate", crate.displayName,
                        "player", name, "type", typeName(true));
                if (!silent) {
                    plugin.msg().send(online, "keys.lost", "amount", taken, "crate", crate.displayName,
                            "type", typeName(true));
                }
            });
        } else {
            // Subtracts by adding the negated amount. The confirmation runs in the callback given
            // to modify and looks the player up again by UUID rather than reusing the earlier
            // online lookup. The log line is written right after modify is called, not inside the
            // callback.
            plugin.data().modify(uuid, name, data -> data.addKeys(crate.id, -amount),
                    () -> {
                        plugin.msg().send(sender, "keys.taken", "amount", amount, "crate", crate.displayName,
                                "player", name, "type", typeName(false));
                        Player now = Bukkit.getPlayer(uuid);
                        if (!silent && now != null) {
                            plugin.msg().send(now, "keys.lost", "amount", amount, "crate", crate.displayName,
                                    "type", typeName(false));
                        }
                    });
            plugin.logLine("TAKE " + name + " " + crate.id + " x" + amount + " virtual by " + sender.getName());
        }
    }

    // ------------------------------------------------------------------
    // keys / open / menus
    // ------------------------------------------------------------------

    private boolean showKeys(CommandSender sender, String[] args) {
        // Shows another player's keys when a name is given that differs from the sender's own,
        // ignoring case, and that needs keys.others. Naming yourself takes the own-keys path.
        // Physical counts for an offline target are zero because Bukkit.getPlayer returns null.
        if (args.length >= 2 && !args[1].equalsIgnoreCase(sender.getName())) {
            if (!perm(sender, "keys.others")) return true;
            resolve(sender, args[1], (uuid, name) ->
                    plugin.data().read(uuid, name, data -> printKeys(sender, Bukkit.getPlayer(uuid), data, name)));
        } else {
            // Without a name, the sender must be a player. Console gets players-only.
            if (!(sender instanceof Player player)) {
                plugin.msg().send(sender, "players-only");
                return true;
            }
            // data may be null here; printKeys treats null data as zero keys, coins and spins.
            PlayerData data = plugin.data().get(player);
            printKeys(sender, player, data, player.getName());
        }
        return true;
    }

    /**
     * Virtual keys come from stored data and physical keys are counted in the online player's
     * inventory. A crate with zero of both is skipped unless settings.keys-list-show-empty is on.
     * Coins and spins don't count toward this, so a crate with coins but no keys is hidden.
     */
    private void printKeys(CommandSender sender, Player player, PlayerData data, String name) {
        plugin.msg().send(sender, "keys.list-header", "player", name);
        for (Crate crate : plugin.crates().all()) {
            long virtual = data == null ? 0L : data.keys(crate.id);
            int physical = player == null ? 0 : plugin.keys().count(player, crate);
            if (virtual == 0L && physical == 0
                    && !plugin.getConfig().getBoolean("settings.keys-list-show-empty", false)) {
                continue;
            }
            plugin.msg().send(sender, "keys.list-line",
                    "crate", crate.displayName,
                    "virtual", virtual,
                    "physical", physical,
                    "coins", data == null ? 0L : data.coins(crate.id),
                    "currency", crate.currencyPlural,
                    "spins", data == null ? 0L : data.spins(crate.id));
        }
    }

    /**
     * open needs a crate; massopen also needs an amount. The target sits at index 2 for open and 3
     * for massopen. An argument starting with "-" there is treated as a flag, so "open vote -f"
     * targets the sender.
     */
    private boolean open(CommandSender sender, String[] args, boolean mass) {
        if (!perm(sender, mass ? "massopen" : "open")) return true;
        if (args.length < (mass ? 3 : 2)) {
            plugin.msg().send(sender, mass ? "usage.massopen" : "usage.open");
            return true;
        }
        Crate crate = crate(sender, args[1]);
        if (crate == null) return true;
        // A non-numeric massopen amount defaults to 1, so "massopen vote abc" opens one crate.
        int amount = mass ? parseInt(args[2], 1) : 1;
        Player target;
        int targetArg = mass ? 3 : 2;
        if (args.length > targetArg && !args[targetArg].startsWith("-")) {
            target = Bukkit.getPlayerExact(args[targetArg]);
        } else {
            target = sender instanceof Player p ? p : null;
        }
        // Covers both an offline named target and console with no name. The message shows the
        // argument at the target position, or "?" when there is none.
        if (target == null) {
            plugin.msg().send(sender, "player-offline", "player",
                    args.length > targetArg ? args[targetArg] : "?");
            return true;
        }
        // -f only counts for gokilcrates.admin, not for a sender holding just the per-command
        // node. It is passed through as open()'s fourth argument.
        boolean ignore = flag(args, "-f") && sender.hasPermission("gokilcrates.admin");
        // Opening is scheduled on the target's entity task, not run on the command thread.
        Tasks.onEntity(target, () -> plugin.open().open(target, crate, amount, ignore, null));
        return true;
    }

    private boolean menus(CommandSender sender, String[] args, String sub) {
        // menu takes an optional player at index 1. An offline name gives a null target, which
        // differs from the sender. That sender therefore needs menu.others before they get
        // player-offline, as does console with no name.
        if (sub.equals("menu")) {
            Player target = args.length >= 2 ? Bukkit.getPlayerExact(args[1])
                    : (sender instanceof Player p ? p : null);
            if (target != sender && !perm(sender, "menu.others")) return true;
            if (target == null) {
                plugin.msg().send(sender, "player-offline", "player", args.length >= 2 ? args[1] : "?");
                return true;
            }
            Tasks.onEntity(target, () -> new CrateListMenu(plugin, target).open());
            return true;
        }
        // preview, shop and milestones need a crate id. The optional target player sits at index
        // 2, with the same others-permission rule as menu.
        if (args.length < 2) {
            plugin.msg().send(sender, "usage." + sub);
            return true;
        }
        Crate crate = crate(sender, args[1]);
        if (crate == null) return true;
        Player target = args.length >= 3 ? Bukkit.getPlayerExact(args[2])
                : (sender instanceof Player p ? p : null);
        if (target != sender && !perm(sender, sub + ".others")) return true;
        if (target == null) {
            plugin.msg().send(sender, "player-offline", "player", args.length >= 3 ? args[2] : "?");
            return true;
        }
        // The lowercased sub is mapped to an uppercase action name for Actions.run. Any sub that
        // is neither preview nor shop becomes MILESTONES.
        Tasks.onEntity(target, () -> Actions.run(plugin, target, crate,
                sub.equals("preview") ? "PREVIEW" : sub.equals("shop") ? "SHOP" : "MILESTONES", null));
        return true;
    }

    // ------------------------------------------------------------------
    // block binding
    // ------------------------------------------------------------------

    private boolean set(CommandSender sender, String[] args) {
        // Binds a crate to the block the player is looking at. Only players can do this.
        if (!perm(sender, "set")) return true;
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return true;
        }
        if (args.length < 2) {
            plugin.msg().send(sender, "usage.set");
            return true;
        }
        Crate crate = crate(sender, args[1]);
        if (crate == null) return true;
        // Only a block hit exactly within 6 blocks counts. Air or nothing gives set.no-block.
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType().isAir()) {
            plugin.msg().send(sender, "set.no-block");
            return true;
        }
        plugin.crates().setBlock(target, crate);
        plugin.msg().send(sender, "set.done", "crate", crate.displayName,
                "x", target.getX(), "y", target.getY(), "z", target.getZ());
        return true;
    }

    private boolean remove(CommandSender sender) {
        if (!perm(sender, "remove")) return true;
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return true;
        }
        Block target = player.getTargetBlockExact(6);
        // Both checks must pass: blockAt must find a binding, and removeBlock must report success.
        // cb is read before removal so the message can still name the crate.
        CrateManager.CrateBlock cb = target == null ? null : plugin.crates().blockAt(target);
        if (cb == null || !plugin.crates().removeBlock(target)) {
            plugin.msg().send(sender, "remove.not-a-crate");
            return true;
        }
        plugin.msg().send(sender, "remove.done", "crate", cb.crate);
        return true;
    }

    // ------------------------------------------------------------------
    // coins / spins / owned prizes
    // ------------------------------------------------------------------

    /** coins <give|take|set|check> <player> <crate> [amount] */
    private boolean coins(CommandSender sender, String[] args) {
        // Arguments are action, player, crate, amount, as in "coins give Steve vote 50". The crate
        // is checked before the player is resolved.
        if (!perm(sender, "coins")) return true;
        if (args.length < 4) {
            plugin.msg().send(sender, "usage.coins");
            return true;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        Crate crate = crate(sender, args[3]);
        if (crate == null) return true;
        // A missing or non-numeric amount is -1. Except for check, a negative amount or an action
        // other than give, take and set gets the usage line.
        long amount = args.length >= 5 ? parseLong(args[4], -1) : -1;
        // Traces: "coins check Steve vote" passes with amount -1. "coins give Steve vote" fails.
        // "coins set Steve vote 0" passes, since zero is allowed.
        if (!action.equals("check") && (amount < 0 || !List.of("give", "take", "set").contains(action))) {
            plugin.msg().send(sender, "usage.coins");
            return true;
        }
        // check only reads the balance and formats it with Text.number. No data is written.
        resolve(sender, args[2], (uuid, name) -> {
            if (action.equals("check")) {
                plugin.data().read(uuid, name, data ->
                        plugin.msg().send(sender, "coins.check", "player", name,
                                "coins", Text.number(data.coins(crate.id)), "currency", crate.currencyPlural));
                return;
            }
            // The follow-up callback reads the data again, so coins.updated shows the balance
            // after the change rather than the amount given.
            plugin.data().modify(uuid, name, data -> {
                switch (action) {
                    case "give" -> data.addCoins(crate.id, amount);
                    case "take" -> data.addCoins(crate.id, -amount);
                    // Only set reaches here: check returns earlier and other actions are rejected.
                    default -> data.setCoins(crate.id, amount);
                }
            }, () -> plugin.data().read(uuid, name, data ->
                    plugin.msg().send(sender, "coins.updated", "player", name,
                            "coins", Text.number(data.coins(crate.id)), "currency", crate.currencyPlural)));
            // The log is written when modify is called, not from its callback, and records the raw
            // action and amount.
            plugin.logLine("COINS " + action + " " + name + " " + crate.id + " " + amount + " by " + sender.getName());
        });
        return true;
    }

    /** spins <set|reset|check> <player> <crate> [amount] */
    private boolean spins(CommandSender sender, String[] args) {
        // Arguments are action, player, crate, amount. The crate is checked before the player is
        // resolved.
        if (!perm(sender, "spins")) return true;
        if (args.length < 4) {
            plugin.msg().send(sender, "usage.spins");
            return true;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        Crate crate = crate(sender, args[3]);
        if (crate == null) return true;
        // reset forces 0. A missing or non-numeric amount becomes -1, which is rejected inside the
        // callback, after the player has been resolved, as is an unknown action.
        long amount = action.equals("reset") ? 0 : (args.length >= 5 ? parseLong(args[4], -1) : -1);
        resolve(sender, args[2], (uuid, name) -> {
            if (action.equals("check")) {
                plugin.data().read(uuid, name, data ->
                        plugin.msg().send(sender, "spins.check", "player", name,
                                "spins", data.spins(crate.id), "crate", crate.displayName));
                return;
            }
            if (amount < 0 || !List.of("set", "reset").contains(action)) {
                plugin.msg().send(sender, "usage.spins");
                return;
            }
            // set and reset both go through setSpins. The updated message reports the amount
            // written, without reading the data again.
            plugin.data().modify(uuid, name, data -> data.setSpins(crate.id, amount),
                    () -> plugin.msg().send(sender, "spins.updated", "player", name,
                            "spins", amount, "crate", crate.displayName));
        });
        return true;
    }

    /** owned reset <player> <crate> / clears owned prizes and purchases */
    private boolean owned(CommandSender sender, String[] args) {
        // Only the reset action exists. Anything else, or fewer than four arguments, gets the
        // usage line.
        if (!perm(sender, "owned")) return true;
        if (args.length < 4 || !args[1].equalsIgnoreCase("reset")) {
            plugin.msg().send(sender, "usage.owned");
            return true;
        }
        Crate crate = crate(sender, args[3]);
        if (crate == null) return true;
        // Owned prizes and purchases for the crate are cleared in one modify, with one
        // confirmation callback.
        resolve(sender, args[2], (uuid, name) -> plugin.data().modify(uuid, name, data -> {
            data.clearOwned(crate.id);
            data.clearPurchases(crate.id);
        }, () -> plugin.msg().send(sender, "owned.reset", "player", name, "crate", crate.displayName)));
        return true;
    }

    // ------------------------------------------------------------------
    // editor / list
    // ------------------------------------------------------------------

    private boolean editor(CommandSender sender, String[] args) {
        // The editor is a GUI, so only players can open it.
        if (!perm(sender, "editor")) return true;
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return true;
        }
        // With a crate id, opens that crate's editor; an unknown id only produces unknown-crate.
        // Without an id, opens the editor home.
        if (args.length >= 2) {
            Crate crate = crate(sender, args[1]);
            if (crate != null) new CrateEditor(plugin, player, crate.id).open();
        } else {
            new EditorHome(plugin, player).open();
        }
        return true;
    }

    /**
     * Prints a header with the crate count, one line per crate, then one line per bound crate
     * block.
     */
    private boolean list(CommandSender sender) {
        if (!perm(sender, "list")) return true;
        plugin.msg().send(sender, "list.header", "count", plugin.crates().all().size());
        for (Crate crate : plugin.crates().all()) {
            plugin.msg().send(sender, "list.crate",
                    "crate", crate.displayName,
                    "id", crate.id,
                    "prizes", crate.prizes.size(),
                    "animation", crate.animation,
                    "milestones", crate.milestones.size(),
                    "shop", crate.shopItems.size());
        }
        for (CrateManager.CrateBlock b : plugin.crates().blocks()) {
            plugin.msg().send(sender, "list.block", "crate", b.crate,
                    "world", b.world, "x", b.x, "y", b.y, "z", b.z);
        }
        return true;
    }

    /** Write one setting into a copy of the crate config and save it as a new crate. */
    private boolean setCrate(CommandSender sender, Crate crate, String path, Object value) {
        // Copies the crate's config by saving it to a string and loading that into a new
        // YamlConfiguration, so the existing Crate's cfg is not touched. It then builds a new
        // Crate with the same id and file plus the manager's default mode and saves it. Any
        // exception while copying, building or saving sends the error message and returns false.
        try {
            YamlConfiguration cfg = new YamlConfiguration();
            cfg.loadFromString(crate.cfg.saveToString());
            cfg.set(path, value);
            plugin.crates().save(new Crate(crate.id, crate.file, cfg, plugin.crates().defaultMode()));
            return true;
        } catch (Exception e) {
            plugin.msg().send(sender, "error", "error", e.getMessage());
            return false;
        }
    }

    /**
     * The start index is clamped to the array length, so a start past the end gives an empty
     * string. For example, from 3 over [schedule, vote, start, x, 12:00] gives "x 12:00".
     */
    private static String join(String[] args, int from) {
        return String.join(" ", Arrays.copyOfRange(args, Math.min(from, args.length), args.length));
    }

    // ------------------------------------------------------------------
    // schedule — timed availability
    // ------------------------------------------------------------------

    /** schedule <crate> [on|off|clear | start <date> | end <date> |
     *  hours <a-b> | days <DAYS> | yearly <true|false> | timezone <zone>] */
    private boolean schedule(CommandSender sender, String[] args) {
        // With only a crate id, this just displays the schedule. Any action saves first, then
        // displays.
        if (!perm(sender, "schedule")) return true;
        if (args.length < 2) {
            plugin.msg().send(sender, "usage.schedule");
            return true;
        }
        Crate crate = crate(sender, args[1]);
        if (crate == null) return true;

        if (args.length >= 3) {
            String action = args[2].toLowerCase(Locale.ROOT);
            // value is every argument after the action, joined with spaces. This lets start and
            // end take a date followed by a time.
            String value = join(args, 3).trim();
            boolean ok;
            switch (action) {
                case "on", "off" ->
                    ok = setCrate(sender, crate, "schedule.enabled", action.equals("on"));
                case "start" -> ok = setCrate(sender, crate, "schedule.start", value);
                case "end" -> ok = setCrate(sender, crate, "schedule.end", value);
                case "timezone" -> ok = setCrate(sender, crate, "schedule.timezone", value);
                // Only "true" or "on", ignoring case, enable yearly repeat. Any other value,
                // including an empty one, stores false.
                case "yearly" ->
                    ok = setCrate(sender, crate, "schedule.repeat-yearly",
                            value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on"));
                // Splits on commas and whitespace, so "MONDAY, FRIDAY" becomes [MONDAY, FRIDAY].
                // An empty value or "clear" stores an empty list. Entries are stored as typed,
                // without checking them here.
                case "hours", "days" -> {
                    List<String> list = new ArrayList<>();
                    if (!value.isEmpty() && !value.equalsIgnoreCase("clear")) {
                        for (String part : value.split("[,\\s]+")) {
                            if (!part.isEmpty()) list.add(part);
                        }
                    }
                    ok = setCrate(sender, crate, "schedule." + action, list);
                }
                // Setting a path to null removes it in Bukkit configuration, so this deletes the
                // whole schedule section.
                case "clear" ->
                    ok = setCrate(sender, crate, "schedule", null);
                // An unknown action returns before the display, so no schedule is shown.
                default -> {
                    plugin.msg().send(sender, "usage.schedule");
                    return true;
                }
            }
            // setCrate has already reported the error, so a failure ends here without a success
            // message or display.
            if (!ok) return true;
            plugin.msg().send(sender, "schedule.saved", "crate", crate.displayName);
            // Fetches the crate again by id so the display below uses the saved settings, not the
            // object taken before the change.
            crate = plugin.crates().get(crate.id);
        }

        // show the current schedule
        Map<String, Object> view = new HashMap<>();
        Gui.schedule(plugin, crate, view);
        // The message entry is a list of lines. Each line goes through Text.color and is sent on
        // its own.
        for (String line : plugin.msg().list("schedule.info", "crate", crate.displayName,
                "enabled", crate.schedule.enabled,
                "status", view.get("status"),
                "line", view.get("schedule_line"),
                "start", view.get("season_start"),
                "end", view.get("season_end"),
                "hours", view.get("open_hours"),
                "days", view.get("open_days"),
                "yearly", crate.schedule.yearly,
                "timezone", crate.schedule.zone.getId())) {
            sender.sendMessage(Text.color(line));
        }
        return true;
    }

    // ------------------------------------------------------------------
    // particles
    // ------------------------------------------------------------------

    /** particles <crate> [on|off|effect <name>|burst <name>|closed <name>|color <color>|color2 <color>|preview [name]]
     *  particles list */
    private boolean particles(CommandSender sender, String[] args) {
        // Arguments are a crate id, or the word list, then an optional action and value.
        if (!perm(sender, "particles")) return true;
        if (args.length < 2) {
            plugin.msg().send(sender, "usage.particles");
            return true;
        }
        // list is checked before any crate lookup, so that word always prints the ambient and
        // burst effect tables.
        if (args[1].equalsIgnoreCase("list")) {
            plugin.msg().send(sender, "particles.list-header");
            for (Effects.Info info : Effects.INFO.values()) {
                plugin.msg().send(sender, "particles.list-line", "name", info.name, "description", info.description);
            }
            plugin.msg().send(sender, "particles.burst-header");
            for (Effects.Info info : Effects.BURST_INFO.values()) {
                plugin.msg().send(sender, "particles.list-line", "name", info.name, "description", info.description);
            }
            return true;
        }
        Crate crate = crate(sender, args[1]);
        if (crate == null) return true;

        // With no action, shows the current settings. An empty closed effect is shown as "-".
        if (args.length < 3) {
            plugin.msg().send(sender, "particles.info",
                    "crate", crate.displayName,
                    "enabled", crate.particles.enabled,
                    "effect", crate.particles.effect,
                    "burst", crate.particles.openBurst,
                    "closed", crate.particles.closedEffect.isEmpty() ? "-" : crate.particles.closedEffect);
            return true;
        }

        String action = args[2].toLowerCase(Locale.ROOT);
        // The value is uppercased to match effect keys. color and color2 use the raw argument
        // instead, so their case is kept.
        String value = args.length >= 4 ? args[3].toUpperCase(Locale.ROOT) : "";
        switch (action) {
            case "on", "off" -> {
                if (setCrate(sender, crate, "particles.enabled", action.equals("on"))) {
                    plugin.msg().send(sender, "particles.saved", "crate", crate.displayName);
                }
            }
            case "effect" -> {
                if (!Effects.AMBIENT.containsKey(value)) {
                    plugin.msg().send(sender, "particles.unknown", "name", value);
                    return true;
                }
                // Choosing an effect also turns particles on. The second setCrate starts from the
                // crate looked up again by id rather than the original object, whose config lacks
                // the new effect.
                if (setCrate(sender, crate, "particles.effect", value)
                        && setCrate(sender, plugin.crates().get(crate.id), "particles.enabled", true)) {
                    plugin.msg().send(sender, "particles.saved", "crate", crate.displayName);
                }
            }
            case "burst" -> {
                if (!Effects.BURSTS.containsKey(value)) {
                    plugin.msg().send(sender, "particles.unknown", "name", value);
                    return true;
                }
                if (setCrate(sender, crate, "particles.open-burst", value)) {
                    plugin.msg().send(sender, "particles.saved", "crate", crate.displayName);
                }
            }
            case "closed" -> {
                // A missing value is allowed and stores an empty closed effect, which the info
                // view shows as "-". Any other value must be an ambient effect.
                if (!value.isEmpty() && !Effects.AMBIENT.containsKey(value)) {
                    plugin.msg().send(sender, "particles.unknown", "name", value);
                    return true;
                }
                if (setCrate(sender, crate, "particles.closed-effect", value)) {
                    plugin.msg().send(sender, "particles.saved", "crate", crate.displayName);
                }
            }
            case "color", "color2" -> {
                // Colours are not checked here. A missing value stores an empty string.
                if (setCrate(sender, crate, "particles." + action, args.length >= 4 ? args[3] : "")) {
                    plugin.msg().send(sender, "particles.saved", "crate", crate.displayName);
                }
            }
            case "preview" -> {
                if (!(sender instanceof Player player)) {
                    plugin.msg().send(sender, "players-only");
                    return true;
                }
                // Without a name, the crate's own ambient effect is previewed. The name may be
                // either an ambient or a burst effect.
                String name = value.isEmpty() ? crate.particles.effect : value;
                if (!Effects.AMBIENT.containsKey(name) && !Effects.BURSTS.containsKey(name)) {
                    plugin.msg().send(sender, "particles.unknown", "name", name);
                    return true;
                }
                // The preview point is 2.5 blocks ahead of the player, using the look direction
                // with its vertical part zeroed and then normalised.
                org.bukkit.Location loc = player.getLocation().add(
                        player.getLocation().getDirection().setY(0).normalize().multiply(2.5));
                plugin.particles().preview(crate, loc, name, 6);
                plugin.msg().send(sender, "particles.preview", "name", name);
            }
            default -> plugin.msg().send(sender, "usage.particles");
        }
        return true;
    }

    // ------------------------------------------------------------------
    // tab completion
    // ------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completions go to admins and to anyone holding any top-level gokilcrates.command node.
        // That node need not match the subcommand being completed.
        if (!sender.hasPermission("gokilcrates.admin") && !hasAnyCommandPerm(sender)) {
            return Collections.emptyList();
        }
        // The first word completes from SUBS.
        if (args.length == 1) return filter(SUBS, args[0]);
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Crate ids are fetched fresh on every completion request.
        List<String> crateIds = plugin.crates().ids();
        switch (sub) {
            case "give", "take" -> {
                // Positions follow the give/take syntax: type, crate, amount, target. The amounts
                // offered are only examples.
                if (args.length == 2) return filter(Arrays.asList("physical", "virtual"), args[1]);
                if (args.length == 3) return filter(crateIds, args[2]);
                if (args.length == 4) return filter(Arrays.asList("1", "5", "10"), args[3]);
                if (args.length == 5) {
                    List<String> names = players();
                    // players() returns a mutable list, so "all" can be appended. It is offered
                    // only for give because only give handles it.
                    if (sub.equals("give")) names.add("all");
                    return filter(names, args[4]);
                }
                // Every position after the target offers only -s.
                return filter(Collections.singletonList("-s"), args[args.length - 1]);
            }
            case "open", "preview", "milestones", "shop", "set", "editor" -> {
                if (args.length == 2) return filter(crateIds, args[1]);
                // A target player is offered at the third position, except for set and editor,
                // which take no player.
                if (args.length == 3 && !sub.equals("set") && !sub.equals("editor")) return filter(players(), args[2]);
                return Collections.emptyList();
            }
            case "massopen" -> {
                if (args.length == 2) return filter(crateIds, args[1]);
                // massopen has an amount at position three, so its player comes one position later
                // than for open.
                if (args.length == 3) return filter(Arrays.asList("5", "10"), args[2]);
                if (args.length == 4) return filter(players(), args[3]);
                return Collections.emptyList();
            }
            case "coins" -> {
                if (args.length == 2) return filter(Arrays.asList("give", "take", "set", "check"), args[1]);
                if (args.length == 3) return filter(players(), args[2]);
                if (args.length == 4) return filter(crateIds, args[3]);
                return Collections.emptyList();
            }
            case "spins" -> {
                if (args.length == 2) return filter(Arrays.asList("set", "reset", "check"), args[1]);
                if (args.length == 3) return filter(players(), args[2]);
                if (args.length == 4) return filter(crateIds, args[3]);
                return Collections.emptyList();
            }
            case "owned" -> {
                if (args.length == 2) return filter(Collections.singletonList("reset"), args[1]);
                if (args.length == 3) return filter(players(), args[2]);
                if (args.length == 4) return filter(crateIds, args[3]);
                return Collections.emptyList();
            }
            case "keys", "menu" -> {
                return args.length == 2 ? filter(players(), args[1]) : Collections.emptyList();
            }
            case "schedule" -> {
                if (args.length == 2) return filter(crateIds, args[1]);
                // Position four offers example values for days, hours and yearly, and example
                // dates for start and end. Position five offers a time for start and end, matching
                // how schedule joins the remaining words.
                if (args.length == 3) return filter(Arrays.asList("on", "off", "start", "end",
                        "hours", "days", "yearly", "timezone", "clear"), args[2]);
                if (args.length == 4 && args[2].equalsIgnoreCase("days")) {
                    return filter(Arrays.asList("MONDAY,TUESDAY", "SATURDAY,SUNDAY", "clear"), args[3]);
                }
                if (args.length == 4 && args[2].equalsIgnoreCase("hours")) {
                    return filter(Arrays.asList("12:00-14:00", "19:00-23:00", "clear"), args[3]);
                }
                if (args.length == 4 && (args[2].equalsIgnoreCase("start") || args[2].equalsIgnoreCase("end"))) {
                    return filter(Arrays.asList("2026-12-01", "2027-01-01"), args[3]);
                }
                if (args.length == 5 && (args[2].equalsIgnoreCase("start") || args[2].equalsIgnoreCase("end"))) {
                    return filter(Arrays.asList("00:00", "12:00"), args[4]);
                }
                if (args.length == 4 && args[2].equalsIgnoreCase("yearly")) {
                    return filter(Arrays.asList("true", "false"), args[3]);
                }
                return Collections.emptyList();
            }
            case "particles" -> {
                if (args.length == 2) {
                    // Copies the crate ids before adding "list", so the list returned by
                    // plugin.crates().ids() is not modified.
                    List<String> c = new ArrayList<>(crateIds);
                    c.add("list");
                    return filter(c, args[1]);
                }
                if (args.length == 3) {
                    return filter(Arrays.asList("on", "off", "effect", "burst", "closed", "color", "color2", "preview"), args[2]);
                }
                // effect and closed both take ambient effect names, burst takes burst names, and
                // preview takes either.
                if (args.length == 4 && (args[2].equalsIgnoreCase("effect") || args[2].equalsIgnoreCase("closed"))) {
                    return filter(new ArrayList<>(Effects.AMBIENT.keySet()), args[3]);
                }
                if (args.length == 4 && args[2].equalsIgnoreCase("burst")) {
                    return filter(new ArrayList<>(Effects.BURSTS.keySet()), args[3]);
                }
                if (args.length == 4 && args[2].equalsIgnoreCase("preview")) {
                    List<String> all = new ArrayList<>(Effects.AMBIENT.keySet());
                    all.addAll(Effects.BURSTS.keySet());
                    return filter(all, args[3]);
                }
                return Collections.emptyList();
            }
            default -> { return Collections.emptyList(); }
        }
    }

    /**
     * Checks only the top-level node of each entry in SUBS. A sender holding only a dotted node
     * such as keys.others gets no completions from this check.
     */
    private boolean hasAnyCommandPerm(CommandSender sender) {
        for (String sub : SUBS) {
            if (sender.hasPermission("gokilcrates.command." + sub)) return true;
        }
        return false;
    }

    /**
     * Collects into an ArrayList because callers may append to the result.
     */
    private static List<String> players() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Matching is a case-insensitive prefix test and results keep their original case. An empty
     * prefix returns every option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(option);
        }
        return out;
    }
}
