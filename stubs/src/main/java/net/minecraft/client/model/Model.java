// Stand-in for Minecraft's net.minecraft.client.model.Model
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/** A tree of parts posed each frame from a render state. */
public abstract class Model<S> {
    private final List<ModelPart> allParts;

    protected Model(ModelPart root) {
        this.allParts = root.getAllParts().toList();
    }



    /** Puts every part back to its baked pose; subclasses pose from there. */
    public void setupAnim(S state) {
        for (ModelPart part : allParts) part.resetPose();
    }

}
