package com.melnevex.core.menu.multi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Open several storages in one menu. Each gets its own section of slots; the player inventory
 * sits once after all sections. Closing a section marks it closed and tells its container that
 * the player stopped viewing it.
 *
 * <p><b>Closed sections</b> A closed slot shows nothing, takes nothing and yields nothing. Anything
 * still set into one on the server is handed back to the player's inventory.
 *
 * <p><b>Focus</b> Shift-clicking an item from the player inventory moves it into the focused
 * section. Only an open section can have focus.
 *
 * <p>Every parallel list here is indexed by section.
 */
public final class MultiContainerMenu extends AbstractContainerMenu {

  /**
   * Button ids for closing a section are CLOSE plus its index; focus buttons are FOCUS plus its
   * index, so the two ranges stay apart only while there are at most 32 sections.
   */
  public static final int CLOSE = 0;
  public static final int FOCUS = 32;

  public static final int INVENTORY_W = 176;
  public static final int INVENTORY_H = 100;
  public static final int INVENTORY_SLOTS_Y = 18;
  public static final int SECTION_W = 176;
  public static final int SECTION_SLOTS_Y = 18;
  public static final int SECTION_BOTTOM = 7;

  /**
   * Section slots sit far off to the right, each section SECTION_STRIDE apart, so the screen can
   * place panels by their own layout; section 2 starts at x 12000.
   */
  private static final int SECTION_X = 10_000;
  private static final int SECTION_STRIDE = 1000;

  public record Section(
      int index, int start, int cols, int rows, Identifier menuId, Component title, boolean noNesting) {

    public int size() {
      return cols * rows;
    }

    public int end() {
      return start + size();
    }

    public boolean holds(int slot) {
      return slot >= start && slot < end();
    }

    public int width() {
      return SECTION_W;
    }

    public int height() {
      // A 3-row section is 18 + 3 * 18 + 7 = 79 pixels tall.
      return INVENTORY_SLOTS_Y + rows * SECTION_SLOTS_Y + SECTION_BOTTOM;
    }

    public int slotLeft() {
      // Centers the slot grid in the panel: 9 columns give (176 - 162) / 2 + 1 = 8, 3 columns give
      // 62.
      return (SECTION_W - cols * 18) / 2 + 1;
    }
  }

  /** A slot of one section. While its section is closed it is inactive and holds nothing. */
  public static final class SectionSlot extends Slot {
    private final MultiContainerMenu menu;
    public final Section section;

    SectionSlot(
        MultiContainerMenu menu, Section section, Container container, int slot, int x, int y) {
      super(container, slot, x, y);
      this.menu = menu;
      this.section = section;
    }

    private boolean open() {
      return menu.alive(section.index());
    }

    /** Empty while the section is closed. */
    @Override
    public ItemStack getItem() {
      return open() ? super.getItem() : ItemStack.EMPTY;
    }

    /**
     * A closed section takes nothing. An open one that forbids nesting rejects items that can't go
     * inside container items; otherwise the container decides.
     */
    @Override
    public boolean mayPlace(ItemStack stack) {
      if (!open()) return false;
      if (section.noNesting() && !stack.getItem().canFitInsideContainerItems()) return false;
      return container.canPlaceItem(getContainerSlot(), stack);
    }

    @Override
    public boolean mayPickup(Player player) {
      return open() && super.mayPickup(player);
    }

    @Override
    public ItemStack remove(int amount) {
      return open() ? super.remove(amount) : ItemStack.EMPTY;
    }

    @Override
    public void set(ItemStack stack) {
      // Only the server hands items back; on the client a set into a closed slot still goes to the
      // backing container so that synced contents stay in step.
      if (!open() && menu.owner instanceof ServerPlayer player) {
        // Closed: hand it back to the player.
        if (!stack.isEmpty()) {
          player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        }
        return;
      }
      super.set(stack);
    }

    @Override
    public boolean isActive() {
      return open();
    }

    @Override
    public boolean isHighlightable() {
      return open();
    }
  }

  private final Player owner;
  private final List<Section> sections = new ArrayList<>();
  private final List<Container> containers = new ArrayList<>();
  /** Server-authoritative open flags, synced to the client. */
  private final List<DataSlot> alive = new ArrayList<>();
  /** Where each section was opened from, for forgetting it when closed. Absent client-side. */
  private final List<BlockPos> places = new ArrayList<>();
  /** The block positions each section covers. */
  private final List<List<BlockPos>> blocks = new ArrayList<>();
  /** The dimension the sections were opened in; null on the client. */
  private final @Nullable ResourceKey<Level> dimension;
  /**
   * Index of the first player inventory slot, which is also the total slot count of all sections.
   */
  private final int inventoryStart;
  private int focus;

  /** Server side. */
  MultiContainerMenu(int containerId, Inventory inventory, List<StorageSection.Opened> opened) {
    super(MultiContainers.TYPE.get(), containerId);
    this.owner = inventory.player;
    // Stored so that a section closed by hand can be forgotten in the right dimension.
    this.dimension = inventory.player.level().dimension();

    // Sections get consecutive slot ranges in list order, so a section's start is the end of the
    // one before it.
    int start = 0;
    for (StorageSection.Opened o : opened) {
      Section section = new Section(sections.size(), start, o.cols(), o.rows(), o.menuId(), o.title(), o.noNesting());
      addSection(section, o.container());
      places.add(o.pos());
      blocks.add(o.parts().stream().map(be -> be.getBlockPos().immutable()).toList());
      start = section.end();
    }
    this.inventoryStart = start;

    // Player inventory is added after every section, so its slots begin at inventoryStart.
    addStandardInventorySlots(inventory, 8, INVENTORY_SLOTS_Y);
  }

  /** Client side. The slots get rebuilt from the shape in the extra data; contents arrive by sync. */
  public MultiContainerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
    super(MultiContainers.TYPE.get(), containerId);
    this.owner = inventory.player;
    this.dimension = null;

    // This must read exactly what writeShape writes, field by field and in the same order.
    int n = buf.readVarInt();
    int start = 0;
    for (int i = 0; i < n; i++) {
      int cols = buf.readVarInt();
      int rows = buf.readVarInt();
      Identifier id = Identifier.STREAM_CODEC.decode(buf);
      Component title = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
      boolean noNesting = buf.readBoolean();
      // Columns are clamped to 1..9 and rows to 1..6, so a client-side section never has zero
      // slots or more than 54.
      Section section = new Section(i, start, Math.clamp(cols, 1, 9), Math.clamp(rows, 1, 6), id, title, noNesting);
      addSection(section, new SimpleContainer(section.size()));
      start = section.end();
    }
    this.inventoryStart = start;

    addStandardInventorySlots(inventory, 8, INVENTORY_SLOTS_Y);
  }

  void writeShape(RegistryFriendlyByteBuf buf) {
    buf.writeVarInt(sections.size());
    for (Section s : sections) {
      buf.writeVarInt(s.cols());
      buf.writeVarInt(s.rows());
      Identifier.STREAM_CODEC.encode(buf, s.menuId());
      ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, s.title());
      buf.writeBoolean(s.noNesting());
    }
  }

  private void addSection(Section section, Container container) {
    sections.add(section);
    containers.add(container);

    DataSlot open = DataSlot.standalone();
    // Every section starts open.
    open.set(1);
    alive.add(addDataSlot(open));

    // Slots are spaced 18 pixels apart; INVENTORY_SLOTS_Y is used as that spacing as well as the
    // top offset.
    int x0 = sectionX(section.index()) + section.slotLeft();
    for (int i = 0; i < section.size(); i++) {
      addSlot(new SectionSlot(this, section, container, i, x0 + i % section.cols() * INVENTORY_SLOTS_Y, INVENTORY_SLOTS_Y + i / section.cols() * INVENTORY_SLOTS_Y));
    }
  }

  /** Far enough apart that a panel never overlaps the next one, whatever its size. */
  public static int sectionX(int k) {
    return SECTION_X + k * SECTION_STRIDE;
  }

  public List<Section> sections() {
    return Collections.unmodifiableList(sections);
  }

  public boolean alive(int section) {
    // An index outside the list counts as closed, so callers may pass any int.
    return section >= 0 && section < alive.size() && alive.get(section).get() != 0;
  }

  public int aliveCount() {
    int n = 0;
    for (int i = 0; i < sections.size(); i++) if (alive(i)) n++;
    return n;
  }

  /** Which panel a container slot belongs to, or {@code null} for the player inventory. */
  public @Nullable Section sectionOf(int index) {
    // Any index at or past inventoryStart belongs to the player inventory.
    if (index < 0 || index >= inventoryStart) return null;
    for (Section s : sections) if (s.holds(index)) return s;
    return null;
  }

  public int inventoryStart() {
    return inventoryStart;
  }

  /** Whether any open section is over the block at {@code pos}. */
  public boolean showsBlockAt(BlockPos pos) {
    for (int k = 0; k < blocks.size(); k++) if (alive(k) && blocks.get(k).contains(pos)) return true;
    return false;
  }

  public int focus() {
    return focus;
  }

  public Container container(int k) {
    return containers.get(k);
  }

  public void setFocus(int section) {
    if (alive(section)) focus = section;
  }

  private void close(int k) {
    // Closing twice would call stopOpen twice; this return prevents it.
    if (!alive(k)) return;
    alive.get(k).set(0);
    // Tell the container the player stopped viewing it.
    if (owner instanceof ServerPlayer) containers.get(k).stopOpen(owner);
    // Focus moves to the lowest open section. If none is left, it stays on the closed one, and
    // quick-move into it is refused later.
    if (focus == k) {
      for (int i = 0; i < sections.size(); i++) {
        if (alive(i)) {
          focus = i;
          return;
        }
      }
    }
  }

  /** Marks a section closed without notifying its container. */
  public void closedOnServer(int k) {
    // Unlike close, this leaves focus where it is and never calls stopOpen.
    if (k < 0 || k >= alive.size()) return;
    alive.get(k).set(0);
  }

  @Override
  public boolean clickMenuButton(Player player, int id) {
    // An id is checked against the close range first and the focus range second.
    if (id >= CLOSE && id < CLOSE + sections.size()) {
      int k = id - CLOSE;
      if (!alive(k)) return false;
      close(k);
      // Closed by hand: stop remembering this block.
      if (player instanceof ServerPlayer sp && dimension != null) MultiContainers.forget(sp, dimension, places.get(k));
      return true;
    }
    if (id >= FOCUS && id < FOCUS + sections.size()) {
      int k = id - FOCUS;
      if (!alive(k)) return false;
      focus = k;
      return true;
    }
    return false;
  }

  /**
   * Always true on the client. On the server, true while at least one section is open; a section
   * whose container is no longer valid is closed on its own, without closing the others.
   */
  @Override
  public boolean stillValid(Player player) {
    if (!(player instanceof ServerPlayer)) return true;
    // The menu closes only once every section is closed or has become invalid.
    boolean any = false;
    for (int k = 0; k < sections.size(); k++) {
      if (!alive(k)) continue;
      if (containers.get(k).stillValid(player)) any = true;
      else close(k);
    }
    return any;
  }

  /** Closing the menu closes every section still open. */
  @Override
  public void removed(Player player) {
    // Sections already closed were given stopOpen in close, so only the open ones are stopped
    // here, which avoids doing it twice.
    super.removed(player);
    for (int k = 0; k < sections.size(); k++) {
      if (alive(k)) {
        alive.get(k).set(0);
        if (player instanceof ServerPlayer) containers.get(k).stopOpen(player);
      }
    }
  }

  /** Shift-click quick-move: between the player inventory and the focused panel. */
  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
    Slot slot = slots.get(index);
    if (!slot.hasItem()) return ItemStack.EMPTY;
    ItemStack stack = slot.getItem();
    ItemStack moved = stack.copy();

    Section from = sectionOf(index);
    if (from != null) {
      // A closed panel's contents are out of reach: nothing may move, in or out.
      if (!alive(from.index()) || !moveItemStackTo(stack, inventoryStart, slots.size(), true)) return ItemStack.EMPTY;
    } else {
      // Focus can point at a closed section after the last one closes; moving into it is refused.
      if (!alive(focus)) return ItemStack.EMPTY;
      Section to = sections.get(focus);
      if (!moveItemStackTo(stack, to.start(), to.end(), false)) return ItemStack.EMPTY;
    }

    // An empty stack goes through setByPlayer so the slot sees the removal. The return value is
    // the stack before the move, which is how the caller tells that something moved.
    if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
    else slot.setChanged();
    return moved;
  }
}
