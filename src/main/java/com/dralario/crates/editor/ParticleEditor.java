/*
 * Builds a six-row menu for the crate's particles section. It holds an on/off toggle, a gallery of
 * effects from Effects.INFO in slots 9–35, open-burst cycling, two colours, numeric tuning and a
 * closed-effect reset. Left clicks mostly write config keys through edit or ask for chat input,
 * while right clicks on effects and bursts close the inventory and preview at a spot in front of
 * the viewer.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.fx.Effects;
import com.dralario.crates.fx.ParticleSpec;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Particles tab: gallery of the effects plus fine-tuning of one effect. */
public final class ParticleEditor extends EditorMenu {

  public ParticleEditor(GokilCrates plugin, Player viewer, String crateId) {
    super(plugin, viewer, crateId, 6, "Particles " + crateId);
  }

  @Override protected void reopen() {
    if (crate() != null) new ParticleEditor(plugin, viewer, crateId).open();
  }

  private Location previewSpot() {
    Location location = viewer.getLocation();
    // Zeroing Y keeps the spot level with the player however far they look up or down, and the
    // spot sits 2.5 blocks ahead horizontally.
    return location.add(location.getDirection().setY(0).normalize().multiply(2.5));
  }

  /** the name after the current one in the list, wrapping around, for cycling through them */
  private static String next(List<String> all, String current) {
    // If current is not in the list, indexOf gives -1 and the first entry follows; for [a, b, c]
    // and current c, (2 + 1) % 3 = 0 gives a.
    int i = all.indexOf(current);
    return all.get((i + 1) % all.size());
  }

  @Override protected void draw() {
    Crate c = crate();
    if (c == null) return;
    ParticleSpec p = c.particles;

    // toggle
    set(4, button(p.enabled ? Material.LIME_DYE : Material.GRAY_DYE,
        "<gold><b>Particles</b>", "<gray>Enabled: " + (p.enabled ? "<green>yes" : "<red>no"),
        "<gray>Effect: <yellow>" + p.effect, "", "<yellow>Click: toggle"),
        e -> edit(f -> f.set("particles.enabled", !p.enabled)));

    // effect gallery
    int slot = 9;
    for (Effects.Info info : Effects.INFO.values()) {
      // The gallery fills at most the 27 slots from 9 to 35.
      if (slot > 35) break;
      boolean selected = info.name.equals(p.effect);
      List<String> lore = new ArrayList<>();
      lore.add("<gray>" + info.description);
      lore.add("");
      lore.add(selected ? "<green>✔ Selected" : "<yellow>Click: use this effect");
      lore.add("<yellow>Right click: preview in front of you");
      lore.add("<yellow>Shift click: use while closed (timer)");
      if (info.name.equals(p.closedEffect)) lore.add("<aqua>✔ Closed effect");
      ItemStack it = button(info.icon, (selected ? "<green><b>" : "<white>") + info.name, lore);
      set(slot++, it, e -> {
        // Shift is checked first, so a shift right click sets the closed effect instead of
        // previewing.
        if (e.isShiftClick()) {
          edit(f -> f.set("particles.closed-effect", info.name));
        } else if (e.isRightClick()) {
          viewer.closeInventory();
          plugin.particles().preview(c, previewSpot(), info.name, 6);
          plugin.msg().send(viewer, "particles.preview", "name", info.name);
        } else {
          // Picking an effect also switches particles on.
          edit(f -> { f.set("particles.effect", info.name); f.set("particles.enabled", true); });
        }
      });
    }

    // burst picker
    var bursts = new ArrayList<>(Effects.BURSTS.keySet());
    set(45, button(Material.FIREWORK_ROCKET, "<gold>Open burst",
        "<gray>Now: <yellow>" + p.openBurst, "<dark_gray>Plays when a key is used on the block",
        "", "<yellow>Click: next", "<yellow>Right click: preview"), e -> {
          if (e.isRightClick()) {
            viewer.closeInventory();
            plugin.particles().preview(c, previewSpot(), p.openBurst, 2);
          } else {
            // Each click advances to the next key of Effects.BURSTS, wrapping after the last.
            edit(f -> f.set("particles.open-burst", next(bursts, p.openBurst)));
          }
        });

    // colors
    set(46, button(Material.RED_DYE, "<gold>Colour 1",
        "<white>" + c.cfg.getString("particles.color", "(effect default)"), "",
        "<yellow>Click: type #RRGGBB", "<yellow>Right click: effect default"), e -> {
          // Right click writes an empty string instead of removing the key.
          if (e.isRightClick()) { edit(f -> f.set("particles.color", "")); return; }
          // The typed colour is trimmed and stored without any format check here.
          ask("Colour 1 as #RRGGBB", in ->
              edit(f -> f.set("particles.color", in.trim())));
        });
    set(47, button(Material.GREEN_DYE, "<gold>Colour 2",
        "<white>" + c.cfg.getString("particles.color2", "(effect default)"), "",
        "<yellow>Click: type #RRGGBB", "<yellow>Right click: effect default"), e -> {
          if (e.isRightClick()) { edit(f -> f.set("particles.color2", "")); return; }
          ask("Colour 2 as #RRGGBB", in ->
              edit(f -> f.set("particles.color2", in.trim())));
        });

    // numeric tuning
    number(48, Material.SLIME_BALL, "Size", "particles.size", p.size);
    number(50, Material.SUGAR, "Speed", "particles.speed", p.speed);
    number(51, Material.HEART_OF_THE_SEA, "Radius", "particles.radius", p.radius);
    number(52, Material.LADDER, "Height", "particles.height", p.height);
    // Slot 49 is left out of the numeric buttons because the back button goes there.
    number(53, Material.GLOWSTONE_DUST, "Density", "particles.density", p.density);

    set(44, button(Material.GRAY_DYE, "<gold>Closed effect",
        "<gray>Now: <yellow>" + (p.closedEffect.isEmpty() ? "(same effect)" : p.closedEffect),
        "<dark_gray>Shift click an effect above to pick it", "",
        "<yellow>Click: same effect as open"),
        e -> edit(f -> f.set("particles.closed-effect", "")));

    back(49, () -> new CrateEditor(plugin, viewer, crateId).open());
    fill(filler());
  }

  /**
   * The value shown is rounded to two decimals, so 0.4567 becomes Math.round(45.67) = 46, shown as
   * 0.46.
   */
  private void number(int slot, Material mat, String label, String path, double now) {
    set(slot, button(mat, "<gold>" + label, "<white>" + (Math.round(now * 100) / 100.0),
        "", "<yellow>Click: type a number"), e ->
        ask(label + " (number)", in -> {
          // A comma is accepted as the decimal mark ("1,5" becomes 1.5); unparsable text throws
          // before edit runs.
          double v = Double.parseDouble(in.trim().replace(',', '.'));
          edit(f -> f.set(path, v));
        }));
  }
}
