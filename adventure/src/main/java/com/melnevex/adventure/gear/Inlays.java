package com.melnevex.adventure.gear;

import com.melnevex.core.resist.ResistKind;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

import org.jspecify.annotations.Nullable;

/**
 * The inlay material kinds and their bonuses at full value, plus the anvil tempering and the
 * applied-piece tooltip.
 */
public final class Inlays {

    /** One material kind and its bonuses at full value; {@code id} is what the inlay stores. */
    public record Kind(String id, Supplier<Item> material, List<GearItem.Bonus> full) {
        public String langKey() {
            return "gear.melnevex_adventure.inlay." + id;
        }
    }

    private static final List<Kind> KINDS = List.of(
            kind("copper", () -> Items.COPPER_INGOT,
                    GearItem.flat(() -> Attributes.ARMOR, 1.5, "armor"),
                    GearItem.flat(resist(ResistKind.SHOCK), 10.0, "shock_resistance")),
            kind("iron", () -> Items.IRON_INGOT,
                    GearItem.flat(() -> Attributes.MAX_HEALTH, 3.0, "max_health")),
            kind("gold", () -> Items.GOLD_INGOT,
                    GearItem.flat(GearItem.tuft(), 12.0, "max_tuft")),
            kind("lapis", () -> Items.LAPIS_LAZULI,
                    GearItem.flat(() -> Attributes.ARMOR_TOUGHNESS, 1.0, "armor_toughness"),
                    GearItem.flat(resist(ResistKind.HEX), 10.0, "hex_resistance")),
            kind("redstone", () -> Items.REDSTONE,
                    GearItem.base(() -> Attributes.MOVEMENT_SPEED, 0.04, "movement_speed")),
            kind("amethyst", () -> Items.AMETHYST_SHARD,
                    GearItem.base(GearItem.spellPower(), 0.08, "spell_power")),
            kind("flint", () -> Items.FLINT,
                    GearItem.flat(GearItem.crit(), 0.03, "crit_chance")),
            kind("bone", () -> Items.BONE,
                    GearItem.total(() -> Attributes.ATTACK_DAMAGE, 0.04, "attack_damage")),
            kind("emerald", () -> Items.EMERALD,
                    GearItem.flat(() -> Attributes.LUCK, 1.0, "luck")),
            kind("diamond", () -> Items.DIAMOND,
                    GearItem.flat(() -> Attributes.ARMOR, 1.0, "armor"),
                    GearItem.flat(() -> Attributes.ARMOR_TOUGHNESS, 1.0, "armor_toughness")),
            kind("feather", () -> Items.FEATHER,
                    GearItem.flat(() -> Attributes.SAFE_FALL_DISTANCE, 3.0, "safe_fall")),
            kind("coal", () -> Items.COAL,
                    GearItem.flat(resist(ResistKind.THERMAL), 10.0, "thermal_resistance")));

    public static List<Kind> kinds() {
        return KINDS;
    }

    /** The kind with this id, or {@code null}. */
    @Nullable
    public static Kind byId(String id) {
        for (var kind : KINDS) {
            if (kind.id.equals(id)) {
                return kind;
            }
        }
        return null;
    }

    /** The kind whose material is {@code item}, matched by identity, or {@code null}. */
    @Nullable
    public static Kind byMaterial(Item item) {
        for (var kind : KINDS) {
            // Suppliers are resolved on each lookup. With duplicate materials, the first kind in
            // KINDS wins.
            if (kind.material.get() == item) {
                return kind;
            }
        }
        return null;
    }

    /** Whether {@code stack} can carry an inlay: any gear item except backpacks and pet collars. */
    public static boolean inlayable(ItemStack stack) {
        return stack.getItem() instanceof GearItem g && g.kind() != GearItem.Kind.BACKPACK && !(g instanceof PetCollarItem);
    }

    /** The bonuses an inlay contributes on its piece: each of its kind's bonuses at the inlay's share, or none if the kind is unknown. */
    public static List<GearItem.Bonus> bonuses(Inlay inlay) {
        var kind = byId(inlay.kind());
        if (kind == null) {
            return List.of();
        }
        double share = inlay.share();
        // Operation and key are carried over unchanged; only the amount is scaled, so the order
        // matches kind.full one to one, which describe relies on.
        return kind.full.stream().map(b -> new GearItem.Bonus(b.attribute(), b.amount() * share, b.operation(), b.key())).toList();
    }

    /** A single copy of the piece with {@code added} grains of {@code kind}, saturating at {@link Inlay#MAX_GRAINS}. */
    public static ItemStack withGrains(ItemStack stack, Kind kind, int added) {
        // The result is always a single item, whatever the count of the input stack.
        var out = stack.copyWithCount(1);
        var have = stack.get(GearContent.INLAY.get());
        // The existing grains are added without checking their kind; callers must make sure the
        // kind matches, because the new inlay takes kind's id.
        int grains = Math.min(Inlay.MAX_GRAINS, (have == null ? 0 : have.grains()) + added);
        out.set(GearContent.INLAY.get(), new Inlay(kind.id, grains));
        // The glint is only ever switched on here and is never cleared.
        if (grains >= Inlay.GLINT_AT) {
            out.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        return out;
    }

    // --- the anvil presenter ---------------------------------------------------------------------

    /**
     * Tempering by combining the piece with its material on the anvil: the whole right-hand stack
     * (up to the remaining room) goes in, costing {@link Inlay#levels} levels. A different kind
     * than the one already inlaid, or a full inlay, blocks the combine.
     */
    static void onAnvil(AnvilUpdateEvent event) {
        var left = event.getLeft();
        var right = event.getRight();
        if (!inlayable(left) || right.isEmpty()) {
            return;
        }
        var kind = byMaterial(right.getItem());
        if (kind == null) {
            return;
        }
        var have = left.get(GearContent.INLAY.get());
        int room = Inlay.MAX_GRAINS - (have == null ? 0 : have.grains());
        // The && binds before the ||: the combine is cancelled if the kind differs or if the inlay
        // is full. Cancelling blocks other anvil outcomes too, such as a plain repair or a rename.
        if (have != null && !have.kind().equals(kind.id) || room <= 0) {
            event.setCanceled(true);
            return;
        }
        // At most the remaining room is consumed, so a full right-hand stack can be left partly
        // unused.
        int added = Math.min(right.getCount(), room);
        var out = withGrains(left, kind, added);
        // The rename persists only when it changed something.
        String name = event.getName();
        if (name != null && !name.isBlank() && !name.equals(left.getHoverName().getString())) {
            out.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        }
        event.setOutput(out);
        event.setXpCost(Inlay.levels(added));
        // Only the grains actually added are taken from the right-hand slot.
        event.setMaterialCost(added);
    }

    // --- the applied-piece tooltip -------------------------------------------------------------

    /** The inlay lines: kind, grains, and each bonus at the current share next to its full value. */
    static void describe(ItemStack stack, Consumer<Component> tooltip) {
        var inlay = stack.get(GearContent.INLAY.get());
        if (inlay == null) {
            tooltip.accept(Component.translatable("gear.melnevex_adventure.inlay.none").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        var kind = byId(inlay.kind());
        // An inlay whose kind id is unknown shows nothing, not even the "none" line.
        if (kind == null) {
            return;
        }
        tooltip.accept(Component.translatable("gear.melnevex_adventure.inlay.head",
                        Component.translatable(kind.langKey()), inlay.grains())
                .withStyle(ChatFormatting.AQUA));
        var now = bonuses(inlay);
        for (int i = 0; i < now.size(); i++) {
            // Indexes kind.full in step with bonuses(), which keeps the same order and length.
            var full = kind.full.get(i);
            tooltip.accept(Component.literal("  ").append(now.get(i).describe().withStyle(ChatFormatting.BLUE))
                    .append(Component.translatable("gear.melnevex_adventure.inlay.of", full.number())
                            .withStyle(ChatFormatting.DARK_GRAY)));
        }
    }

    private static Kind kind(String id, Supplier<Item> material, GearItem.Bonus... full) {
        return new Kind(id, material, List.of(full));
    }

    private static Supplier<Holder<Attribute>> resist(ResistKind kind) {
        return kind::attribute;
    }

    private Inlays() {}
}
