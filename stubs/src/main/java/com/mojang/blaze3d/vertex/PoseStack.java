// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

import java.util.ArrayDeque;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** A stack of model transforms. */
public class PoseStack {
    private final ArrayDeque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Matrix4f());
    }

    /** One transform of the stack, with the normal transform it implies. */
    public static final class Pose {
        /**
         * Only the position matrix is kept and rotated; the real Pose also keeps a normal matrix.
         */
        private final Matrix4f pose;

        public Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }

    public void pushPose() {
        stack.push(new Matrix4f(stack.peek()));
    }

    public void popPose() {
        if (stack.size() == 1) throw new IllegalStateException("PoseStack popped past its base");
        stack.pop();
    }

    public void translate(double x, double y, double z) {
        stack.peek().translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        stack.peek().translate(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        stack.peek().rotate(rotation);
    }

    public void rotate(org.joml.Quaternionfc rotation) {
        mulPose(rotation);
    }

    public void rotate(Axis axis, float radians) {
        mulPose(axis.rotation(radians));
    }

    public void rotateDegrees(Axis axis, float degrees) {
        mulPose(axis.rotationDegrees(degrees));
    }
}
