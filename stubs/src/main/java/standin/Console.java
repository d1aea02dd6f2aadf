// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The console verbs, one line each. Verb results are printed as "* ...", bad input as "! ...".
 * Verbs run on the main thread, except wait/stop and the off-thread parts of join and chat.
 */
final class Console {

    private static final String VERBS = "join quit perm as chat click drag close setblock look interact break place"
            + " sneak gamemode give hold pickup craft anvil frame explode piston inv view entities particles papi tab"
            + " wait stop, or a command to run as the console";

    private final StandinServer server;

    Console(StandinServer server) {
        this.server = server;
    }

    /** A bad console line; its message is printed. */
    private static final class Problem extends RuntimeException {
        Problem(String message) {
            super(message, null, false, false);
        }
    }

    void run(String raw) {
        String line = raw.replace("\r", "").stripLeading();
        if (line.isBlank() || line.startsWith("#")) return;
        String[] a = line.trim().split("\\s+");
        String verb = a[0].toLowerCase(Locale.ROOT);
        try {
            switch (verb) {
                case "wait" -> server.waitTicks(number(a, 1, "wait <ticks>"));
                case "stop" -> server.stop();
                case "join" -> join(a);
                case "chat" -> chat(a, line);
                default -> server.call(() -> {
                    onMain(verb, a, line);
                    return null;
                });
            }
        } catch (Problem p) {
            server.print("! " + p.getMessage());
        } catch (RuntimeException | Error e) {
            server.log(Level.SEVERE, null, "The console line '" + line.trim() + "' failed", e);
        }
    }

    private void onMain(String verb, String[] a, String line) {
        switch (verb) {
            case "quit" -> quit(player(a, 1, "quit <name>"));
            case "perm" -> {
                StandinPlayer p = player(a, 1, "perm <name> <node> <true|false>");
                arg(a, 3, "perm <name> <node> <true|false>");
                p.permissions.put(a[2].toLowerCase(Locale.ROOT), bool(a[3], "true", "false"));
                server.print("* " + p.getName() + " " + a[2] + " = " + p.permissions.get(a[2].toLowerCase(Locale.ROOT)));
            }
            case "as" -> {
                StandinPlayer p = player(a, 1, "as <name> <command>");
                String command = stripSlash(rest(line, 2, "as <name> <command>"));
                server.print("* " + p.getName() + " issued server command: /" + command);
                server.dispatchCommand(p, command);
            }
            case "click" -> click(a);
            case "drag" -> drag(a);
            case "close" -> {
                StandinPlayer p = player(a, 1, "close <name>");
                p.closeInventory();
                server.print("* " + p.getName() + " closed the window");
            }
            case "setblock" -> {
                String usage = "setblock <x> <y> <z> <material>";
                StandinBlock b = block(a, 1, usage);
                b.setType(material(arg(a, 4, usage)));
                server.print("* set " + b);
            }
            case "look" -> {
                String usage = "look <name> <x> <y> <z>";
                StandinPlayer p = player(a, 1, usage);
                StandinBlock b = block(a, 2, usage);
                p.lookAt(b);
                server.print("* " + p.getName() + " looks at " + b);
            }
            case "interact" -> interact(a);
            case "break" -> breakBlock(player(a, 1, "break <name>"));
            case "place" -> place(player(a, 1, "place <name>"));
            case "sneak" -> {
                StandinPlayer p = player(a, 1, "sneak <name> <on|off>");
                p.setSneaking(bool(arg(a, 2, "sneak <name> <on|off>"), "on", "off"));
                server.print("* " + p.getName() + (p.isSneaking() ? " sneaks" : " stands up"));
            }
            case "gamemode" -> {
                StandinPlayer p = player(a, 1, "gamemode <name> <mode>");
                try {
                    p.setGameMode(GameMode.valueOf(arg(a, 2, "gamemode <name> <mode>").toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException e) {
                    throw new Problem("unknown game mode " + a[2] + "; one of " + Arrays.toString(GameMode.values()));
                }
                server.print("* " + p.getName() + " is now in " + p.getGameMode());
            }
            case "give" -> give(a);
            case "hold" -> {
                StandinPlayer p = player(a, 1, "hold <name> <slot 0-8>");
                int slot = number(a, 2, "hold <name> <slot 0-8>");
                if (slot < 0 || slot > 8) throw new Problem("the held slot must be 0-8");
                p.getInventory().setHeldItemSlot(slot);
                server.print("* " + p.getName() + " holds slot " + slot + ": "
                        + StandinWorld.describe(p.getInventory().getItemInMainHand()));
            }
            case "pickup" -> pickup(player(a, 1, "pickup <name>"));
            case "craft" -> craft(player(a, 1, "craft <name>"));
            case "anvil" -> anvil(player(a, 1, "anvil <name>"));
            case "frame" -> frame(player(a, 1, "frame <name>"));
            case "explode" -> explode(block(a, 1, "explode <x> <y> <z>"));
            case "piston" -> {
                StandinBlock b = block(a, 1, "piston <x> <y> <z>");
                // Only the one given block is listed as pushed, where the server lists every block
                // the piston moves.
                BlockPistonExtendEvent event = new BlockPistonExtendEvent(new ArrayList<>(List.of(b)));
                server.pluginManager.callEvent(event);
                server.print("* piston pushing " + b + (event.isCancelled() ? ": cancelled" : ": allowed"));
            }
            case "inv" -> inv(player(a, 1, "inv <name>"));
            case "view" -> view(player(a, 1, "view <name>"));
            case "entities" -> {
                List<StandinEntity> list = new ArrayList<>();
                for (StandinEntity e : server.world.entities) if (e.isValid()) list.add(e);
                server.print("* entities: " + list.size());
                for (StandinEntity e : list) server.print("  " + e);
            }
            case "particles" -> {
                List<String> effects = server.world.takeEffects();
                server.print("* particles and sounds since the last call: " + (effects.isEmpty() ? "none" : effects.size()));
                for (String e : effects) server.print("  " + e);
            }
            case "papi" -> {
                StandinPlayer p = player(a, 1, "papi <name> <text>");
                server.print("* papi: " + PlaceholderAPI.setPlaceholders(p, rest(line, 2, "papi <name> <text>")));
            }
            case "tab" -> {
                String usage = "tab <name|console> <partial command>";
                CommandSender sender = arg(a, 1, usage).equalsIgnoreCase("console") ? server.console : player(a, 1, usage);
                List<String> found = server.tabComplete(sender, stripSlash(rest(line, 2, usage)));
                server.print("* tab: " + (found.isEmpty() ? "(no suggestions)" : String.join(", ", found)));
            }
            default -> {
                String command = stripSlash(line.trim());
                if (server.getPluginCommand(command.split(" ")[0]) == null) {
                    throw new Problem("unknown verb or command '" + a[0] + "'; verbs: " + VERBS);
                }
                server.dispatchCommand(server.console, command);
            }
        }
    }

    // ------------------------------------------------------------------ players

    private void join(String[] a) {
        String name = arg(a, 1, "join <name> [op]");
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new Problem("a name is 1-16 letters, digits or _");
        boolean op = a.length > 2 && a[2].equalsIgnoreCase("op");
        // A second join under an online name is refused here, where the server lets the new login
        // in and kicks the player already online.
        if (server.player(name) != null) throw new Problem(name + " is already online");
        UUID id = StandinServer.uuidOf(name);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, id);
        offMain("User Authenticator", () -> server.pluginManager.callEvent(pre));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            server.print("* " + name + " was refused: " + pre.getLoginResult());
            return;
        }
        server.call(() -> {
            StandinPlayer p = new StandinPlayer(server, name, op, server.isKnown(id));
            p.loadInventory();
            server.addOnline(p);
            server.print("* " + name + " joined the game" + (op ? " (op)" : ""));
            server.pluginManager.callEvent(new PlayerJoinEvent(p));
            return null;
        });
    }

    private void quit(StandinPlayer p) {
        p.closeInventory();
        server.pluginManager.callEvent(new PlayerQuitEvent(p));
        server.removeOnline(p);
        p.setOnline(false);
        p.saveInventory();
        server.print("* " + p.getName() + " left the game");
    }

    private void chat(String[] a, String line) {
        StandinPlayer p = player(a, 1, "chat <name> <text>");
        String text = rest(line, 2, "chat <name> <text>");
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, text);
        offMain("Async Chat Thread", () -> server.pluginManager.callEvent(event));
        // The text is printed as typed, so a listener's change to the message or format does not
        // show, unlike the server, which uses the event's format and message.
        server.print(event.isCancelled() ? "* chat from " + p.getName() + " was cancelled" : "<" + p.getName() + "> " + text);
    }

    /** Runs the work on a new thread and waits for it. */
    private void offMain(String name, Runnable work) {
        Thread t = new Thread(work, name);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ windows

    private void click(String[] a) {
        String usage = "click <name> <raw slot> [" + String.join("|", names(ClickType.values())) + "]";
        StandinPlayer p = player(a, 1, usage);
        int raw = number(a, 2, usage);
        ClickType type;
        try {
            type = a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        } catch (IllegalArgumentException e) {
            throw new Problem("usage: " + usage);
        }
        StandinInventory.View view = p.getOpenInventory();
        Inventory clicked = view.getInventory(raw);
        if (clicked == null) throw new Problem("raw slot " + raw + " is outside 0-" + (view.getTopInventory().getSize() + 35));
        int slot = view.convertSlot(raw);
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = p.getItemOnCursor();
        InventoryAction action = action(type, current, cursor);
        InventoryClickEvent event = new InventoryClickEvent(view, clicked, slot, p, type, action, cursor, current);
        server.pluginManager.callEvent(event);
        String what = "* " + p.getName() + " " + type + " click on " + (clicked == view.getTopInventory() ? "top" : "player")
                + " slot " + slot + " (" + StandinWorld.describe(current) + ", " + action + ")";
        if (event.isCancelled()) {
            server.print(what + ": cancelled");
            return;
        }
        apply(p, view, clicked, slot, action);
        server.print(what + ": done, cursor " + StandinWorld.describe(p.getItemOnCursor()));
    }

    private static InventoryAction action(ClickType type, ItemStack current, ItemStack cursor) {
        boolean cur = !StandinInventory.empty(current);
        boolean held = !StandinInventory.empty(cursor);
        return switch (type) {
            case LEFT, RIGHT -> {
                if (!cur && !held) yield InventoryAction.NOTHING;
                if (!held) yield type == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
                if (!cur || current.isSimilar(cursor)) yield type == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                yield InventoryAction.SWAP_WITH_CURSOR;
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> cur ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
            // A double click with a held stack is classed COLLECT_TO_CURSOR, but apply then leaves
            // slot and cursor as they were, where the server gathers matching stacks onto the
            // cursor.
            case DOUBLE_CLICK -> held ? InventoryAction.COLLECT_TO_CURSOR : InventoryAction.NOTHING;
            // No number key is read: apply swaps with the held hotbar slot, where the server swaps
            // with the slot of the key that was pressed.
            case NUMBER_KEY -> InventoryAction.HOTBAR_SWAP;
            case DROP -> cur ? InventoryAction.DROP_ONE_SLOT : InventoryAction.NOTHING;
            default -> InventoryAction.NOTHING;
        };
    }

    /** What an uncancelled click does, kept simple. */
    private void apply(StandinPlayer p, StandinInventory.View view, Inventory clicked, int slot, InventoryAction action) {
        ItemStack cur = clicked.getItem(slot);
        ItemStack cursor = p.getItemOnCursor();
        switch (action) {
            case PICKUP_ALL -> {
                p.setItemOnCursor(cur);
                clicked.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                ItemStack half = cur.clone();
                half.setAmount((cur.getAmount() + 1) / 2);
                cur.setAmount(cur.getAmount() - half.getAmount());
                if (cur.getAmount() <= 0) clicked.setItem(slot, null);
                p.setItemOnCursor(half);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int move = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                if (cur == null) {
                    ItemStack put = cursor.clone();
                    put.setAmount(move);
                    clicked.setItem(slot, put);
                } else {
                    move = Math.min(move, Math.max(0, cur.getMaxStackSize() - cur.getAmount()));
                    cur.setAmount(cur.getAmount() + move);
                }
                cursor.setAmount(cursor.getAmount() - move);
                p.setItemOnCursor(cursor);
            }
            case SWAP_WITH_CURSOR -> {
                clicked.setItem(slot, cursor);
                p.setItemOnCursor(cur);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = clicked == view.getTopInventory() ? p.getInventory() : view.getTopInventory();
                ItemStack left = other.addItem(cur).get(0);
                clicked.setItem(slot, left);
            }
            case HOTBAR_SWAP -> {
                int held = p.getInventory().getHeldItemSlot();
                ItemStack hot = p.getInventory().getItem(held);
                if (clicked == p.getInventory() && slot == held) return;
                p.getInventory().setItem(held, cur);
                clicked.setItem(slot, hot);
            }
            case DROP_ONE_SLOT -> {
                ItemStack one = cur.clone();
                one.setAmount(1);
                cur.setAmount(cur.getAmount() - 1);
                if (cur.getAmount() <= 0) clicked.setItem(slot, null);
                server.world.dropItemNaturally(p.getLocation(), one);
            }
            default -> {
            }
        }
    }

    private void drag(String[] a) {
        String usage = "drag <name> <raw slot> [raw slot...]";
        StandinPlayer p = player(a, 1, usage);
        arg(a, 2, usage);
        ItemStack cursor = p.getItemOnCursor();
        if (cursor == null) throw new Problem(p.getName() + " has nothing on the cursor; pick a stack up with click first");
        StandinInventory.View view = p.getOpenInventory();
        Set<Integer> raws = new LinkedHashSet<>();
        for (int i = 2; i < a.length; i++) {
            int raw = number(a, i, usage);
            if (view.getInventory(raw) == null) throw new Problem("raw slot " + raw + " is outside 0-"
                    + (view.getTopInventory().getSize() + 35));
            raws.add(raw);
        }
        InventoryDragEvent event = new InventoryDragEvent(view, raws, cursor.clone());
        server.pluginManager.callEvent(event);
        String what = "* " + p.getName() + " drags " + StandinWorld.describe(cursor) + " over " + raws;
        if (event.isCancelled()) {
            server.print(what + ": cancelled");
            return;
        }
        int each = Math.max(1, cursor.getAmount() / raws.size());
        for (int raw : raws) {
            if (cursor.getAmount() <= 0) break;
            Inventory inv = view.getInventory(raw);
            int slot = view.convertSlot(raw);
            ItemStack cur = inv.getItem(slot);
            int move = Math.min(each, cursor.getAmount());
            if (cur == null) {
                ItemStack put = cursor.clone();
                put.setAmount(move);
                inv.setItem(slot, put);
            } else if (cur.isSimilar(cursor)) {
                move = Math.min(move, Math.max(0, cur.getMaxStackSize() - cur.getAmount()));
                cur.setAmount(cur.getAmount() + move);
            } else {
                move = 0;
            }
            cursor.setAmount(cursor.getAmount() - move);
        }
        p.setItemOnCursor(cursor);
        server.print(what + ": done, cursor " + StandinWorld.describe(p.getItemOnCursor()));
    }

    // ------------------------------------------------------------------ blocks and items

    private void interact(String[] a) {
        String usage = "interact <name> <left|right> [offhand]";
        StandinPlayer p = player(a, 1, usage);
        boolean left = bool(arg(a, 2, usage), "left", "right");
        boolean offhand = a.length > 3 && a[3].equalsIgnoreCase("offhand");
        Block b = p.getTargetBlockExact(6);
        Action action = left ? (b != null ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR)
                : (b != null ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
        EquipmentSlot hand = offhand ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
        PlayerInteractEvent event = new PlayerInteractEvent(p, b, action, hand);
        server.pluginManager.callEvent(event);
        server.print("* " + p.getName() + " " + action + (b != null ? " on " + b : "") + " with " + hand
                + (event.isCancelled() ? ": cancelled" : ""));
    }

    private void breakBlock(StandinPlayer p) {
        StandinBlock b = p.getTargetBlockExact(6);
        if (b == null) throw new Problem(p.getName() + " is not looking at a block; use look first");
        String was = b.toString();
        BlockBreakEvent event = new BlockBreakEvent(b, p);
        server.pluginManager.callEvent(event);
        if (event.isCancelled()) {
            server.print("* " + p.getName() + " could not break " + was + ": cancelled");
            return;
        }
        // The block turns to air and drops nothing, where a survival break on the server drops the
        // block's items.
        b.setType(Material.AIR);
        server.print("* " + p.getName() + " broke " + was);
    }

    private void place(StandinPlayer p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (StandinInventory.empty(hand)) throw new Problem(p.getName() + " holds nothing");
        StandinBlock target = p.target();
        // The new block goes one above the looked-at block whatever face is aimed at, where the
        // server places it against the clicked face.
        Location at = target != null ? target.getLocation().add(0, 1, 0) : p.getLocation();
        StandinBlock b = server.world.getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        String what = StandinWorld.describe(hand);
        BlockPlaceEvent event = new BlockPlaceEvent(hand);
        server.pluginManager.callEvent(event);
        if (event.isCancelled()) {
            server.print("* " + p.getName() + " could not place " + what + ": cancelled");
            return;
        }
        b.setType(hand.getType());
        if (p.getGameMode() != GameMode.CREATIVE) takeOne(p);
        server.print("* " + p.getName() + " placed " + what + " at " + b.getX() + "," + b.getY() + "," + b.getZ());
    }

    private static void takeOne(StandinPlayer p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getAmount() <= 1) p.getInventory().setItemInMainHand(null);
        else hand.setAmount(hand.getAmount() - 1);
    }

    private ItemStack mainHand(StandinPlayer p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (StandinInventory.empty(hand)) throw new Problem(p.getName() + " holds nothing");
        return hand;
    }

    private void give(String[] a) {
        String usage = "give <name> <material> [amount]";
        StandinPlayer p = player(a, 1, usage);
        Material type = material(arg(a, 2, usage));
        int amount = a.length > 3 ? number(a, 3, usage) : 1;
        if (amount <= 0) throw new Problem("the amount must be positive");
        ItemStack stack = new ItemStack(type, amount);
        for (ItemStack left : p.getInventory().addItem(stack).values()) {
            server.world.dropItemNaturally(p.getLocation(), left);
        }
        server.print("* gave " + p.getName() + " " + StandinWorld.describe(stack));
    }

    private void pickup(StandinPlayer p) {
        ItemStack stack = mainHand(p);
        p.getInventory().setItemInMainHand(null);
        // The held stack is dropped and picked straight back up; on the server this event comes
        // from a player moving near an item already lying in the world.
        StandinEntity.Dropped item = (StandinEntity.Dropped) server.world.dropItemNaturally(p.getLocation(), stack);
        EntityPickupItemEvent event = new EntityPickupItemEvent(p, item);
        server.pluginManager.callEvent(event);
        if (event.isCancelled()) {
            server.print("* " + p.getName() + " could not pick up " + StandinWorld.describe(stack) + ": cancelled");
            return;
        }
        item.remove();
        for (ItemStack left : p.getInventory().addItem(item.getItemStack()).values()) {
            server.world.dropItemNaturally(p.getLocation(), left);
        }
        server.print("* " + p.getName() + " picked up " + StandinWorld.describe(stack));
    }

    private void craft(StandinPlayer p) {
        ItemStack hand = mainHand(p);
        StandinInventory.Crafting grid = new StandinInventory.Crafting(p, 10, "Crafting", "WORKBENCH");
        grid.setItem(1, hand);
        // The result is the held item with amount 1 whether or not any recipe matches, where the
        // server sets the result from its recipes.
        ItemStack result = hand.clone();
        result.setAmount(1);
        grid.setResult(result);
        server.pluginManager.callEvent(new PrepareItemCraftEvent(grid));
        server.print("* craft with " + StandinWorld.describe(hand) + ": "
                + (grid.getResult() == null ? "result blocked" : "result " + StandinWorld.describe(grid.getResult())));
    }

    private void anvil(StandinPlayer p) {
        ItemStack hand = mainHand(p);
        StandinInventory.Anvil anvil = new StandinInventory.Anvil(p);
        anvil.setItem(0, hand);
        // The offered result is an unchanged copy of the held item, where the server works out the
        // repaired or renamed item and its cost.
        ItemStack result = hand.clone();
        anvil.setItem(2, result);
        PrepareAnvilEvent event = new PrepareAnvilEvent(anvil);
        event.setResult(result);
        server.pluginManager.callEvent(event);
        anvil.setItem(2, event.getResult());
        server.print("* anvil with " + StandinWorld.describe(hand) + ": "
                + (event.getResult() == null ? "result blocked" : "result " + StandinWorld.describe(event.getResult())));
    }

    private void frame(StandinPlayer p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        StandinBlock target = p.target();
        Location at = target != null ? target.getLocation().add(0.5, 0.5, 0.5) : p.getLocation();
        // A new frame is spawned on each call, where on the server the player clicks a frame
        // already in the world.
        StandinEntity.Frame frame = (StandinEntity.Frame) server.world.spawn(at, ItemFrame.class);
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(p, frame, EquipmentSlot.HAND);
        server.pluginManager.callEvent(event);
        String what = StandinWorld.describe(hand);
        if (event.isCancelled()) {
            server.print("* " + p.getName() + " could not put " + what + " into ITEM_FRAME #" + frame.id + ": cancelled");
            return;
        }
        if (!StandinInventory.empty(hand)) {
            ItemStack one = hand.clone();
            one.setAmount(1);
            frame.setItem(one);
            if (p.getGameMode() != GameMode.CREATIVE) takeOne(p);
        }
        server.print("* " + p.getName() + " put " + what + " into ITEM_FRAME #" + frame.id);
    }

    /** Fires both explosion events with the non-air blocks around; a block goes when both keep it. */
    private void explode(StandinBlock centre) {
        List<Block> blocks = new ArrayList<>();
        // The blast covers a fixed 3 by 3 by 3 cube around the centre, where the server's blast
        // reach depends on the explosion's power.
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    StandinBlock b = server.world.getBlockAt(centre.getX() + x, centre.getY() + y, centre.getZ() + z);
                    if (!b.getType().isAir()) blocks.add(b);
                }
            }
        }
        // Both events fire for one explosion, and a block goes only if both keep it; the server
        // fires EntityExplodeEvent for an entity's blast or BlockExplodeEvent for a block's, not
        // both.
        EntityExplodeEvent byEntity = new EntityExplodeEvent(new ArrayList<>(blocks));
        server.pluginManager.callEvent(byEntity);
        BlockExplodeEvent byBlock = new BlockExplodeEvent(new ArrayList<>(blocks));
        server.pluginManager.callEvent(byBlock);
        List<String> destroyed = new ArrayList<>();
        List<String> spared = new ArrayList<>();
        for (Block b : blocks) {
            boolean goes = !byEntity.isCancelled() && byEntity.blockList().contains(b)
                    && !byBlock.isCancelled() && byBlock.blockList().contains(b);
            (goes ? destroyed : spared).add(b.toString());
            if (goes) ((StandinBlock) b).setType(Material.AIR);
        }
        server.print("* explosion at " + centre.getX() + "," + centre.getY() + "," + centre.getZ() + " destroyed "
                + destroyed.size() + " blocks" + (spared.isEmpty() ? "" : ", spared: " + String.join("; ", spared)));
    }

    // ------------------------------------------------------------------ listings

    private void inv(StandinPlayer p) {
        StandinInventory.Players inv = p.getInventory();
        server.print("* " + p.getName() + "'s inventory (held slot " + inv.getHeldItemSlot() + ", " + p.getGameMode() + "):");
        int shown = items(inv);
        if (p.getItemOnCursor() != null) item("cursor", p.getItemOnCursor());
        else if (shown == 0) server.print("  (empty)");
    }

    private void view(StandinPlayer p) {
        if (!p.hasOpenWindow()) {
            server.print("* " + p.getName() + " has no window open");
            return;
        }
        StandinInventory top = p.getOpenInventory().getTopInventory();
        server.print("* " + p.getName() + "'s window \"" + StandinServer.strip(top.getTitle()) + "\" ("
                + top.getType() + ", " + top.getSize() + " slots):");
        if (items(top) == 0) server.print("  (empty)");
    }

    private int items(StandinInventory inv) {
        int n = 0;
        for (int i = 0; i < inv.getSize(); i++) {
            if (!StandinInventory.empty(inv.getItem(i))) {
                item(String.valueOf(i), inv.getItem(i));
                n++;
            }
        }
        return n;
    }

    /** One slot: material, amount and name, then lore lines ("| ") and tags ("# "). */
    private void item(String slot, ItemStack item) {
        server.print("  " + slot + ": " + StandinWorld.describe(item));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        if (meta.hasLore()) for (String lore : meta.getLore()) server.print("      | " + lore);
        if (Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) server.print("      + glint");
        PersistentDataContainer tags = meta.getPersistentDataContainer();
        for (var key : tags.getKeys()) server.print("      # " + key + " = " + tag(tags, key));
    }

    private static Object tag(PersistentDataContainer tags, org.bukkit.NamespacedKey key) {
        for (PersistentDataType<?, ?> type : List.of(PersistentDataType.STRING, PersistentDataType.INTEGER,
                PersistentDataType.LONG, PersistentDataType.BYTE)) {
            if (tags.has(key, type)) return tags.get(key, type);
        }
        return "?";
    }

    // ------------------------------------------------------------------ arguments

    private static String arg(String[] a, int i, String usage) {
        if (a.length <= i) throw new Problem("usage: " + usage);
        return a[i];
    }

    private static int number(String[] a, int i, String usage) {
        try {
            return Integer.parseInt(arg(a, i, usage));
        } catch (NumberFormatException e) {
            throw new Problem("not a number: " + a[i] + "; usage: " + usage);
        }
    }

    private static boolean bool(String value, String yes, String no) {
        if (value.equalsIgnoreCase(yes)) return true;
        if (value.equalsIgnoreCase(no)) return false;
        throw new Problem("expected " + yes + " or " + no + ", got " + value);
    }

    /** The text after the first n words, spaces inside kept. */
    private static String rest(String line, int n, String usage) {
        String[] parts = line.split("\\s+", n + 1);
        if (parts.length <= n || parts[n].isEmpty()) throw new Problem("usage: " + usage);
        return parts[n];
    }

    private static String stripSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    private StandinPlayer player(String[] a, int i, String usage) {
        String name = arg(a, i, usage);
        StandinPlayer p = server.player(name);
        if (p == null) throw new Problem("no player named " + name + " is online");
        return p;
    }

    private StandinBlock block(String[] a, int from, String usage) {
        return server.world.getBlockAt(number(a, from, usage), number(a, from + 1, usage), number(a, from + 2, usage));
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new Problem("unknown material " + name);
        return m;
    }

    private static List<String> names(Enum<?>[] values) {
        List<String> out = new ArrayList<>();
        for (Enum<?> v : values) out.add(v.name());
        return out;
    }
}
