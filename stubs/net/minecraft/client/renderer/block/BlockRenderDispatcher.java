// Stand-in for Minecraft's BlockRenderDispatcher, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/** Draws block states; model look-ups go to the model manager, drawing is a no-op. */
public class BlockRenderDispatcher {
    private final ModelManager models;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    /** The model for a block state; the stand-in has no state-to-model map, so the missing model. */
    public BakedModel getBlockModel(BlockState state) {
        return models.getMissingModel();
    }

    /** Draws one block state at the pose's origin. */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers,
                                  int packedLight, int packedOverlay) {
    }
}
