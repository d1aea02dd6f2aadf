// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A numbered set of slots. setItem stores a copy; getItem returns the stored stack itself, so
 * changing it changes the slot. Empty slots are null.
 */
public class StandinInventory implements Inventory {

    private final InventoryHolder holder;
    final ItemStack[] items;
    private final String title;
    private final String type;

    StandinInventory(InventoryHolder holder, int size, String title, String type) {
        if (size <= 0) throw new IllegalArgumentException("Inventory size must be positive: " + size);
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item.clone();
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    /** The slots addItem fills. */
    int storageSize() {
        return items.length;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(items, storageSize());
    }

    /** Fills matching stacks first, then empty slots; returns what did not fit, by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            if (empty(stack)) continue;
            int rest = stack.getAmount();
            int max = Math.max(1, stack.getMaxStackSize());
            for (int s = 0; s < storageSize() && rest > 0; s++) {
                ItemStack in = items[s];
                if (in != null && in.isSimilar(stack) && in.getAmount() < max) {
                    int move = Math.min(rest, max - in.getAmount());
                    in.setAmount(in.getAmount() + move);
                    rest -= move;
                }
            }
            for (int s = 0; s < storageSize() && rest > 0; s++) {
                if (items[s] == null) {
                    ItemStack put = stack.clone();
                    put.setAmount(Math.min(rest, max));
                    items[s] = put;
                    rest -= put.getAmount();
                }
            }
            if (rest > 0) {
                ItemStack l = stack.clone();
                l.setAmount(rest);
                left.put(i, l);
            }
        }
        return left;
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /** A player's inventory: 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. */
    public static final class Players extends StandinInventory implements PlayerInventory {
        private int held;

        Players(InventoryHolder owner) {
            super(owner, 41, "Inventory", "PLAYER");
        }

        @Override
        int storageSize() {
            return 36;
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack item = items[held];
            return item == null ? new ItemStack(Material.AIR) : item;
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            setItem(held, item);
        }

        @Override
        public int getHeldItemSlot() {
            return held;
        }

        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Held slot must be 0-8: " + slot);
            held = slot;
        }

        @Override
        public ItemStack getItem(EquipmentSlot slot) {
            // Every slot but OFF_HAND gives the held main-hand item here, while Bukkit maps the
            // armour slots to their own items (FEET 36, LEGS 37, CHEST 38, HEAD 39).
            ItemStack item = items[slot == EquipmentSlot.OFF_HAND ? 40 : held];
            return item == null ? new ItemStack(Material.AIR) : item;
        }
    }

    /** A crafting grid: slot 0 is the result, then the matrix. */
    public static final class Crafting extends StandinInventory implements CraftingInventory {
        Crafting(InventoryHolder holder, int size, String title, String type) {
            super(holder, size, title, type);
        }

        @Override
        public ItemStack[] getMatrix() {
            return Arrays.copyOfRange(items, 1, items.length);
        }

        public ItemStack getResult() {
            return items[0];
        }

        @Override
        public void setResult(ItemStack result) {
            setItem(0, result);
        }
    }

    /** An anvil: two inputs and the result in slot 2. */
    public static final class Anvil extends StandinInventory implements AnvilInventory {
        Anvil(InventoryHolder holder) {
            super(holder, 3, "Repair & Name", "ANVIL");
        }
    }

    /** An open window: the top inventory over the player's own. */
    public static final class View implements InventoryView {
        private final StandinInventory top;
        private final StandinPlayer player;

        View(StandinInventory top, StandinPlayer player) {
            this.top = top;
            this.player = player;
        }

        @Override
        public StandinInventory getTopInventory() {
            return top;
        }

        /** The inventory a raw slot belongs to (top first, then the player's 36), or null. */
        public Inventory getInventory(int rawSlot) {
            if (rawSlot < 0) return null;
            if (rawSlot < top.getSize()) return top;
            return rawSlot < top.getSize() + 36 ? player.getInventory() : null;
        }

        /** The slot index inside getInventory(rawSlot). */
        public int convertSlot(int rawSlot) {
            // Only subtracts the top size here; Bukkit's convertSlot also reorders the player
            // part, so its first 27 raw slots map to storage slots 9-35 and the last 9 to the
            // hotbar 0-8, while here raw slot top+0 gives hotbar slot 0.
            return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
        }
    }
}
