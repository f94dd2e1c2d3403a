// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.PartDefinition
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** The unbaked form of a part: cubes, pose and named children. */
public class PartDefinition {
    private final List<ModelPart.Cube> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    public PartDefinition(List<ModelPart.Cube> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.getCubes(), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }

    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) throw new IllegalArgumentException("No child with name: " + name);
        return child;
    }

    /** Drops every cube and child below this part, keeping the part itself. */
    public PartDefinition clearRecursively() {
        for (Map.Entry<String, PartDefinition> entry : children.entrySet()) {
            PartDefinition child = entry.getValue();
            PartDefinition cleared = new PartDefinition(List.of(), child.pose);
            cleared.children.putAll(child.clearRecursively().children);
            entry.setValue(cleared);
        }
        return this;
    }

    /** The baked part, scaled by {@code scale} in offset and size. */
    public ModelPart bake(float scale) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(1.0F)));
        ModelPart part = new ModelPart(cubes, baked);
        PartPose initial = scale == 1.0F ? pose : pose.scaled(scale);
        part.setInitialPose(initial);
        part.loadPose(initial);
        return part;
    }
}
