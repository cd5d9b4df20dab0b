/*
 * Draws each occupied drying-rack slot as a branch model chosen by the slot's stage. A render pass
 * resolves the baked models once and turns the whole rack to its facing. For each occupied slot it
 * takes light from the rack cell holding that slot's hook, moves to the hook, applies a fixed
 * per-slot spin and draws. Any stage other than EMPTY is used directly as an index into MODELS, so
 * it has to lie between 0 and 2.
 */
package com.obnerel.streettrade.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.obnerel.streettrade.drying.DryingRackBlock;
import com.obnerel.streettrade.drying.DryingRackBlockEntity;
import com.obnerel.streettrade.drying.RackPart;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Renders a branch model on each occupied rack slot, picking the model by the slot's drying stage.
 */
public class DryingRackRenderer implements BlockEntityRenderer<DryingRackBlockEntity> {

    /**
     * Standalone locations under the streettrade block/ path, looked up by name rather than
     * through a block state.
     */
    private static ModelResourceLocation model(String name) {
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("streettrade", "block/" + name));
    }

    /**
     * The array order is the stage index: entry 0 is drawn for stage 0, entry 1 for stage 1, and
     * entry 2 for stage 2.
     */
    public static final ModelResourceLocation[] MODELS = {
            model("drying_branch_fresh"), model("drying_branch_drying"), model("drying_branch_dry"),
    };

    public DryingRackRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** A fixed spin per slot, in golden-angle steps, so neighbouring branches don't line up. */
    static float yawFor(int slot) {
        // For example, slot 0 gets 0°, slot 1 gets 137.508°, and slot 3 gets 412.524 % 360 =
        // 52.524°.
        return (slot * 137.508F) % 360.0F;
    }

    @Override
    public void render(DryingRackBlockEntity rack, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight, int packedOverlay) {
        Level level = rack.getLevel();
        // Nothing is drawn without a level or when the rack has no branches.
        if (level == null || rack.isEmpty()) return;
        long now = level.getGameTime();
        Direction facing = rack.getBlockState().getValue(DryingRackBlock.FACING);
        BlockPos origin = rack.getBlockPos();

        Minecraft mc = Minecraft.getInstance();
        ModelBlockRenderer modelRenderer = mc.getBlockRenderer().getModelRenderer();
        RenderType type = Sheets.cutoutBlockSheet();
        // One cutout buffer is fetched once and shared by every slot.
        VertexConsumer consumer = buffer.getBuffer(type);
        BakedModel[] models = new BakedModel[MODELS.length];
        // The baked models are looked up once per frame rather than once per slot.
        for (int i = 0; i < MODELS.length; i++) models[i] = mc.getModelManager().getModel(MODELS[i]);

        // Apply the facing once on the root, so every slot inherits it.
        poseStack.pushPose();
        // Rotating between these two translations turns the rack about its block centre instead of
        // its corner.
        poseStack.translate(0.5, 0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
        poseStack.translate(-0.5, 0, -0.5);

        // SLOTS needs at least CAPACITY entries, since every slot index reads its hook from it.
        for (int slot = 0; slot < DryingRackBlockEntity.CAPACITY; slot++) {
            int stage = rack.stage(slot, now);
            if (stage == DryingRackBlockEntity.EMPTY) continue;
            // Light each branch from the rack cell it hangs in.
            float[] hook = DryingRackBlockEntity.SLOTS[slot];
            // Hook coordinates are in sixteenths, so x or y at 16 or more falls in the second cell
            // along that axis; a hook at (20, 8) selects RackPart.at(1, 0).
            RackPart quarter = RackPart.at(hook[0] >= 16.0F ? 1 : 0,
                    hook[1] >= 16.0F ? 1 : 0);
            // cellOf turns the chosen quarter and the facing into the world cell whose light the
            // branch uses.
            int light = LevelRenderer.getLightColor(level, DryingRackBlock.cellOf(origin, facing, quarter));
            poseStack.pushPose();
            // Move to the slot's hook, spin about it, then offset to the model's own origin.
            poseStack.translate(hook[0] / 16.0, hook[1] / 16.0, hook[2] / 16.0);
            poseStack.mulPose(Axis.YP.rotationDegrees(yawFor(slot)));
            // The spin comes before this offset, so the model turns about the hook, and the
            // model's point (0.5, 1, 0.5) lands on the hook.
            poseStack.translate(-0.5, -1.0, -0.5);
            modelRenderer.renderModel(poseStack.last(), consumer, null, models[stage], 1.0f, 1.0f, 1.0f,
                    light, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, type);
            // Each slot's push is popped here, so the next slot starts again from the rotated rack
            // root.
            poseStack.popPose();
        }
        // Balances the root push made before the loop.
        poseStack.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(DryingRackBlockEntity rack) {
        // Cover the whole rack around this block, not just the block itself.
        BlockPos p = rack.getBlockPos();
        // The box spans from 2 blocks below to 3 blocks above this block's x and z, and 2 blocks
        // up, so branches in neighbouring cells are not culled.
        return new AABB(p.getX() - 2, p.getY(), p.getZ() - 2, p.getX() + 3, p.getY() + 2, p.getZ() + 3);
    }
}
