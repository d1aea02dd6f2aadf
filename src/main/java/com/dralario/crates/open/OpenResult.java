package com.dralario.crates.open;

import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Milestone;
import com.dralario.crates.crate.Prize;
import com.dralario.crates.crate.Reward;

import org.bukkit.inventory.ItemStack;

/**
 * A prize locked in before the animation starts. The delivered flag guards against
 * granting it more than once.
 */
public final class OpenResult {

    public final Crate crate;
    /**
     * spin, milestone and the coin fields are read elsewhere; this class only stores them.
     */
    public final long spin;
    public final Reward landed;
    public final Prize prize;
    public final Milestone milestone;
    public final boolean duplicate; // landed reward already granted before
    public final long duplicateCoins;
    public final long bonusCoins;
    public final boolean bonusDuplicate; // bonus reward already granted
    public final long bonusDuplicateCoins;

    private boolean delivered;

    OpenResult(Crate crate, long spin, Reward landed, Prize prize, Milestone milestone,
               boolean duplicate, long duplicateCoins, long bonusCoins,
               boolean bonusDuplicate, long bonusDuplicateCoins) {
        this.crate = crate;
        this.spin = spin;
        this.landed = landed;
        this.prize = prize;
        this.milestone = milestone;
        this.duplicate = duplicate;
        this.duplicateCoins = duplicateCoins;
        this.bonusCoins = bonusCoins;
        this.bonusDuplicate = bonusDuplicate;
        this.bonusDuplicateCoins = bonusDuplicateCoins;
    }

    /**
     * True only when a milestone is present and its mode is FORCE.
     */
    public boolean forcedMilestone() {
        return milestone != null && milestone.mode == Milestone.Mode.FORCE;
    }

    /**
     * Shows the landed reward's display, not the prize's.
     */
    public ItemStack displayItem() {
        return landed.display.build();
    }

    /** @return true only the first time this is called */
    boolean markDelivered() {
        // A plain flag with no locking, so it relies on callers running on one thread.
        if (delivered) return false;
        delivered = true;
        return true;
    }
}
