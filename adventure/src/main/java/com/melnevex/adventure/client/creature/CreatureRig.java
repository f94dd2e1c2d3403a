/*
 * Builds a creature's procedural animation from whichever named parts its model has. The
 * constructor looks each expected part name up once and, for every layout it recognises, appends a
 * per-frame motion lambda that captures the resolved parts. animate then runs those lambdas in
 * registration order against one render state. Most motions add to the part values already
 * present, so several motions on one part, such as look and graze on the head, stack. The tail
 * pitch and eyelid visibility are assigned instead.
 */
package com.melnevex.adventure.client.creature;

import com.melnevex.adventure.creature.CreatureAction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Builds the procedural motion of a creature from model convention.
 *
 * Every motion is derived from the part layout alone, so any creature submodel inherits it: keep
 * the parts named as described below and the animation comes with them. The rig adjusts the
 * rotations, offsets, scales and visibility of the named parts.
 *
 *  - body, head                                   look + pitch, crouch dip, hop, dig, graze
 *  - leg_front_left/right + leg_hind_left/right   walking gallop, sprint
 *  - leg_left/right [+ arm_left/right]            biped walk; arms idle-sway, or raise to attack
 *  - leg_1_left/right .. leg_8_left/right         many-legged scuttle
 *  - wing_left/right                              flap in flight
 *  - tail (+ tail_2 .. tail_N)                    swish, or an undulating whip
 *  - ear_left/right                               twitch over idle, flatten when wary/angry
 *  - jaw                                          opens when aggressive or attacking
 *  - eyelids                                      periodic blink / closed at rest
 *  - fin_left/right                               swim stroke, or alternating walk
 *  - flukes                                       fish tail-beat
 *  - segment_1..N                                 travelling body wave
 *  - mantle + tentacle_1..N                       squid jet pulse
 */
public final class CreatureRig {

    /**
     * Filled only by the constructor, and iterated in insertion order, so the order of
     * registration calls below is the order motions are applied each frame.
     */
    private final List<Consumer<CreatureRenderState>> motions = new ArrayList<>();
    /**
     * Every bone() call runs this lookup again; nothing is cached.
     */
    private final Function<String, @Nullable ModelPart> bones;

    /** @param bones resolves a part name (as authored in the model) to its live part, or null. */
    public CreatureRig(Function<String, @Nullable ModelPart> bones) {
        this.bones = bones;

        ModelPart head = bone("head");
        ModelPart body = bone("body");
        // All four legs are required; a model with only some of them gets no crouch, gallop or
        // graze.
        boolean quadruped = has("leg_front_left", "leg_front_right", "leg_hind_left", "leg_hind_right");

        if (head != null) look(head);
        if (quadruped) {
            // Any of these may be null; crouch checks each one separately.
            crouch(body, head, bone("tail"));
            quadrupedLegs(bone("leg_front_left"), bone("leg_front_right"),
                    bone("leg_hind_left"), bone("leg_hind_right"));
            // Registered after look, so grazing pitch is added on top of the look pitch.
            if (head != null) graze(head);
        }
        // Both legs are required, but the arms are optional; bipedLimbs only moves arms when both
        // exist.
        if (has("leg_left", "leg_right")) {
            bipedLimbs(
                    bone("leg_left"), bone("leg_right"),
                    bone("arm_left"), bone("arm_right"));
        }

        // Pairs are collected from 1 upward and stop at the first missing pair, at most eight.
        // With pairs 1, 2 and 4 present, only two pairs are used and pair 4 is ignored.
        List<ModelPart[]> legPairs = new ArrayList<>();
        for (int n = 1; n <= 8; n++) {
            if (!has("leg_" + n + "_left", "leg_" + n + "_right")) break;
            legPairs.add(new ModelPart[]{bone("leg_" + n + "_left"), bone("leg_" + n + "_right")});
        }
        if (!legPairs.isEmpty()) manyLegs(legPairs);

        boolean winged = has("wing_left", "wing_right");
        if (winged) wings(bone("wing_left"), bone("wing_right"));

        // Not every creature has (or wants) a tail: absence just skips these motions.
        if (bone("tail") != null) tail(bone("tail"));

        // Called even when both ears are missing; ears then registers nothing.
        ears(bone("ear_left"), bone("ear_right"));
        if (bone("jaw") != null) jaw(bone("jaw"));
        if (bone("eyelids") != null) eyelids(bone("eyelids"));
        if (has("fin_left", "fin_right")) fins(bone("fin_left"), bone("fin_right"));

        List<ModelPart> bodySegments = new ArrayList<>();
        // Unbounded; it runs until the first missing segment number.
        for (int n = 1; bone("segment_" + n) != null; n++) bodySegments.add(bone("segment_" + n));
        if (!bodySegments.isEmpty()) wave(bodySegments);

        List<ModelPart> tailChain = new ArrayList<>();
        // The chain starts at tail_2 and is only collected when a root tail exists; the root's own
        // swish comes from tail().
        for (int n = 2; bone("tail") != null && bone("tail_" + n) != null; n++) {
            tailChain.add(bone("tail_" + n));
        }
        if (!tailChain.isEmpty()) tailWave(tailChain);
        if (bone("flukes") != null) flukes(bone("flukes"));

        List<ModelPart> arms = new ArrayList<>();
        for (int n = 1; bone("tentacle_" + n) != null; n++) arms.add(bone("tentacle_" + n));
        // Registered if there are tentacles, a mantle, or both.
        if (!arms.isEmpty() || bone("mantle") != null) jet(arms, bone("mantle"));

        // Only an otherwise limbless creature with a body hops; a tail chain, flukes, tentacles or
        // a mantle mean it swims.
        boolean swimParts = !tailChain.isEmpty() || bone("flukes") != null
                || !arms.isEmpty() || bone("mantle") != null;
        // A body alone is not enough: any legs, wings, segments or swim part suppresses the hop.
        if (body != null && !quadruped && legPairs.isEmpty() && !winged
                && bodySegments.isEmpty() && !has("leg_left", "leg_right") && !swimParts) {
            hop(body);
        }
    }

    /** Apply this frame's motion on top of the extracted pose. */
    public void animate(CreatureRenderState s) {
        // Each motion sees the changes made by the ones before it in this same call.
        for (Consumer<CreatureRenderState> motion : this.motions) motion.accept(s);
    }

    private @Nullable ModelPart bone(String name) {
        // Returns null for a name the model does not define.
        return this.bones.apply(name);
    }

    private boolean has(String... names) {
        // Stops at the first missing name.
        for (String name : names) if (bone(name) == null) return false;
        return true;
    }

    /** Walk cycle phase, using vanilla's stride factor. */
    private static float stride(CreatureRenderState s) {
        return s.walkAnimationPos * 0.6662F;
    }

    private void look(ModelPart head) {
        motions.add(s -> {
            // Look angles arrive in degrees and are converted to radians. The attack nod is
            // sin(attackTime·π)·0.4, which adds nothing at attackTime 0 and reaches 0.4 rad at
            // 0.5.
            head.xRot += s.xRot * (float) (Math.PI / 180.0) + Mth.sin(s.attackTime * Mth.PI) * 0.4F;
            head.yRot += s.yRot * (float) (Math.PI / 180.0);
        });
    }

    private void crouch(@Nullable ModelPart body, @Nullable ModelPart head, @Nullable ModelPart tail) {
        motions.add(s -> {
            if (!s.isCrouching) return;
            // Offsets scale with ageScale, so at ageScale 0.5 the body dips 0.75 instead of 1.5.
            if (body != null) body.y += 1.5F * s.ageScale;
            if (head != null) head.y += 2.5F * s.ageScale;
            if (tail != null) tail.y += 1.5F * s.ageScale;
        });
    }

    private void quadrupedLegs(ModelPart frontLeft, ModelPart frontRight,
                               ModelPart hindLeft, ModelPart hindRight) {
        motions.add(s -> {
            // In the air the front legs reach forward and the hind legs back by a fixed 1.1 rad,
            // and the gait is skipped.
            if (s.airborne) {
                frontLeft.xRot -= 1.1F; frontRight.xRot -= 1.1F;
                hindLeft.xRot += 1.1F; hindRight.xRot += 1.1F;
                return;
            }
            // Digging paddles only the front legs, half a cycle apart; the hind legs are left as
            // they are.
            if (s.action == CreatureAction.DIG) {
                frontLeft.xRot += -0.7F + Mth.sin(s.ageInTicks * 1.8F) * 0.5F;
                frontRight.xRot += -0.7F + Mth.sin(s.ageInTicks * 1.8F + Mth.PI) * 0.5F;
                return;
            }
            float p = stride(s);
            float v = s.walkAnimationSpeed;
            // Hind-left and front-right share phase p, while the other diagonal is offset by pair.
            // A walk uses π, so the diagonals alternate. A sprint uses 0.3, so all four legs swing
            // nearly together.
            float pair = s.isSprinting ? 0.3F : Mth.PI;
            hindLeft.xRot += Mth.cos(p) * v;
            hindRight.xRot += Mth.cos(p + pair) * v;
            frontLeft.xRot += Mth.cos(p + pair) * v;
            frontRight.xRot += Mth.cos(p) * v;
        });
    }

    private void bipedLimbs(ModelPart legLeft, ModelPart legRight,
                            @Nullable ModelPart armLeft, @Nullable ModelPart armRight) {
        motions.add(s -> {
            float p = stride(s);
            float v = s.walkAnimationSpeed;
            if (s.airborne) {
                // Both legs tuck forward by the same amount while airborne; no stride is applied.
                legLeft.xRot += 0.6F; legRight.xRot += 0.6F;
            } else {
                legLeft.xRot += Mth.cos(p) * 1.2F * v;
                legRight.xRot += Mth.cos(p + Mth.PI) * 1.2F * v;
            }
            if (armLeft != null && armRight != null) {
                if (s.isAggressive) {
                    // Aggressive arms are raised by nearly π/2, wobbling ±0.05 rad at a slow rate.
                    armLeft.xRot -= Mth.HALF_PI - Mth.sin(s.ageInTicks * 0.067F) * 0.05F;
                    armRight.xRot -= Mth.HALF_PI - Mth.sin(s.ageInTicks * 0.067F) * 0.05F;
                } else {
                    armLeft.xRot += Mth.cos(p + Mth.PI) * 0.9F * v;
                    armRight.xRot += Mth.cos(p) * 0.9F * v;
                }
                // The attack swing is added to the right arm in both the aggressive and the
                // relaxed pose.
                armRight.xRot -= Mth.sin(s.attackTime * Mth.PI) * 1.2F;
                // Sway runs from 0 to 0.1 and never goes negative, so the arms only ever splay
                // outward.
                float sway = Mth.cos(s.ageInTicks * 0.09F) * 0.05F + 0.05F;
                armLeft.zRot -= sway; armRight.zRot += sway;
            }
        });
    }

    private void manyLegs(List<ModelPart[]> pairs) {
        motions.add(s -> {
            // Doubles the stride rate relative to the other gaits.
            float p = stride(s) * 2.0F;
            float v = s.walkAnimationSpeed;
            for (int i = 0; i < pairs.size(); i++) {
                // Even and odd pairs are half a cycle apart, so neighbouring pairs step in
                // opposite directions.
                float phase = (i % 2 == 0) ? 0.0F : Mth.PI;
                float swing = Mth.cos(p + phase) * 0.4F * v;
                // The lift runs at half the swing rate and uses abs, so it only ever raises the
                // legs. Left and right get opposite signs.
                float lift = java.lang.Math.abs(Mth.sin(p / 2.0F + phase)) * 0.4F * v;
                ModelPart left = pairs.get(i)[0];
                ModelPart right = pairs.get(i)[1];
                left.yRot += swing; right.yRot -= swing;
                left.zRot -= lift; right.zRot += lift;
            }
        });
    }

    private void wings(ModelPart left, ModelPart right) {
        motions.add(s -> {
            // Wings stay still on the ground.
            if (!s.airborne) return;
            // The flap ranges from -0.5 to 1.1 rad around the base 0.3.
            float flap = 0.3F + Mth.sin(s.ageInTicks * 1.3F) * 0.8F;
            left.zRot -= flap; right.zRot += flap;
        });
    }

    private void tail(ModelPart tail) {
        motions.add(s -> {
            // Read from the authored pose so the assigned pitches below do not depend on what was
            // added earlier this frame.
            float rest = tail.getInitialPose().xRot();
            float v = s.walkAnimationSpeed;
            // Swimming swish amplitude grows from 0.2 at walkAnimationSpeed 0 to 0.6 at 1. On land
            // it is a slow, fixed ±0.12.
            tail.yRot += s.swimming
                    ? Mth.sin(s.ageInTicks * 0.3F) * (0.2F + 0.4F * v)
                    : Mth.sin(s.ageInTicks * 0.08F) * 0.12F;
            // While swimming the tail pitch is left untouched.
            if (s.swimming) return;
            // These three states assign the pitch and discard anything else added to xRot before
            // this motion runs.
            if (s.airborne) tail.xRot = rest + 0.8F;
            else if (s.isCrouching) tail.xRot = rest + 0.75F;
            else if (s.isSprinting) tail.xRot = rest + 0.7F;
            else tail.xRot += v * 0.5F + Mth.cos(stride(s)) * v * 0.15F;
        });
    }

    private void ears(@Nullable ModelPart left, @Nullable ModelPart right) {
        if (left == null && right == null) return;
        motions.add(s -> {
            // Ninety-tick cycle. During its first four ticks, sin(beat·π/4) rises 0→1→0, so only
            // the left ear flicks, peaking at 0.4 rad at beat 2.
            float beat = s.ageInTicks % 90.0F;
            if (left != null && beat < 4.0F) left.zRot += Mth.sin(beat * Mth.PI / 4.0F) * 0.4F;
            // Both ears flatten when crouching or aggressive.
            if (s.isCrouching || s.isAggressive) {
                if (left != null) left.xRot -= 0.5F;
                if (right != null) right.xRot -= 0.5F;
            }
        });
    }

    private void jaw(ModelPart jaw) {
        // Held 0.15 open while aggressive, plus up to 0.6 at the midpoint of an attack.
        motions.add(s -> jaw.xRot += (s.isAggressive ? 0.15F : 0.0F) + Mth.sin(s.attackTime * Mth.PI) * 0.6F);
    }

    private void graze(ModelPart head) {
        motions.add(s -> {
            // Digging tilts the head even though only grazing also lowers it.
            if (s.action == CreatureAction.DIG) head.xRot += 0.5F;
            if (s.action != CreatureAction.GRAZE) return;
            head.xRot += 1.0F;
            head.y += 2.0F * s.ageScale;
        });
    }

    private void eyelids(ModelPart lids) {
        motions.add(s -> {
            // The lids are shown for 2.5 ticks of every 71. The +37 shifts the blink, so at
            // ageInTicks 34 the beat is 0 and they are visible. REST keeps them shown.
            float beat = (s.ageInTicks + 37.0F) % 71.0F;
            lids.visible = s.action == CreatureAction.REST || beat < 2.5F;
        });
    }

    private void fins(ModelPart left, ModelPart right) {
        motions.add(s -> {
            if (s.swimming) {
                // The stroke amplitude grows from 0.25 to 0.7 with walkAnimationSpeed; the yaw
                // follows at half strength.
                float stroke = Mth.sin(s.ageInTicks * 0.35F) * (0.25F + 0.45F * s.walkAnimationSpeed);
                left.zRot -= stroke; right.zRot += stroke;
                left.yRot += stroke * 0.5F; right.yRot -= stroke * 0.5F;
            } else {
                // On land the fins step half a cycle apart like legs.
                float p = stride(s);
                float v = s.walkAnimationSpeed;
                left.xRot += Mth.cos(p) * 0.8F * v;
                right.xRot += Mth.cos(p + Mth.PI) * 0.8F * v;
            }
        });
    }

    private void wave(List<ModelPart> segments) {
        motions.add(s -> {
            float v = s.walkAnimationSpeed;
            for (int i = 0; i < segments.size(); i++) {
                // Each segment lags the previous one by 0.8 rad, so the wave travels along the
                // body. The ageInTicks term keeps it moving at a standstill with amplitude 0.12.
                segments.get(i).yRot += Mth.sin(s.walkAnimationPos * 0.6F - i * 0.8F
                        + s.ageInTicks * 0.1F) * (0.12F + 0.25F * v);
            }
        });
    }

    private void tailWave(List<ModelPart> chain) {
        motions.add(s -> {
            float rate = s.swimming ? 0.3F : 0.08F;
            for (int i = 0; i < chain.size(); i++) {
                // While swimming, each link reaches 25% further than the one before: link 0 gets
                // 1.0×, link 3 gets 1.75×. On land every link uses 0.05.
                float reach = s.swimming ? (0.12F + 0.3F * s.walkAnimationSpeed) * (1.0F + 0.25F * i) : 0.05F;
                // The (i+1)·0.9 lag puts even the first chain link behind the root tail, which has
                // no lag.
                chain.get(i).yRot += Mth.sin(s.ageInTicks * rate - (i + 1) * 0.9F) * reach;
            }
        });
    }

    private void flukes(ModelPart flukes) {
        motions.add(s -> {
            if (s.swimming) {
                // Flukes move only while swimming.
                flukes.xRot += Mth.sin(s.ageInTicks * 0.25F) * (0.2F + 0.35F * s.walkAnimationSpeed);
            }
        });
    }

    /**
     * Squid-like jet pulse: in water the tentacles open and close with a pulse while the mantle
     * swells; out of water they droop. Axes are read off the tentacles' authored positions, so any
     * number of arms radiating around any spine works.
     */
    private void jet(List<ModelPart> arms, @Nullable ModelPart mantle) {
        // With no tentacles these loops never run, so dividing by n never happens.
        int n = arms.size();
        float[] centre = new float[3];
        float[] spread = new float[3];
        for (ModelPart arm : arms) {
            float[] at = offset(arm);
            for (int k = 0; k < 3; k++) centre[k] += at[k] / n;
        }
        for (ModelPart arm : arms) {
            float[] at = offset(arm);
            for (int k = 0; k < 3; k++) spread[k] += (at[k] - centre[k]) * (at[k] - centre[k]);
        }
        // The spine is the axis along which the arms spread least.
        int axis = n == 0 ? 2
                : !(spread[2] <= spread[1]) || !(spread[2] <= spread[0]) ? spread[1] <= spread[0] ? 1 : 0 : 2;
        // The spine is z when its spread is at most both others, otherwise y if y ≤ x, else x;
        // without arms it is z. Arms ringed in the x–z plane give near-zero y spread, so axis 1.
        float[] along = new float[3];
        along[axis] = 1.0F;

        float[][] open = new float[n][];
        float[][] curl = new float[n][];
        for (int i = 0; i < n; i++) {
            float[] out = offset(arms.get(i));
            for (int k = 0; k < 3; k++) {
                // Dropping the spine component leaves each arm's outward direction from the
                // centre.
                out[k] = k == axis ? 0.0F : out[k] - centre[k];
            }
            float length = Mth.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2]);
            // An arm lying on the spine (length under 0.001) gets a zero direction, so it neither
            // opens nor curls.
            for (int k = 0; k < 3; k++) out[k] = length < 1.0E-3F ? 0.0F : out[k] / length;
            // The cross product is perpendicular to both the spine and the arm's outward
            // direction. Turning about it swings the arm in the plane containing those two.
            open[i] = cross(along, out);
            // Turning about its own outward direction twists the arm in place.
            curl[i] = out;
        }
        // Every arm droops about this one shared axis. With spine z it is (-1, 0, 0). With spine y
        // it is the zero vector, so nothing droops.
        float[] droop = cross(along, new float[]{0.0F, 1.0F, 0.0F});

        motions.add(s -> {
            // Either flag counts as in water.
            boolean wet = s.swimming || s.isInWater;
            // Pulse between 0 and 1, faster while moving.
            float t = s.ageInTicks * (0.2F + 0.15F * s.walkAnimationSpeed);
            // sin maps t to [-1, 1], shifted here to [0, 1].
            float pulse = 0.5F + 0.5F * Mth.sin(t);
            for (int i = 0; i < n; i++) {
                ModelPart arm = arms.get(i);
                if (wet) {
                    // Opening reaches 0.6 rad at full pulse and walkAnimationSpeed 1.
                    float o = pulse * (0.3F + 0.3F * s.walkAnimationSpeed);
                    // Each arm's curl is offset by 1.3 rad so they do not curl in unison.
                    float c = Mth.sin(t * 1.7F + i * 1.3F) * 0.08F;
                    turn(arm, open[i], o);   // open with the pulse
                    turn(arm, curl[i], c);   // plus a small per-arm curl
                } else {
                    turn(arm, droop, 0.35F); // droop out of water
                }
            }
            if (mantle != null && wet) {
                // Swell runs from 0.92 to 1.08 and scales only the two axes across the spine, so
                // the mantle widens without lengthening.
                float swell = 1.0F + 0.08F * (pulse * 2.0F - 1.0F);
                if (axis != 0) mantle.xScale *= swell;
                if (axis != 1) mantle.yScale *= swell;
                if (axis != 2) mantle.zScale *= swell;
            }
        });
    }

    private static float[] offset(ModelPart part) {
        // Uses the authored pose, not the current frame's values.
        PartPose pose = part.getInitialPose();
        return new float[]{pose.x(), pose.y(), pose.z()};
    }

    private static float[] cross(float[] a, float[] b) {
        // Standard 3D cross product a × b.
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static void turn(ModelPart part, float[] axis, float angle) {
        // Adds axis·angle to each Euler angle. This equals a true rotation about that axis only
        // for a coordinate axis or a small angle.
        part.xRot += axis[0] * angle;
        part.yRot += axis[1] * angle;
        part.zRot += axis[2] * angle;
    }

    private void hop(ModelPart body) {
        motions.add(s -> {
            // Squash follows the stride sine and vanishes when walkAnimationSpeed is 0.
            float squash = Mth.sin(stride(s)) * 0.12F * s.walkAnimationSpeed;
            // The y stretch is offset by x and z shrinking half as much; a squash of 0.12 gives y
            // 1.12 and x, z 0.94.
            body.yScale *= 1.0F + squash;
            body.xScale *= 1.0F - squash / 2.0F;
            body.zScale *= 1.0F - squash / 2.0F;
        });
    }
}
