/*
 * Shows one given item between a confirm button and a cancel button, and runs the matching
 * callback on click. The caller supplies the text function that fills the buttons' placeholders.
 */
package com.dralario.crates.gui;

import com.dralario.crates.GokilCrates;

import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A confirmation dialog. */
public final class ConfirmMenu extends Menu {

    private final ItemStack shown;
    private final Function<String, String> tf;
    private final Runnable yes;
    private final Runnable no;

    public ConfirmMenu(GokilCrates plugin, Player viewer, ItemStack shown, String title,
                       Function<String, String> tf, Runnable yes, Runnable no) {
        super(plugin, viewer);
        this.shown = shown;
        this.tf = tf;
        this.yes = yes;
        this.no = no;
        // The inventory is created here, before any open, because draw writes into it. Rows
        // default to 3.
        create(Gui.sec(plugin, "confirm").getInt("rows", 3), title);
    }

    @Override
    protected void draw() {
        ConfigurationSection s = plugin.gui();

        set(s.getInt("confirm.item-slot", 13), shown, null);

        Gui.button(plugin, this, "confirm.buy", tf, e -> yes.run());
        Gui.button(plugin, this, "confirm.cancel", tf, e -> no.run());

        // Fill runs last so it only covers slots the item and buttons left empty.
        fill(Gui.filler(plugin, "confirm"));
    }
}
