package com.melnevex.adventure.rpg;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Where the RPG stores its state on entities, as NeoForge attachments.
 */
public final class RpgData {

  /** Gear slot layout: ten rings first, then the amulet, belt and backpack; GEAR_SLOTS is the total. */
  public static final int RINGS = 10;
  /**
   * The amulet takes index 10, just after rings 0 to 9, giving 13 slots in all.
   */
  public static final int AMULET = RINGS;
  public static final int BELT = AMULET + 1;
  public static final int BACKPACK = BELT + 1;
  public static final int GEAR_SLOTS = BACKPACK + 1;

  private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
      DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_adventure");

  /** The player's RPG state. Kept on death and synced to its owner only. */
  public static final Supplier<AttachmentType<RpgState>> RPG = ATTACHMENTS.register("rpg", () ->
      AttachmentType.builder(() -> RpgState.NEW)
          .serialize(RpgState.MAP_CODEC)
          .copyOnDeath()
          .sync((holder, to) -> holder == to && to.connection != null, RpgState.STREAM_CODEC)
          .build());

  /**
   * The Tuft pool is core's attachment, registered by core, so {@link Tuft} and core's Tuft read
   * and write the one pool.
   */
  public static final Supplier<AttachmentType<Float>> TUFT = () -> com.melnevex.core.magic.Tuft.ATTACHMENT;

  /** The player's gear; index constants live on this class. Kept on death, not synced. */
  public static final Supplier<AttachmentType<List<ItemStack>>> GEAR = ATTACHMENTS.register("gear", () ->
      AttachmentType.<List<ItemStack>>builder(() -> NonNullList.withSize(GEAR_SLOTS, ItemStack.EMPTY))
          .serialize(ItemStack.OPTIONAL_CODEC.listOf().xmap(RpgData::sized, list -> list)
              .fieldOf("slots"))
          .copyOnDeath()
          .build());

  /** The collar name. Empty means unnamed. Kept on death and synced. */
  public static final Supplier<AttachmentType<String>> COLLAR_NAME = ATTACHMENTS.register("collar_name", () ->
      AttachmentType.builder(() -> "")
          .serialize(Codec.STRING.fieldOf("name"))
          .copyOnDeath()
          .sync((holder, to) -> to.connection != null, ByteBufCodecs.STRING_UTF8)
          .build());

  /** A bit mask of hidden armour pieces. Kept on death and synced like {@link #COLLAR_NAME}. */
  public static final Supplier<AttachmentType<Integer>> HIDDEN_ARMOR = ATTACHMENTS.register("hidden_armor", () ->
      AttachmentType.builder(() -> 0)
          .serialize(Codec.INT.fieldOf("mask"))
          .copyOnDeath()
          .sync((holder, to) -> to.connection != null, ByteBufCodecs.VAR_INT)
          .build());

  /** Per-mob information. Synced, not kept on death. */
  public static final Supplier<AttachmentType<MobInfo>> MOB = ATTACHMENTS.register("mob", () ->
      AttachmentType.builder(() -> MobInfo.NONE)
          .serialize(MobInfo.MAP_CODEC)
          .sync((holder, to) -> to.connection != null, MobInfo.STREAM_CODEC)
          .build());

  /** The ore placements remembered on the holder. Saved, not synced. */
  public static final Supplier<AttachmentType<PlacedOres>> PLACED_ORES = ATTACHMENTS.register("placed_ores", () ->
      AttachmentType.builder(() -> new PlacedOres())
          .serialize(PlacedOres.CODEC.fieldOf("placed"))
          .build());

  /**
   * Fits saved gear to {@link #GEAR_SLOTS} slots, padding with empty stacks and dropping any
   * extras.
   */
  private static List<ItemStack> sized(List<ItemStack> saved) {
    NonNullList<ItemStack> out = NonNullList.withSize(GEAR_SLOTS, ItemStack.EMPTY);
    // Missing slots stay empty and anything past GEAR_SLOTS is dropped.
    for (int i = 0; i < GEAR_SLOTS && i < saved.size(); i++) {
      out.set(i, saved.get(i));
    }
    return out;
  }

  public static void register(IEventBus modBus) {
    ATTACHMENTS.register(modBus);
  }

  public static RpgState rpg(Player player) {
    return player.getData(RPG);
  }

  public static MobInfo mob(Entity entity) {
    // Reads without creating the attachment, so looking up a mob that has none does not add one.
    return entity.getExistingData(MOB).orElse(MobInfo.NONE);
  }

  /** The live gear list, not a copy. */
  public static List<ItemStack> gear(Player player) {
    return player.getData(GEAR);
  }

  private RpgData() {
  }
}
