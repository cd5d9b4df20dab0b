// Stand-in for Minecraft's ModelBlockRenderer, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/** Tesselates baked models into vertex buffers; draws nothing here. */
public class ModelBlockRenderer {
    /** Puts a whole model, tinted and lit, into the buffer. */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
                            float red, float green, float blue, int packedLight, int packedOverlay,
                            ModelData data, @Nullable RenderType renderType) {
    }
}
