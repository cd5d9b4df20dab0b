// Stand-in for Minecraft's PlayerRenderer, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.entity.player;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/** The player renderer, wide ("default") or slim-armed. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(playerRoot(), slim), 0.5F);
    }

    /** The player's skin texture. */
    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    /** A root part with the player model's named children, none of which carry geometry here. */
    private static ModelPart playerRoot() {
        Map<String, ModelPart> children = new HashMap<>();
        for (String name : PlayerModel.PART_NAMES) children.put(name, new ModelPart(Map.of()));
        return new ModelPart(children);
    }
}
