/*
 * Lets the player set or clear the name on the pet collar held in a given hand. The typed text
 * lives in draft, so when init rebuilds the widgets the text comes back. Each init also decides
 * again whether the extra name-tag button and the taller panel are shown. Each of the three
 * buttons, and the confirmation key, ends in submit, which sends one NameCollar packet to the
 * server and closes the screen. Clicks are held back until the first tick.
 */
package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.gear.PetCollar;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Writes (or wipes) the {@link PetCollar} name. The name-tag button appears only when a usable tag
 * sits in the other hand.
 */
public final class CollarNameScreen extends Screen {

  private static final int PANEL_W = 240;

  /**
   * The hand holding the collar; it is sent to the server as an off-hand flag and used to find the
   * other hand for the tag check.
   */
  private final InteractionHand hand;
  /**
   * Kept in step with the edit box by its responder and never null, so it survives init running
   * again and is what submit sends.
   */
  private String draft;
  /**
   * Whether the name-tag button is shown; it also picks the panel height, 124 instead of 100, to
   * make room for that button's row at y + 96.
   */
  private boolean useTag;
  private boolean ready;
  private EditBox name;

  public CollarNameScreen(InteractionHand hand, String current) {
    super(Component.translatable("gui.melnevex_adventure.pet_collar"));
    this.hand = hand;
    this.draft = current == null ? "" : current;
  }

  /** Opens the screen on the client. */
  public static void open(InteractionHand hand, String current) {
    Minecraft.getInstance().gui.setScreen(new CollarNameScreen(hand, current));
  }

  private int panelX() {
    // Centres the panel horizontally; for example, a 480-wide screen gives (480 - 240) / 2 = 120.
    return (this.width - PANEL_W) / 2;
  }

  private int panelH() {
    return this.useTag ? 124 : 100;
  }

  private int panelY() {
    return (this.height - panelH()) / 2;
  }

  private boolean tagInOtherHand() {
    // With no client player there is nothing to check, so the tag button stays hidden.
    if (this.minecraft == null || this.minecraft.player == null) {
      return false;
    }
    InteractionHand other =
        hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    // The tag counts as usable only when PetCollar.fromNameTag returns non-null, given the collar
    // hand's stack first and the other hand's stack second.
    return PetCollar.fromNameTag(
            this.minecraft.player.getItemInHand(hand), this.minecraft.player.getItemInHand(other))
        != null;
  }

  @Override
  protected void init() {
    // Computed first because panelY reads it through panelH; it is checked again on every init, so
    // the panel layout always matches the button set.
    this.useTag = tagInOtherHand();
    int x = panelX();
    int y = panelY();
    this.name =
        new EditBox(
            this.font,
            x + 22,
            y + 50,
            196,
            12,
            Component.translatable("gui.melnevex_adventure.pet_collar"));
    name.setMaxLength(50);
    name.setBordered(false);
    name.setTextColor(-923952);
    name.setTextColorUneditable(-3293275);
    name.setInvertHighlightedTextColor(false);
    name.setHint(Component.translatable("gui.melnevex_adventure.pet_collar.placeholder"));
    // The responder is attached before setValue, so the restored text also passes through it and
    // draft stays equal to the box's contents.
    name.setResponder(value -> this.draft = value);
    name.setValue(this.draft);
    addRenderableWidget(name);

    addRenderableWidget(
        new UiButton(
            x + 16,
            y + 72,
            100,
            18,
            Component.translatable("gui.melnevex_adventure.pet_collar.write"),
            UiButton.Style.PRIMARY,
            () -> -19687,
            () -> submit(false)));
    addRenderableWidget(
        new UiButton(
            x + 124,
            y + 72,
            100,
            18,
            Component.translatable("gui.melnevex_adventure.pet_collar.clear"),
            UiButton.Style.SECONDARY,
            () -> -45747,
            this::clear));
    if (this.useTag) {
      addRenderableWidget(
          new UiButton(
              x + 16,
              y + 96,
              208,
              18,
              Component.translatable("gui.melnevex_adventure.pet_collar.use_tag"),
              UiButton.Style.SECONDARY,
              () -> -19687,
              () -> submit(true)));
    }
  }

  @Override
  protected void setInitialFocus() {
    // name is null only before init has run; focusing it lets typing start at once.
    if (name != null) {
      setInitialFocus(name);
    }
  }

  private void clear() {
    this.draft = "";
    if (name != null) {
      name.setValue("");
    }
    // Sends the now empty draft, so clearing wipes the stored name rather than just emptying the
    // field.
    submit(false);
  }

  private void submit(boolean fromTag) {
    ClientPacketDistributor.sendToServer(
        new AdventureNetwork.NameCollar(
            hand == InteractionHand.OFF_HAND, fromTag, draft == null ? "" : draft));
    // Closing right after the send leaves no way to press a second button on the same screen.
    onClose();
  }

  @Override
  public void tick() {
    this.ready = true;
  }

  // Clicks are ignored until the first tick, so the click that opened the screen cannot act on it;
  // a confirmation key submits like the write button.
  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    if (!ready) {
      return true;
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    if (event.isConfirmation()) {
      submit(false);
      return true;
    }
    return super.keyPressed(event);
  }

  // Shades the world behind the panel, then draws the panel itself.
  @Override
  public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    // Coordinates here are whole-screen, so the panel uses the same panelX and panelY as the
    // widgets placed in init.
    g.fill(0, 0, this.width, this.height, -1207695863);
    int x = panelX();
    int y = panelY();
    Ui.panel(g, x, y, PANEL_W, panelH());
    g.fill(x + 6, y + 7, x + 9, y + 21, -45747);
    Ui.text(g, this.font, this.getTitle(), x + 16, y + 9, -923952);
    Ui.rule(g, x + 16, y + 24, PANEL_W - 32, Ui.alpha(-45747, 0.55f));
    Ui.text(
        g,
        this.font,
        Component.translatable("gui.melnevex_adventure.pet_collar.hint"),
        x + 16,
        y + 30,
        -3293275);
    // This well, 18 high from y + 46, frames the borderless edit box placed at y + 50.
    Ui.well(g, x + 16, y + 46, PANEL_W - 32, 18, 2);
  }

  @Override
  public boolean isPauseScreen() {
    // Returning false keeps a single-player game running while the screen is open.
    return false;
  }
}
