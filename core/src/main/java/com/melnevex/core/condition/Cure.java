/*
 * Immutable remedy definition, created through the item or tag factory and then the Builder.
 * matches tells whether an eaten stack is this cure's item, and treats tells whether a given
 * condition qualifies at its current stage. Acting on the result, by ending the condition or
 * lowering its stage when eases is set, is left to the caller. build freezes the kind list and
 * turns an unset school or family into an empty Optional.
 */
package com.melnevex.core.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A remedy: an item (or item tag) that, once eaten or drunk, ends or eases the conditions it
 * treats. Registered with {@link Cures#register}.
 *
 * <p>It treats a condition whose kind is among {@link #kinds}, or, when it names no kinds, whose
 * kind has the given {@link #school} and {@link #family}; and only at a stage from
 * {@link #fromStage} up to {@link #upToStage}. A cure that {@link #eases} lowers the stage by
 * one instead of ending the condition.</p>
 */
public record Cure(Identifier id, Optional<Identifier> item, Optional<TagKey<Item>> tag, List<Identifier> kinds,
                   Optional<Identifier> school, Optional<Family> family, int fromStage, int upToStage,
                   boolean eases) {

    /** A cure by one item id. */
    public static Builder item(Identifier id, Identifier item) {
        return new Builder(id, Optional.of(item), Optional.empty());
    }

    /** A cure by any item in a tag. */
    public static Builder tag(Identifier id, TagKey<Item> tag) {
        return new Builder(id, Optional.empty(), Optional.of(tag));
    }

    /** Whether the stack is this cure's item. */
    public boolean matches(ItemStack stack) {
        // An empty stack never matches.
        if (stack.isEmpty()) {
            return false;
        }
        // The factories set exactly one of tag and item; when a tag is present it decides the
        // match.
        if (tag.isPresent()) {
            return stack.is(tag.get());
        }
        // Compares the registry id of the stack's item with the cure's item id.
        return item.map(id -> id.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))).orElse(false);
    }

    /** Whether the cure treats this condition at its current stage. */
    public boolean treats(Condition condition) {
        // Both bounds are inclusive, and the defaults 0 and Integer.MAX_VALUE allow every stage.
        // With fromStage 2 and upToStage 3, stage 1 is refused and stage 3 passes.
        if (condition.stage() < fromStage || condition.stage() > upToStage) {
            return false;
        }
        // Named kinds take over entirely: school and family are then ignored.
        if (!kinds.isEmpty()) {
            return kinds.contains(condition.kind());
        }
        // With no kinds, no school and no family the cure treats nothing, rather than everything.
        if (school.isEmpty() && family.isEmpty()) {
            return false;
        }
        Optional<ConditionKind> kind = ConditionKinds.get(condition.kind());
        // Each filter that is set must match, and an unset one passes. With only a school set, a
        // kind that has no school fails, and an unregistered kind always fails.
        return kind.isPresent()
                && school.map(s -> kind.get().school().equals(Optional.of(s))).orElse(true)
                && family.map(f -> kind.get().family() == f).orElse(true);
    }

    public static final class Builder {
        private final Identifier id;
        private final Optional<Identifier> item;
        private final Optional<TagKey<Item>> tag;
        /**
         * Kinds may repeat; treats only asks whether the list contains a kind.
         */
        private final List<Identifier> kinds = new ArrayList<>();
        private Identifier school;
        private Family family;
        private int fromStage = 0;
        /**
         * Setting upToStage below fromStage leaves treats false for every stage.
         */
        private int upToStage = Integer.MAX_VALUE;
        private boolean eases;

        private Builder(Identifier id, Optional<Identifier> item, Optional<TagKey<Item>> tag) {
            this.id = id;
            this.item = item;
            this.tag = tag;
        }

        /** A condition kind it treats; may be called for several. */
        public Builder kind(Identifier kind) {
            this.kinds.add(kind);
            return this;
        }

        /** Treats the kinds of this school (when no kinds are named). */
        public Builder school(Identifier school) {
            this.school = school;
            return this;
        }

        /** Treats the kinds of this family (when no kinds are named). */
        public Builder family(Family family) {
            this.family = family;
            return this;
        }

        /** Only at this stage or below. */
        public Builder upToStage(int stage) {
            this.upToStage = stage;
            return this;
        }

        /** Only at this stage or above. */
        public Builder fromStage(int stage) {
            this.fromStage = stage;
            return this;
        }

        /** Lowers the stage by one instead of ending the condition. */
        public Builder eases() {
            this.eases = true;
            return this;
        }

        public Cure build() {
            // List.copyOf freezes the kinds, so calling kind after build does not change the built
            // cure.
            return new Cure(id, item, tag, List.copyOf(kinds), Optional.ofNullable(school),
                    Optional.ofNullable(family), fromStage, upToStage, eases);
        }
    }
}
