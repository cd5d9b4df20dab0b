// Stand-in for Minecraft's LevelRenderer, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

/** Level drawing helpers. There is no lighting engine on this side, so light reads full bright. */
public class LevelRenderer {
    /** Packed light at a position; always {@link LightTexture#FULL_BRIGHT} here. */
    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    /** Draws the 12 edges of a box as lines; draws nothing here. */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box,
                                     float red, float green, float blue, float alpha) {
    }
}
