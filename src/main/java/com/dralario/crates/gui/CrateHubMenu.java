package com.dralario.crates.gui;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.data.PlayerData;
import com.dralario.crates.util.Text;

import java.util.Map;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** The crate's home screen: stats + every launcher button (open / preview / milestones / shop / back). */
public final class CrateHubMenu extends Menu {

    private final Crate crate;
    private final Runnable back;

    public CrateHubMenu(GokilCrates plugin, Player viewer, Crate crate, Runnable back) {
        super(plugin, viewer);
        this.crate = crate;
        this.back = back;
        ConfigurationSection s = Gui.sec(plugin, "hub");
        // The title's %crate% is resolved once, here. refresh() redraws only the contents, so the
        // title does not change while the menu stays open.
        create(s.getInt("rows", 5), Text.replace(s.getString("title", "%crate%"), "crate", crate.displayName));
    }

    @Override
    protected void draw() {
        // The data may be null. The placeholders then read as zero.
        PlayerData d = plugin.data().get(viewer);
        Map<String, String> map = Gui.placeholders(plugin, viewer, d, crate);
        Function<String, String> tf = Gui.tf(plugin, viewer, map);

        Gui.decorate(plugin, this, "hub", tf);

        // Info icon - either the crate's own display item, or a styled button.
        int infoSlot = plugin.gui().getInt("hub.buttons.info.slot", 4);
        if (plugin.gui().getBoolean("hub.buttons.info.use-crate-icon", true)) {
            set(infoSlot, crate.menuIcon.build(tf), null);
        } else {
            Gui.button(plugin, this, "hub.buttons.info", tf, null);
        }

        // When the crate is outside its open window, show a dedicated "closed" launcher
        // in place of the normal Open if one is configured.
        boolean closed = crate.schedule.enabled && !crate.schedule.isOpen(System.currentTimeMillis());
        // The "closed" launcher is used only when its section exists. Otherwise the normal Open
        // button is shown even while the crate is closed.
        if (closed && plugin.gui().isConfigurationSection("hub.buttons.open-closed")) {
            Gui.button(plugin, this, "hub.buttons.open-closed", tf,
                    e -> plugin.open().open(viewer, crate, 1, false, null));
        } else {
            Gui.button(plugin, this, "hub.buttons.open", tf, e -> {
                // The menu is redrawn only if the open succeeded and the viewer is not still
                // mid-opening.
                if (plugin.open().open(viewer, crate, 1, false, null) && !plugin.open().isOpening(viewer)) refresh();
            });
        }

        // Mass open - opens several keys at once, capped by the crate's mass-open maximum.
        // Hidden while the crate is closed by its schedule.
        int massAmount = Math.min(crate.massOpenMax, plugin.gui().getInt("hub.buttons.open-mass.amount", 10));
        // The amount is the smaller of the crate's cap and the configured amount. For example, a
        // cap of 5 with an amount of 10 gives 5. A result of 1 or less hides the button.
        if (!closed && massAmount > 1 && plugin.getConfig().getBoolean("opening.mass-open.enabled", true)) {
            // %amount% is substituted before the shared placeholders run.
            Function<String, String> mf = s -> tf.apply(s.replace("%amount%", String.valueOf(massAmount)));
            Gui.button(plugin, this, "hub.buttons.open-mass", mf, e -> {
                if (plugin.open().open(viewer, crate, massAmount, false, null)) refresh();
            });
        }

        // Launchers for the preview, milestone and shop menus; each returns here via reopen().
        Gui.button(plugin, this, "hub.buttons.preview", tf,
                e -> new PreviewMenu(plugin, viewer, crate, this::reopen).open());

        if (crate.milestonesEnabled) {
            Gui.button(plugin, this, "hub.buttons.milestones", tf,
                    e -> new MilestoneMenu(plugin, viewer, crate, this::reopen).open());
        }

        if (crate.shopEnabled) {
            Gui.button(plugin, this, "hub.buttons.shop", tf,
                    e -> new ShopMenu(plugin, viewer, crate, this::reopen).open());
        }

        // A back action replaces the close button. Without one, the menu offers close instead.
        if (back != null) Gui.button(plugin, this, "hub.buttons.back", tf, e -> back.run());
        else Gui.button(plugin, this, "hub.buttons.close", tf, e -> viewer.closeInventory());

        fill(Gui.filler(plugin, "hub"));
    }

    /** Re-opens this menu with the crate instance currently registered under the same id. */
    private void reopen() {
        // The crate is looked up again by id, so a re-registered crate definition is shown. If the
        // id is gone, nothing opens.
        Crate fresh = plugin.crates().get(crate.id);
        if (fresh != null) new CrateHubMenu(plugin, viewer, fresh, back).open();
    }
}
