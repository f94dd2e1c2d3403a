// Stand-in for Minecraft's net.minecraft.client.model.player.PlayerModel
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** A player's body, with the outer skin layer and wide or slim arms. */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    /**
     * In this stub the slim flag is ignored and no sleeve, pants or jacket parts are looked up;
     * Minecraft's PlayerModel keeps the flag and those parts.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
    }

    /** The humanoid mesh with sleeves, pants and jacket; slim arms are three pixels wide. */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0.0F);
        PartDefinition root = mesh.getRoot();
        float arm = slim ? 3.0F : 4.0F;
        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(32, 48).addBox(-1, -2, -2, arm, 12, 4, grow), PartPose.offset(5, 2, 0));
        leftArm.addOrReplaceChild("left_sleeve",
                CubeListBuilder.create().texOffs(48, 48).addBox(-1, -2, -2, arm, 12, 4, grow.extend(0.25F)), PartPose.ZERO);
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-arm + 1, -2, -2, arm, 12, 4, grow), PartPose.offset(-5, 2, 0));
        rightArm.addOrReplaceChild("right_sleeve",
                CubeListBuilder.create().texOffs(40, 32).addBox(-arm + 1, -2, -2, arm, 12, 4, grow.extend(0.25F)), PartPose.ZERO);
        root.getChild("left_leg").addOrReplaceChild("left_pants",
                CubeListBuilder.create().texOffs(0, 48).addBox(-2, 0, -2, 4, 12, 4, grow.extend(0.25F)), PartPose.ZERO);
        root.getChild("right_leg").addOrReplaceChild("right_pants",
                CubeListBuilder.create().texOffs(0, 32).addBox(-2, 0, -2, 4, 12, 4, grow.extend(0.25F)), PartPose.ZERO);
        root.getChild("body").addOrReplaceChild("jacket",
                CubeListBuilder.create().texOffs(16, 32).addBox(-4, 0, -2, 8, 12, 4, grow.extend(0.25F)), PartPose.ZERO);
        return mesh;
    }
}
