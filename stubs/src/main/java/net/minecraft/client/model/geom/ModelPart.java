// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Stream;

/** A baked model part: its pose, which animation changes each frame, its cubes and its named children. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    /**
     * The cube list is ignored in this stub, so a baked part holds no cubes, unlike Minecraft,
     * whose ModelPart keeps its cubes to draw them.
     */
    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.children = new LinkedHashMap<>(children);
    }


    public PartPose getInitialPose() { return initialPose; }

    public void setInitialPose(PartPose pose) { this.initialPose = pose; }

    /** Back to the pose it was baked with. */
    public void resetPose() { loadPose(initialPose); }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }



    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }


    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }


    /** This part and every part below it. */
    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    /** Finds any part below this one by its name (the first met, depth first); null when absent. */
    public Function<String, ModelPart> createPartLookup() {
        Map<String, ModelPart> byName = new HashMap<>();
        addNamed(byName);
        return byName::get;
    }

    private void addNamed(Map<String, ModelPart> byName) {
        children.forEach((name, child) -> {
            byName.putIfAbsent(name, child);
            child.addNamed(byName);
        });
    }

    /** One box of a part. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

}
