package com.obnerel.streettrade.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obnerel.streettrade.dryroom.DryRoomBlock;
import com.obnerel.streettrade.dryroom.DryRoomBlockEntity;
import com.obnerel.streettrade.multiblock.Structure;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Renders a formed dry room as one standalone model covering the whole structure, with a
 * separate model while it is running.
 */
public class DryRoomRenderer implements BlockEntityRenderer<DryRoomBlockEntity> {

    private static ModelResourceLocation model(String name) {
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("streettrade", "block/formed/" + name));
    }

    public static final ModelResourceLocation WHOLE = model("dry_room");
    public static final ModelResourceLocation WHOLE_ON = model("dry_room_on");

    /** Every model the renderer draws, so the resource loader bakes them all. */
    public static final List<ModelResourceLocation> MODELS = List.of(WHOLE, WHOLE_ON);

    public DryRoomRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(DryRoomBlockEntity room, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        BlockState state = room.getBlockState();
        Level level = room.getLevel();
        // Draws only on a formed controller; the state check guards states that lack the FORMED
        // property.
        if (level == null || !state.hasProperty(DryRoomBlock.FORMED)
                || !state.getValue(DryRoomBlock.FORMED)) return;
        Structure shape = DryRoomBlockEntity.SHAPE;
        Minecraft mc = Minecraft.getInstance();
        Direction front = state.getValue(DryRoomBlock.FACING);

        // Sample light at several cells around the structure and keep the brightest block and sky
        // values, so the whole model isn't lit from the controller cell alone.
        BlockPos pos = room.getBlockPos();
        int block = 0;
        int sky = 0;
        // Moves from the controller's layer to the layer just above the structure's top.
        BlockPos top = pos.above(shape.height() - shape.controllerLayer());
        // The sample points sit just outside the structure, in front, on top, behind, and to each
        // side.
        for (BlockPos cell : new BlockPos[] {
                pos.relative(front),
                top, top.relative(front),
                top.relative(front.getOpposite(), shape.depth()),
                pos.relative(front.getClockWise(), shape.width()),
                pos.relative(front.getCounterClockWise(), shape.width())}) {
            int packed = LevelRenderer.getLightColor(level, cell);
            block = Math.max(block, LightTexture.block(packed));
            sky = Math.max(sky, LightTexture.sky(packed));
        }
        int light = LightTexture.pack(block, sky);

        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        // Turns about the block centre so the model faces the same way as the block.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - front.toYRot()));
        pose.translate(-0.5, 0.0, -0.5);

        // Move the origin from the controller to the structure's corner.
        pose.translate(-(shape.width() - 1 - shape.controllerColumn()), -shape.controllerLayer(),
                -shape.controllerRow());
        // The formed model is drawn at twice its modelled size.
        pose.scale(2.0F, 2.0F, 2.0F);

        boolean running = room.running(level.getGameTime());
        BakedModel body = mc.getModelManager().getModel(running ? WHOLE_ON : WHOLE);
        ModelBlockRenderer renderer = mc.getBlockRenderer().getModelRenderer();
        renderer.renderModel(pose.last(), buffers.getBuffer(Sheets.cutoutBlockSheet()), null, body,
                1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, RenderType.cutout());
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(DryRoomBlockEntity room) {
        // Cover the whole structure around the controller, not just its own block.
        BlockPos p = room.getBlockPos();
        // Spans 5 blocks on X and Z, from -2 to +3, and 3 blocks up from the controller.
        return new AABB(p.getX() - 2, p.getY(), p.getZ() - 2,
                p.getX() + 3, p.getY() + 3, p.getZ() + 3);
    }

    @Override
    public int getViewDistance() {
        // The room is large, so keep drawing it from further away than the default.
        return 192;
    }
}
