/*
 * Animates one crate opening whose outcome is already fixed in the OpenResult, drawing a reel, a
 * ring or a single changing centre slot. start builds the layout, opens the menu and schedules
 * tick once per tick on the viewer. tick advances step with a delay that grows with progress, and
 * redraws through draw. When step reaches steps, tick hands the result to the service, then counts
 * down endDelayTicks before closing the inventory. Closing early or going offline ends the session
 * through finish, unless the REOPEN behaviour applies.
 */
package com.dralario.crates.open;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Prize;
import com.dralario.crates.gui.Menu;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Sounds;
import com.dralario.crates.util.Tasks;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Server-driven reveal: the prize is picked before the GUI opens and this session only
 * animates toward that fixed result. The visual mode can be a CS-style reel, a roulette or a
 * wheel; movement starts fast and gradually slows, with glass shuffling while spinning.
 */
public final class AnimationSession extends Menu {

    /**
     * Slots of a six-row inventory tracing a rectangular loop: right along row one, down column
     * seven, left along row four, then up column one. The marker slot 22 and the readout slot 31
     * sit inside the loop.
     */
    private static final int[] WHEEL_RING = {10, 11, 12, 13, 14, 15, 16, 25, 34, 43, 42, 41, 40, 39, 38, 37, 28, 19};

    private final Crate crate;
    private final OpenService service;
    private final OpenResult result;
    private final List<ItemStack> pool = new ArrayList<>();
    private final int steps;
    private final double maxDelay;
    private final boolean randomGlass;

    /**
     * step counts advances, capped at steps. wait holds ticks to skip before the next advance or,
     * after landing, before closing.
     */
    private int step, wait;
    /**
     * closedByUs stops closed() from treating the session's own closeInventory call as the player
     * closing it.
     */
    private boolean landed, closedByUs;
    private Tasks.Handle task;

    private ItemStack[] glassItems;
    private ItemStack markerItem;
    /**
     * After the first full paint, later frames repaint glass only when randomGlass is set.
     */
    private boolean painted;
    /**
     * Ring index glowing in the previous frame, restored to its plain item on the next frame.
     */
    private int lastWheelSlot = -1;

    private final List<ItemStack> reel = new ArrayList<>();
    private final ItemStack[] ring = new ItemStack[WHEEL_RING.length];
    /**
     * wheelStart is chosen so that after steps advances the current index equals wheelTarget.
     */
    private int wheelTarget, wheelStart;

    AnimationSession(GokilCrates plugin, OpenService service, Player player, OpenResult result) {
        super(plugin, player);
        this.service = service;
        this.crate = result.crate;
        this.result = result;
        this.steps = crate.animationSteps;
        ConfigurationSection animationSection = crate.cfg.getConfigurationSection("animation");
        this.maxDelay = animationSection == null ? 6.0 : animationSection.getDouble("max-delay-ticks", 6.0);
        this.randomGlass = animationSection == null || animationSection.getBoolean("random-glass", true);
        // Only prizes with positive weight can flash by. The winning item is added as a fallback
        // so random() never picks from an empty list.
        for (Prize prize : crate.prizes.values()) if (prize.weight > 0) pool.add(prize.display.build());
        if (pool.isEmpty()) pool.add(result.displayItem());
    }

    public Crate crate() {
        return crate;
    }

    void start() {
        Crate.Animation animationType = crate.animation;
        create(animationType == Crate.Animation.WHEEL ? 6 : 3,
                Text.replace(crate.animationTitle, "crate", crate.displayName));
        ItemStack win = result.displayItem();
        if (animationType == Crate.Animation.CSGO) {
            // The reel has steps + 9 items and the visible window is reel[step..step+8], with
            // index step + 4 in the centre slot. For example, with steps = 30 the reel has 39
            // items, the win sits at index 34, and the final window is 30 to 38.
            for (int i = 0; i < steps + 9; i++) reel.add(random());
            reel.set(steps + 4, win);
        } else if (animationType == Crate.Animation.WHEEL) {
            for (int i = 0; i < ring.length; i++) ring[i] = random();
            wheelTarget = ThreadLocalRandom.current().nextInt(ring.length);
            ring[wheelTarget] = win;
            // floorMod keeps the start in range. With 18 slots, target 3 and steps 30:
            // floorMod(-27, 18) = 9, and (9 + 30) mod 18 = 3.
            wheelStart = Math.floorMod(wheelTarget - steps, ring.length);
        }
        open();
        task = Tasks.entityTimer(viewer, this::tick, 1L, 1L);
    }

    private ItemStack random() {
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    private ItemStack glass() {
        if (glassItems == null) {
            List<Material> materials = crate.glass;
            glassItems = new ItemStack[materials.size()];
            for (int i = 0; i < glassItems.length; i++) glassItems[i] = Items.simple(materials.get(i), " ", null);
        }
        // With random glass off, every filler uses the first configured material.
        return randomGlass ? glassItems[ThreadLocalRandom.current().nextInt(glassItems.length)] : glassItems[0];
    }

    private ItemStack marker() {
        if (markerItem == null) {
            ConfigurationSection markerSection = crate.cfg.getConfigurationSection("animation.marker");
            markerItem = markerSection != null
                    ? Items.build(markerSection, Material.LIME_STAINED_GLASS_PANE)
                    : Items.simple(Material.LIME_STAINED_GLASS_PANE, "<green>▼", null);
        }
        return markerItem;
    }

    @Override
    protected void draw() {
        switch (crate.animation) {
            case CSGO -> drawCsgo();
            case WHEEL -> drawWheel();
            default -> drawRoulette();
        }
        painted = true;
    }

    private void drawCsgo() {
        boolean shuffleGlass = randomGlass || !painted;
        for (int i = 0; i < 9; i++) {
            if (shuffleGlass) {
                inv.setItem(i, glass());
                inv.setItem(18 + i, glass());
            }
            // The index is clamped to the last reel item.
            inv.setItem(9 + i, reel.get(Math.min(reel.size() - 1, step + i)));
        }
        if (shuffleGlass) {
            inv.setItem(4, marker());
            inv.setItem(22, marker());
        }
        // On landing, step equals steps, so index steps + 4 is the winning item, shown glowing in
        // the centre.
        if (landed) inv.setItem(13, Items.glowCopy(reel.get(steps + 4)));
    }

    private void drawRoulette() {
        if (randomGlass || !painted) for (int i = 0; i < 27; i++) inv.setItem(i, glass());
        // Before landing, the centre shows a random pool item each frame, not the win.
        inv.setItem(13, landed ? Items.glowCopy(result.displayItem()) : random());
    }

    private void drawWheel() {
        int current = Math.floorMod(wheelStart + step, ring.length);
        if (!painted) {
            ItemStack filler = Items.simple(crate.glass.get(0), " ", null);
            for (int slot = 0; slot < 54; slot++) inv.setItem(slot, filler);
            for (int i = 0; i < ring.length; i++) inv.setItem(WHEEL_RING[i], ring[i]);
            inv.setItem(22, marker());
        } else if (lastWheelSlot >= 0) {
            inv.setItem(WHEEL_RING[lastWheelSlot], ring[lastWheelSlot]);
        }
        inv.setItem(WHEEL_RING[current], Items.glowCopy(ring[current]));
        inv.setItem(31, ring[current]);
        lastWheelSlot = current;
    }

    private void tick() {
        // An offline viewer still receives the prize through finish.
        if (!viewer.isOnline()) {
            finish();
            return;
        }
        if (landed) {
            if (--wait <= 0) {
                closedByUs = true;
                stop();
                viewer.closeInventory();
                service.deliver(viewer, result);
            }
            return;
        }

        if (wait > 0) {
            wait--;
            return;
        }
        step++;
        // The cap keeps step at steps, which the reel and wheel indexes rely on.
        if (step >= steps) {
            step = steps;
            landed = true;
            redraw();
            Sounds.play(viewer, crate.finishSound);
            service.deliver(viewer, result);
            wait = crate.endDelayTicks;
            return;
        }
        redraw();
        Sounds.play(viewer, crate.cycleSound);
        // The delay grows as the cube of progress. With steps 30 and maxDelay 6: step 15 gives
        // 0.125 × 6 = 0.75, rounded to 1; step 27 gives 4.37, rounded to 4; early steps give 0.
        // The double cast avoids integer division.
        wait = (int) Math.round(Math.pow((double) step / steps, 3.0) * maxDelay);
    }

    private void redraw() {
        draw();
    }

    private void stop() {
        if (task != null) task.cancel();
        task = null;
        service.ended(viewer.getUniqueId(), this);
    }

    @Override
    public void closed() {
        // Ignores the session's own close, and any close after stop has cleared the task.
        if (closedByUs || task == null) return;
        String behavior = plugin.getConfig().getString("opening.on-close", "SKIP");
        // REOPEN applies only before landing; otherwise, and for any other setting, the prize is
        // delivered now.
        if (behavior.equalsIgnoreCase("REOPEN") && viewer.isOnline() && !landed) {
            Tasks.entity(viewer, () -> {
                // Checked again because the session may have stopped or the viewer left before
                // this scheduled run.
                if (task == null || !viewer.isOnline()) return;
                viewer.openInventory(inv);
            });
        } else {
            finish();
        }
    }

    /**
     * Skip/close behavior: stop the animation and deliver the already chosen prize through the
     * service.
     */
    void finish() {
        // The task is cancelled before delivery so no further tick runs afterwards.
        stop();
        service.deliver(viewer, result);
    }
}
