/*
 * Draws the boiler's menu screen from the values its BoilerMenu exposes. Each frame, drawBody
 * feeds the water, steam, heat and fuel readings into smoothed gauges and draws them, and
 * drawForeground adds the labels, amounts and hover tips over the same rectangles. blueprint lists
 * the port setup, fixed specs, menu-derived figures and the three setup steps, and status maps the
 * boiler's state to a coloured label.
 */
package com.melnevex.tech.steam.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.client.SetupTrace;
import com.melnevex.tech.steam.BoilerBlockEntity;
import com.melnevex.tech.steam.BoilerMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BoilerScreen extends UiContainerScreen<BoilerMenu> {
  /** Left edge and width of the water, steam and heat gauges. */
  private static final int BAR_X = 70, BAR_W = 144;
  private static final long STEAM_PER_COAL = 48000L;

  /**
   * Displayed gauge values: each is updated from the menu in drawBody and read back through shown.
   */
  private final UiValue water = new UiValue(), steam = new UiValue(), heat = new UiValue(), fuel = new UiValue();

  public BoilerScreen(BoilerMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title, 224, 208, 0xFFFF6B2C);
  }

  /**
   * All keys share the gui.melnevex_tech.boiler. prefix.
   */
  private static Component tr(String key, Object... args) {
    return Component.translatable("gui.melnevex_tech.boiler." + key, args);
  }

  @Override protected String helpTopic() { return "steam"; }

  @Override
  protected UiBlueprint blueprint() {
    var faces = UiBlueprint.Face.values();
    return new UiBlueprint()
        .ports(UiBlueprint.Kind.FLUID, PortMode.BOTH, faces)
        .ports(UiBlueprint.Kind.ITEM, PortMode.INPUT, faces)
        .spec(Blueprints.label("steam"), UiUnits.rate(600.0, "mB"))
        .spec(Blueprints.label("water"), UiUnits.millibuckets(1000.0))
        .spec(Blueprints.label("steam_store"), UiUnits.millibuckets(8000.0))
        .spec(Blueprints.label("heats_in"), UiUnits.ticks(415))
        .spec(Blueprints.label("per_coal"), UiUnits.millibuckets(48000.0))
        .spec(Blueprints.label("water_per_coal"), UiUnits.millibuckets(28.708133971291865))
        .spec(Blueprints.label("water_lasts"), UiUnits.ticks(menu.water() * 1672L / 30L))
        .spec(Blueprints.label("making_now"), UiUnits.rate(menu.made(), "mB"), 0xFF9BE34A)
        .step(Blueprints.step("boiler", 0), menu.setup(0)).step(Blueprints.step("boiler", 1), menu.setup(1)).step(Blueprints.step("boiler", 2), menu.setup(2))
        .show(SetupTrace::fromCrosshair)
        .note(Blueprints.note("boiler"));
  }

  @Override
  protected UiStatus status() {
    // The switch covers every Status without a default; only NO_WATER and NO_FUEL are marked as
    // warnings.
    return switch (menu.status()) {
      case HEATING -> status("heating", 0xFFFF6B2C, false);
      case BOILING -> status("boiling", 0xFF9BE34A, false);
      case STEAM_FULL -> status("steam_full", 0xFFCDBFA5, false);
      case NO_WATER -> status("no_water", 0xFF5FB8FF, true);
      case NO_FUEL -> status("no_fuel", 0xFFFFB319, true);
    };
  }

  private static UiStatus status(String key, int color, boolean warn) {
    return new UiStatus(tr("status." + key), tr("status." + key + ".tip"), color, warn);
  }

  @Override
  protected int slotAccent(Slot slot) {
    // Only slot 0, the fuel slot, gets an accent and a coal example; every other slot gets none.
    return slot.index == 0 ? 0xFF3FD8B0 : 0;
  }

  @Override
  protected ItemStack slotExample(Slot slot) {
    return slot.index == 0 ? new ItemStack(Items.COAL) : ItemStack.EMPTY;
  }

  @Override
  protected void drawBackdrop(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    // Dark panel behind the fuel column, the same rectangle as the fuel tip.
    Ui.roundRect(graphics, 10, 40, 50, 64, 5, 0xFF231F1B);
  }

  @Override
  protected void drawBody(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    // Updated before drawing so that the bars and flame use this frame's menu values.
    water.update(menu.water());
    steam.update(menu.steam());
    heat.update(menu.heat());
    fuel.update(menu.fuel());

    // Flickering flame strip while the boiler holds heat.
    if (heat.shown > 0.01f) {
      var flicker = 0.85f + 0.15f * Ui.pulse(0.37f);
      // Alpha scales with the smoothed heat and the flicker, so the strip fades out as heat drops.
      graphics.fill(12, 100, 58, 102, Ui.alpha(0xFFFF6B2C, heat.shown * flicker));
    }

    UiBar.draw(graphics, 16, 82, 38, 6, fuel, 1, 0xFFFF6B2C, false, 0, false, 0, 0);
    // The water bar pulses only while the boiler reports NO_WATER.
    var starved = menu.status() == BoilerBlockEntity.Status.NO_WATER
        ? 0.35f + 0.35f * Ui.pulse(1.4f) : 0;
    // Water and steam bars are scaled to 1000 and 8000 mB, the capacities printed in
    // drawForeground. Heat and fuel use 1, so they are fractions.
    UiBar.draw(graphics, BAR_X, 50, BAR_W, 9, water, 1000.0f, 0xFF5FB8FF, false, starved, true, 0, 0);
    UiBar.draw(graphics, BAR_X, 71, BAR_W, 9, steam, 8000.0f, 0xFFB4C2CE, false, 0, true, 0, 0);
    UiBar.draw(graphics, BAR_X, 92, BAR_W, 9, heat, 1, 0xFFFF6B2C, false, 0, false, 0, 0);
  }

  @Override
  protected void drawForeground(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    section(graphics, 10, 30, 50, tr("fuel"), 0xFFFF6B2C);
    section(graphics, 70, 30, 144, tr("work"), 0xFF5FB8FF);

    Ui.text(graphics, font, tr("water"), 70, 41, 0xFFCDBFA5);
    Ui.textRight(graphics, font, tr("mb", menu.water(), 1000), BAR_X + BAR_W, 41, 0xFFA0937D, false);
    Ui.text(graphics, font, tr("steam"), 70, 62, 0xFFCDBFA5);
    Ui.textRight(graphics, font, tr("mb", menu.steam(), 8000), BAR_X + BAR_W, 62, 0xFFA0937D, false);
    // The heat fraction is shown as a percent; for example, 0.42 becomes 42.
    Ui.text(graphics, font, tr("heat", Math.round(menu.heat() * 100)), 70, 83, 0xFFCDBFA5);
    Ui.textRight(graphics, font, tr("rate", menu.made()), BAR_X + BAR_W, 83, menu.made() > 0 ? 0xFF9BE34A : 0xFFA0937D, false);

    // Centred on the fuel column at 10 + 25 = 35.
    Ui.textCentered(graphics, font, tr("coal"), 10 + 50 / 2, 92, 0xFFA0937D, false);

    tip(10, 40, 50, 64, 0xFFFF6B2C, tr("fuel"), tr("fuel.tip"));
    // Each work row's tip is 21 pixels tall, starting at 39, 60 and 81, so the three tips stack
    // without gaps.
    tip(70, 39, 144, 21, 0xFF5FB8FF, tr("water"), tr("water.tip"));
    tip(70, 60, 144, 21, 0xFFB4C2CE, tr("steam"), tr("steam.tip"));
    tip(70, 81, 144, 21, 0xFFFF6B2C, tr("heat", Math.round(menu.heat() * 100)), tr("heat.tip"));
  }
}
