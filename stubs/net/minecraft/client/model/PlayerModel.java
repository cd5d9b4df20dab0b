// Stand-in for Minecraft's PlayerModel, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The player model: the biped parts plus the outer skin layer, wide or slim-armed. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** The child names a player model root must have. */
    public static final List<String> PART_NAMES = List.of("head", "hat", "body", "right_arm", "left_arm",
            "right_leg", "left_leg", "jacket", "left_sleeve", "right_sleeve", "left_pants", "right_pants");

    public final ModelPart jacket;
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        this.jacket = root.getChild("jacket");
        this.leftSleeve = root.getChild("left_sleeve");
        this.rightSleeve = root.getChild("right_sleeve");
        this.leftPants = root.getChild("left_pants");
        this.rightPants = root.getChild("right_pants");
    }

    public boolean slim() {
        return slim;
    }
}
