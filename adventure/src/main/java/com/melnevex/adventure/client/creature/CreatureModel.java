/*
 * Wraps a baked root part so parts can be fetched by their authored names. Every frame runs in a
 * fixed order: first reset to the authored pose, then the shared rig's motions, then the
 * subclass's own pose. The rig is given a lookup that returns null for absent names, while
 * subclasses use bone, which fails loudly.
 */
package com.melnevex.adventure.client.creature;

import java.util.function.Function;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

import org.jspecify.annotations.Nullable;

/**
 * The shared creature model: parts are found by the names authored in the creature's geometry,
 * the {@link CreatureRig} moves them by naming convention, and a subclass may add its own
 * {@link #pose} on top.
 */
public class CreatureModel extends EntityModel<CreatureRenderState> {
    private final Function<String, ModelPart> bones;
    private final CreatureRig rig;

    public CreatureModel(final ModelPart root) {
        super(root);
        this.bones = root.createPartLookup();
        // The rig gets find rather than bone, so a name its conventions expect but this geometry
        // lacks yields null instead of throwing.
        this.rig = new CreatureRig(this::find);
    }

    /** The part authored under {@code name}; subclasses name only parts their geometry has. */
    protected final ModelPart bone(final String name) {
        // The shown subclasses call this from field initialisers, so a misnamed part fails while
        // the model is built rather than mid-frame.
        final ModelPart part = find(name);
        if (part == null) {
            throw new IllegalStateException("creature model has no part named " + name);
        }
        return part;
    }

    private @Nullable ModelPart find(final String name) {
        return this.bones.apply(name);
    }

    @Override
    public void setupAnim(final CreatureRenderState state) {
        // The parent puts every part back to its authored pose, so the motions below start clean.
        super.setupAnim(state);
        this.rig.animate(state);
        // Runs last, so a creature's own pose can override or add to whatever the rig set.
        pose(state);
    }

    /** A creature's own touches, applied after the rig. Nothing by default. */
    protected void pose(final CreatureRenderState state) {
    }
}
