/*
 * Draws the gear rack over GearMenu: a player figure that follows the mouse, faint icons in empty
 * slots, a ledger of what the worn gear gives, and hover tips for each slot group. Every draw pass
 * rebuilds its data from the first 13 menu slots through worn, so nothing is cached between
 * frames. Slots 0 to 9 are counted as rings in the status line, and slot 12 is read as the
 * backpack. A Construct player gets a frame section under the ledger, which cuts the ledger to
 * three rows and shrinks its tip area to match.
 */
package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.gear.BackpackItem;
import com.melnevex.adventure.gear.GearEffects;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.frame.FramePart;
import com.melnevex.adventure.species.kit.KinB;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Gear rack: ring, amulet, belt and backpack slots beside the player figure, with a "gives" ledger
 * of what the worn gear does. Constructs also get frame slots.
 */
public final class GearScreen extends UiContainerScreen<GearMenu> {

  /** Left edge and width of the ledger column. */
  private static final int LEDGER_X = 128;

  /**
   * Ledger lines are wrapped or tickered to this width, and the ledger's tip area uses the same
   * width.
   */
  private static final int LEDGER_W = 98;

  /**
   * Figure box in panel coordinates; both the well and the rendered player are derived from these
   * four values.
   */
  private static final int FIGURE_X = 58;
  private static final int FIGURE_Y = 30;
  private static final int FIGURE_W = 62;
  private static final int FIGURE_H = 90;

  public GearScreen(GearMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title, 236, 232, -19687);
  }

  /**
   * Prefixes every gear-screen key, so tr("rings") resolves to gui.melnevex_adventure.gear.rings.
   */
  private static Component tr(String key, Object... args) {
    return Component.translatable("gui.melnevex_adventure.gear." + key, args);
  }

  private List<ItemStack> worn() {
    List<ItemStack> out = new ArrayList<>();
    // Relies on the menu placing the worn slots at indices 0 to 12, ahead of any others.
    for (int i = 0; i < 13; i++) {
      out.add(menu.slots.get(i).getItem());
    }
    return out;
  }

  @Override
  protected String helpTopic() {
    return "adventure";
  }

  @Override
  protected UiStatus status() {
    // For example, three filled ring slots give a count of 3 and the first colour; zero filled
    // slots give the second colour.
    long rings = worn().subList(0, 10).stream().filter(s -> !s.isEmpty()).count();
    return new UiStatus(
        tr("rings", rings), tr("rings.tip"), rings > 0 ? -19687 : -3293275, false);
  }

  // --- frame slots (shown only for Constructs) ---

  private boolean construct() {
    return minecraft != null && KinB.is(minecraft.player, Species.CONSTRUCT);
  }

  @Override
  protected int slotAccent(Slot slot) {
    // Frame slots are tested first and share one accent; slots of neither kind return 0.
    if (slot instanceof GearMenu.FrameSlot) {
      return -4930866;
    }
    if (slot instanceof GearMenu.GearSlot gear) {
      return switch (gear.kind) {
        case RING -> -19687;
        case AMULET -> -4748033;
        case BELT -> -38100;
        case BACKPACK -> -6560950;
      };
    }
    return 0;
  }

  // --- figure ---

  @Override
  protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    Ui.well(g, FIGURE_X, FIGURE_Y, FIGURE_W, FIGURE_H, 5);
  }

  @Override
  protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    // Empty slots show a faint icon of what belongs in them; frame slots only while active.
    for (Slot slot : menu.slots) {
      // Frame slots draw their hint only while active, gear slots whenever they are empty; both
      // use the slot's accent at 28% alpha.
      if (slot instanceof GearMenu.FrameSlot frame
          && slot.isActive()
          && !slot.hasItem()) {
        AdventureIcons.Rpg icon =
            switch (frame.kind) {
              case CORE -> AdventureIcons.Rpg.CONSTRUCT;
              case CASING -> AdventureIcons.Rpg.VANGUARD;
              case ARM -> AdventureIcons.Rpg.MINING;
            };
        AdventureIcons.rpg(g, icon, slot.x + 8, slot.y + 8, 12, Ui.alpha(-4930866, 0.28f));
      }
      if (slot instanceof GearMenu.GearSlot gear && !slot.hasItem()) {
        AdventureIcons.Rpg icon =
            switch (gear.kind) {
              case RING -> AdventureIcons.Rpg.RING;
              case AMULET -> AdventureIcons.Rpg.AMULET;
              case BELT -> AdventureIcons.Rpg.BELT;
              case BACKPACK -> AdventureIcons.Rpg.BACKPACK;
            };
        AdventureIcons.rpg(g, icon, slot.x + 8, slot.y + 8, 12, Ui.alpha(slotAccent(slot), 0.28f));
      }
    }
  }

  @Override
  public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    super.extractBackground(g, mouseX, mouseY, partialTick);
    // The figure adds leftPos and topPos here, unlike the panel-relative coordinates used by
    // drawBackdrop, and is inset from the well by 2 pixels on three sides and 4 at the bottom.
    if (minecraft.player != null) {
      // The figure goes into the next stratum so it draws above the panel.
      g.nextStratum();
      InventoryScreen.extractEntityInInventoryFollowsMouse(
          g,
          leftPos + FIGURE_X + 2,
          topPos + FIGURE_Y + 2,
          leftPos + FIGURE_X + FIGURE_W - 2,
          topPos + FIGURE_Y + FIGURE_H - 4,
          34,
          0.0625f,
          mouseX,
          mouseY,
          minecraft.player);
    }
  }

  // --- the ledger ---

  @Override
  protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    section(g, LEDGER_X, 58, LEDGER_W, tr("gives"), -19687);
    List<ItemStack> worn = worn();
    Map<String, Double> totals = GearEffects.totals(worn);
    List<Component> gives = new ArrayList<>();
    int y = 70;
    // Rows the ledger may paint; fewer on a Construct, whose frame section sits below it.
    int backpack = BackpackItem.slotsOf(worn.get(12));
    boolean construct = construct();
    // For example, a Construct's 3 rows start at y 70 and end at y 100, where the frame heading is
    // drawn.
    int fit = construct ? 3 : 6;

    if (totals.isEmpty() && backpack == 0) {
      List<FormattedCharSequence> lines = font.split(tr("empty"), LEDGER_W);
      // The empty message keeps one row spare, so it stops after fit - 1 wrapped lines.
      for (int i = 0; i < Math.min(fit - 1, lines.size()); i++) {
        g.text(font, lines.get(i), LEDGER_X, y + i * 10, -6253699, false);
      }
    } else {
      for (Map.Entry<String, Double> e : totals.entrySet()) {
        // Each total's key must be an attribute name and an Operation constant joined by '|'; a
        // key without the separator, or with an unknown operation, throws here.
        String[] parts = e.getKey().split("\\|");
        AttributeModifier.Operation op = AttributeModifier.Operation.valueOf(parts[1]);
        gives.add(
            new GearItem.Bonus(() -> null, e.getValue(), op, parts[0])
                .describe()
                .copy()
                .withColor(e.getValue() >= 0 ? -10503937 : -45747));
      }
      if (backpack > 0) {
        gives.add(
            Component.translatable("gear.melnevex_adventure.backpack.slots", backpack)
                .withColor(-6560950));
      }
      for (GearItem.Power power : GearEffects.powers(worn)) {
        gives.add(
            Component.translatable("gear.melnevex_adventure.power_short." + power.id())
                .withColor(-4748033));
      }
      // When the lines don't all fit, the last row becomes a "more" note and the tooltip carries the
      // full list.
      int rows = gives.size() > fit ? fit - 1 : gives.size();
      for (int i = 0; i < rows; i++) {
        Component line = gives.get(i);
        // Lines without a style colour fall back to a default; otherwise the RGB value is ORed
        // with 0xFF000000 to make it fully opaque.
        int colour =
            line.getStyle().getColor() == null
                ? -923952
                : 0xFF000000 | line.getStyle().getColor().getValue();
        // Ticker, so lines wider than the column are not cut off.
        Ui.ticker(g, font, line.getString(), LEDGER_X, y, LEDGER_W, colour);
        y += 10;
      }
      if (gives.size() > rows) {
        g.text(
            font,
            tr("gives.more", gives.size() - rows),
            LEDGER_X,
            y,
            -6253699,
            false);
      }
    }

    // Inventory heading, then hover tips for each slot group.
    section(g, 10, 138, imageWidth - 20, playerInventoryTitle, -6253699);

    // Tips take panel coordinates; the ring tip spans 42 by 100 from (12, 34), while the amulet,
    // belt and backpack tips sit 22 pixels apart in one row.
    tip(
        12,
        34,
        42,
        100,
        -19687,
        tr("rings.title"),
        tr("rings.help"));
    tip(128, 34, 18, 18,
        -4748033, tr("amulet"), tr("amulet.help"));
    tip(150, 34, 18, 18,
        -38100, tr("belt"), tr("belt.help"));
    tip(172, 34, 18, 18,
        -6560950, tr("backpack"), tr("backpack.help"));
    // The ledger's tip covers its header rows too, and lists every line when they don't all fit.
    List<Component> givesTip = new ArrayList<>(List.of(tr("gives"), tr("gives.help")));
    // In the empty-ledger case gives stays empty, so the tip then holds only its two header lines.
    if (gives.size() > fit) {
      givesTip.addAll(gives);
    }
    // On a Construct, a height of 38 stops the tip short of the frame heading at y 100; otherwise
    // 66 covers the header and all six rows.
    tip(LEDGER_X, 58, LEDGER_W, construct ? 38 : 66, -19687, givesTip.toArray(Component[]::new));
    if (construct) {
      section(g, LEDGER_X, 100, LEDGER_W, tr("frame"), -4930866);
      for (FramePart.Slot slot : FramePart.Slot.values()) {
        // Frame tips step 22 pixels from LEDGER_X, so the slot with ordinal 2 lands at x 172, the
        // same column as the backpack tip.
        tip(
            LEDGER_X + slot.ordinal() * 22,
            112,
            18,
            18,
            -4930866,
            tr("frame." + slot.id()),
            tr("frame." + slot.id() + ".help"),
            tr("frame.help"));
      }
    }
  }

}
