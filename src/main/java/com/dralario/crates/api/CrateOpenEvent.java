package com.dralario.crates.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired before a crate is opened. Cancellable.
 */
public final class CrateOpenEvent extends PlayerEvent implements Cancellable {

    /**
     * Bukkit looks up the static getHandlerList() when listeners register, so HANDLERS must stay
     * static and shared.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String crate;
    /**
     * Number of openings covered by this one event, not a per-opening count.
     */
    private final int amount;
    private final boolean virtualKey;
    /**
     * Listeners set this through setCancelled.
     */
    private boolean cancelled;

    public CrateOpenEvent(Player player, String crate, int amount, boolean virtualKey) {
        super(player);
        this.crate = crate;
        this.amount = amount;
        this.virtualKey = virtualKey;
    }

    /** Id of the crate being opened. */
    public String getCrate() { return crate; }

    /** How many openings this represents. */
    public int getAmount() { return amount; }

    /** True when a virtual key pays for this, false when a physical key item will. */
    public boolean isVirtualKey() { return virtualKey; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
