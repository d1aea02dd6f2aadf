/*
 * Shows a six-row menu listing a crate's milestones in slots 0–44, where each entry opens a
 * MilestoneEditor, with bottom-row controls to add a milestone and to flip the enabled and loop
 * flags. Adding takes two steps: a chat prompt for the spin number, then a RewardPicker whose
 * callback writes a fresh section with default values, saves the crate and opens the new
 * milestone's editor. All changes go to the crate's YAML config.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Milestone;
import com.dralario.crates.crate.Reward;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * List of all milestones of a crate, plus the milestone settings (on/off and
 * whether progress loops after the last milestone).
 */
public final class MilestoneListEditor extends EditorMenu {

  public MilestoneListEditor(GokilCrates plugin, Player viewer, String crateId) {
    // Six rows give 54 slots: 45 for entries and a bottom row of controls.
    super(plugin, viewer, crateId, 6, crateId + " » Milestones");
  }

  @Override protected void reopen() {
    if (crate() != null) new MilestoneListEditor(plugin, viewer, crateId).open();
  }

  @Override protected void draw() {
    Crate c = crate();
    if (c == null) return;

    int slot = 0;
    for (Milestone ms : c.milestones.values()) {
      // Only the first 45 milestones get a slot; any further ones are not listed.
      if (slot >= 45) break;
      Reward r = ms.resolve(c);
      // Icon precedence is custom icon, then reward display item, then a BARRIER.
      ItemStack base = ms.icon != null ? ms.icon.build()
          : r != null ? r.display.build() : new ItemStack(Material.BARRIER);
      List<String> lore = new ArrayList<>();
      lore.add("");
      lore.add("<gold>Spin " + ms.spins);
      lore.add("<gray>Mode: <white>" + ms.mode
          + (ms.mode == Milestone.Mode.FORCE ? " <dark_gray>(spin lands on it)"
              : " <dark_gray>(extra reward)"));
      lore.add("<gray>Reward: <white>" + (ms.prizeId.isEmpty()
          ? (r == null ? "<red>none" : "own item") : "prize " + ms.prizeId));
      lore.add("<gray>Broadcast: " + (ms.broadcast ? "<green>on" : "<red>off"));
      lore.add("");
      lore.add("<yellow>Click: edit");
      set(slot++, Items.withLore(base, lore), e ->
          new MilestoneEditor(plugin, viewer, c.id, ms.spins).open());
    }

    set(45, button(Material.EXPERIENCE_BOTTLE, "<green><b>Add milestone",
        "<gray>Type the spin number in chat,", "<gray>then pick the reward."), e ->
        ask("Spin number for the new milestone (e.g. 50)", in -> {
          int spins = Integer.parseInt(in.trim());
          // NumberFormatException from parseInt is itself an IllegalArgumentException, so bad text
          // and numbers of zero or less fail the same way.
          if (spins <= 0) throw new IllegalArgumentException();
          pickReward(spins);
        }));

    set(47, button(c.milestonesEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
        "<gold>Milestones: " + (c.milestonesEnabled ? "<green>ON" : "<red>OFF"), "",
        "<yellow>Click: toggle"), e -> edit(f -> f.set("milestones.enabled", !c.milestonesEnabled)));

    set(49, button(c.milestonesLoop ? Material.RECOVERY_COMPASS : Material.COMPASS,
        "<gold>After the last milestone: <white>" + (c.milestonesLoop ? "loop" : "once only"),
        "<gray>once only: each milestone is reached one time.",
        "<gray>loop: progress starts again from 0.", "",
        "<yellow>Click: switch"), e -> edit(f -> f.set("milestones.loop", !c.milestonesLoop)));

    back(53, () -> new CrateEditor(plugin, viewer, c.id).open());
    // Only the bottom row gets filler, which leaves unused list slots empty.
    for (int i = 45; i < 54; i++) if (inv.getItem(i) == null) inv.setItem(i, filler());
  }

  private void pickReward(int spins) {
    // Called from the chat callback, so the picker is opened through Tasks.entity for the viewer.
    Tasks.entity(viewer, () ->
        new RewardPicker(plugin, viewer, crateId, "Milestone " + spins + " reward", (prizeId, stack) -> {
          Crate c = crate(); if (c == null) return;
          YamlConfiguration f = c.cfg;
          String path = "milestones.list." + spins;
          // Clearing the path first means adding at a spin number that is already used replaces
          // that milestone completely.
          f.set(path, null);
          // Mode comes from the plugin config's milestones.default-mode, or FORCE when that key is
          // absent.
          f.set(path + ".mode", plugin.getConfig().getString("milestones.default-mode", "FORCE"));
          f.set(path + ".broadcast", true);
          if (prizeId != null) f.set(path + ".prize", prizeId);
          else storeReward(f, path + ".reward", stack);
          // Milestones are switched on only when the flag was never set, so an explicit OFF stays
          // OFF.
          if (!f.contains("milestones.enabled")) f.set("milestones.enabled", true);
          plugin.crates().save(c);
          plugin.msg().send(viewer, "editor.milestone-added", "spins", spins);
          new MilestoneEditor(plugin, viewer, crateId, spins).open();
        }, this::reopen).open());
  }
}
