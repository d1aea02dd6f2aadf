package com.dralario.crates.api;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Fired when a crate prize is chosen for a player. */
public final class CratePrizeEvent extends PlayerEvent {

    /**
     * Bukkit resolves handlers through the static getHandlerList(), so HANDLERS must stay static.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String crate;
    private final String prize;
    private final boolean milestone;
    private final boolean duplicate;
    /**
     * Held as a long, unlike the int amount in CrateOpenEvent.
     */
    private final long coins;

    public CratePrizeEvent(Player player, String crate, String prize, boolean milestone,
                           boolean duplicate, long coins) {
        super(player);
        this.crate = crate;
        this.prize = prize;
        this.milestone = milestone;
        this.duplicate = duplicate;
        this.coins = coins;
    }

    /** Id of the crate that produced this prize. */
    public String getCrate() { return crate; }

    /** Id of the prize that will be rewarded. */
    public String getPrize() { return prize; }

    /** True when this was the milestone reward rather than a weighted-pool reward. */
    public boolean isMilestone() { return milestone; }

    /** True when the prize is a duplicate. */
    public boolean isDuplicate() { return duplicate; }

    /** Coins that come with the prize. */
    public long getCoins() { return coins; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
