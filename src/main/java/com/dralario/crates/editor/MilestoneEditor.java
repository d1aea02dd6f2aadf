/*
 * Builds a four-row menu that edits one crate milestone by writing keys under
 * milestones.list.<spins> in the crate's YAML config. Values shown come from the parsed Milestone
 * that crate() holds when draw runs. Buttons either change a key through the inherited edit
 * helper, or ask for chat input, or open a RewardPicker or ConfirmMenu whose callback writes the
 * config, saves the crate and reopens a menu. reopen sends the viewer back to the milestone list
 * once this spin number no longer exists, for example after a delete or a move.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Milestone;
import com.dralario.crates.crate.Reward;
import com.dralario.crates.gui.ConfirmMenu;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Editor for a single milestone: spin number, FORCE/BONUS, broadcast and the reward. */
public final class MilestoneEditor extends EditorMenu {

  /**
   * Spin count that identifies the milestone, used both as its key in crate.milestones and as the
   * config path segment built by key.
   */
  private final int spins;

  public MilestoneEditor(GokilCrates plugin, Player viewer, String crateId, int spins) {
    super(plugin, viewer, crateId, 4, crateId + " » Milestone " + spins);
    this.spins = spins;
  }

  @Override protected void reopen() {
    Crate c = crate();
    if (c == null) return;
    // A deleted or renumbered milestone has no entry here, so reopening shows the list instead of
    // an empty editor.
    if (!c.milestones.containsKey(spins)) {
      new MilestoneListEditor(plugin, viewer, crateId).open();
      return;
    }
    new MilestoneEditor(plugin, viewer, crateId, spins).open();
  }

  /**
   * For spins 50 and path "prize" this gives "milestones.list.50.prize".
   */
  private String key(String path) { return "milestones.list." + spins + '.' + path; }

  @Override protected void draw() {
    Crate c = crate();
    Milestone ms = c == null ? null : c.milestones.get(spins);
    // With no crate or no milestone nothing is placed, not even the back button or filler.
    if (ms == null) return;
    Reward r = ms.resolve(c);
    // A BARRIER stands in whenever the reward cannot be resolved.
    ItemStack icon = r != null ? r.display.build() : new ItemStack(Material.BARRIER);

    set(4, Items.withLore(icon, List.of("", "<gold>Reward: <white>"
        + (ms.prizeId.isEmpty() ? "own item" : "prize " + ms.prizeId),
        "<yellow>Click: pick another reward")), e -> new RewardPicker(plugin, viewer, crateId,
        "Milestone " + spins + " reward", (prizeId, stack) -> {
          Crate cc = crate(); if (cc == null) return;
          // Bukkit's set with null removes a key, so choosing a prize drops any own-item reward,
          // and choosing an own item clears prize.
          cc.cfg.set(key("prize"), prizeId);
          cc.cfg.set(key("reward"), null);
          // A null prizeId from the picker means the offered stack itself becomes the reward.
          if (prizeId == null) storeReward(cc.cfg, key("reward"), stack);
          plugin.crates().save(cc);
          reopen();
        }, this::reopen).open());

    set(10, button(Material.CLOCK, "<gold>Spin number: <white>" + spins, "",
        "<yellow>Click: move to another spin (chat)"), e -> ask(
        "New spin number for this milestone", in -> {
          // Non-numeric input makes parseInt throw here, before any key is changed.
          int n = Integer.parseInt(in.trim());
          // Zero, negative or unchanged numbers are ignored.
          if (n <= 0 || n == spins) return;
          Crate cc = crate();
          if (cc == null) return;
          ConfigurationSection old =
              cc.cfg.getConfigurationSection("milestones.list." + spins);
          if (old == null) return;
          String newPath = "milestones.list." + n;
          // The target path is cleared first, so an existing milestone at n is replaced rather
          // than merged.
          cc.cfg.set(newPath, null);
          // getKeys(true) walks nested keys too; copying only leaf values rebuilds sections with
          // dotted paths, so "reward.commands" lands at "milestones.list.80.reward.commands" when
          // n is 80.
          for (String k : old.getKeys(true))
            if (!old.isConfigurationSection(k)) cc.cfg.set(newPath + '.' + k, old.get(k));
          // The old section is removed only after every leaf has been copied.
          cc.cfg.set("milestones.list." + spins, null);
          plugin.crates().save(cc);
          // The editor for the new number is opened through Tasks.entity for the viewer, not
          // directly inside the chat callback.
          Tasks.entity(viewer,
              () -> new MilestoneEditor(plugin, viewer, crateId, n).open());
        }));

    set(12, button(ms.mode == Milestone.Mode.FORCE ? Material.TARGET : Material.CHEST_MINECART,
        "<gold>Mode: <white>" + ms.mode, "<gray>FORCE: that spin lands on the reward.",
        "<gray>BONUS: the spin rolls normally and", "<gray>the reward is given on top.", "",
        "<yellow>Click: switch"), e -> edit(f -> f.set(key("mode"),
            ms.mode == Milestone.Mode.FORCE ? "BONUS" : "FORCE")));

    set(14, button(Material.BELL, "<gold>Broadcast: "
        + (ms.broadcast ? "<green>ON" : "<red>OFF"), "", "<yellow>Click: toggle"),
        e -> edit(f -> f.set(key("broadcast"), !ms.broadcast)));

    set(16, Items.withLore(ms.icon != null ? ms.icon.build() : icon, List.of("", "<gold>Menu icon",
        "<gray>" + (ms.icon == null ? "Uses the reward item." : "Custom icon."),
        "<yellow>Click with an item: custom icon", "<yellow>Right click: use the reward item")),
        e -> {
          if (e.isRightClick()) {
            // Clearing the icon key makes the menu icon fall back to the reward item, as the lore
            // above states.
            edit(f -> f.set(key("icon"), null));
          } else {
            ItemStack held = offered(e);
            // Without an offered item the player gets a message and nothing changes.
            if (held == null) { plugin.msg().send(viewer, "editor.hold-item"); return; }
            edit(f -> setStack(f, key("icon"), held));
          }
        });

    // The commands button exists only for an own-item reward that parsed.
    if (ms.prizeId.isEmpty() && ms.reward != null) {
      List<String> lore = new ArrayList<>();
      lore.add("<gray>Commands of this reward: <white>" + ms.reward.commands.size());
      for (String cmd : ms.reward.commands) lore.add("<dark_gray>- <white>/" + cmd);
      lore.add(""); lore.add("<yellow>Click: add (chat)  <gray>| <yellow>Right click: remove last");
      set(22, button(Material.COMMAND_BLOCK, "<gold>Reward commands", lore), e -> {
        // The list is copied from the config at click time, not from ms.reward.commands.
        List<String> list = new ArrayList<>(
            c.cfg.getStringList(key("reward.commands")));
        if (e.isRightClick()) {
          // Removing from an empty list does nothing, but the empty list is still written.
          if (!list.isEmpty()) list.remove(list.size() - 1);
          edit(f -> f.set(key("reward.commands"), list));
        } else {
          ask("Command without / (use %player%)", in -> {
            Crate cc = crate();
            if (cc == null) return;
            // crate() is fetched again inside the chat callback instead of reusing c from draw.
            List<String> commands = new ArrayList<>(
                cc.cfg.getStringList(key("reward.commands")));
            // A leading slash is stripped, so "/give %player% diamond" is stored as "give %player%
            // diamond".
            commands.add(in.startsWith("/") ? in.substring(1) : in);
            edit(f -> f.set(key("reward.commands"), commands));
          });
        }
      });
    }

    set(31, button(Material.LAVA_BUCKET, "<red><b>Delete milestone"), e ->
        new ConfirmMenu(plugin, viewer, icon, "<dark_red>Delete milestone " + spins + '?',
            l -> l, () -> {
              // Deleting removes the whole milestone section; the list is then opened directly
              // instead of through reopen.
              edit(f -> f.set("milestones.list." + spins, null));
              new MilestoneListEditor(plugin, viewer, crateId).open();
            }, this::reopen).open());

    back(27, () -> new MilestoneListEditor(plugin, viewer, crateId).open());
    fill(filler());
  }
}
