/*
 * Draws a formed greenhouse multiblock from its controller block entity, using light sampled
 * around the whole structure. It rotates and shifts the pose so the structure's corner becomes the
 * origin. It then draws each occupied crop plot as weed crop block states decoded from the
 * entity's packed view values. Finally it scales to model units and draws the body, the fitted fan
 * and filter, and the glass, closing any empty port with a pane. Nothing is drawn unless the block
 * state has FORMED set.
 */
package com.obnerel.streettrade.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.obnerel.streettrade.crop.WeedCropBlock;
import com.obnerel.streettrade.greenhouse.GreenhouseBlock;
import com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.registry.ModBlocks;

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
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * A formed greenhouse drawn as one piece: the planted crops as real blocks, then the baked body,
 * upgrade and glass models around them.
 */
public class GreenhouseRenderer implements BlockEntityRenderer<GreenhouseBlockEntity> {

    /**
     * All six ids are standalone models under the block/formed path of the streettrade namespace.
     */
    private static ModelResourceLocation model(String name) {
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("streettrade", "block/formed/" + name));
    }

    public static final ModelResourceLocation BODY = model("greenhouse");
    public static final ModelResourceLocation GLASS = model("greenhouse_glass");
    public static final ModelResourceLocation GLASS_FAN = model("greenhouse_glass_fan");
    public static final ModelResourceLocation GLASS_FILTER = model("greenhouse_glass_filter");
    public static final ModelResourceLocation FAN = model("greenhouse_fan");
    public static final ModelResourceLocation FILTER = model("greenhouse_filter");

    /** Everything the renderer draws, for the resource loader. */
    public static final List<ModelResourceLocation> MODELS =
            List.of(BODY, GLASS, GLASS_FAN, GLASS_FILTER, FAN, FILTER);

    /** Scale from model space to blocks. */
    private static final float SCALE = 2.6666667F;

    public GreenhouseRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(GreenhouseBlockEntity house, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = house.getBlockState();
        Level level = house.getLevel();
        // States without the FORMED property are skipped as well, so the getValue calls below
        // cannot throw.
        if (level == null || !state.hasProperty(GreenhouseBlock.FORMED)
                || !state.getValue(GreenhouseBlock.FORMED)) return;

        Structure shape = GreenhouseBlockEntity.SHAPE;
        Minecraft mc = Minecraft.getInstance();
        Direction front = state.getValue(GreenhouseBlock.FACING);
        BlockPos origin = house.getBlockPos();
        int block = 0;
        int sky = 0;
        // Sits height minus controllerLayer blocks above the controller. It is used only as a
        // light probe.
        BlockPos top = origin.above(shape.height() - shape.controllerLayer());
        // Take the brightest light sampled around the whole structure, not just at the controller.
        for (BlockPos probe : new BlockPos[] {
            origin.relative(front),
            top,
            top.relative(front),
            top.relative(front.getOpposite(), shape.depth()),
            origin.relative(front.getClockWise(), shape.width() / 2 + 1),
            origin.relative(front.getCounterClockWise(), shape.width() / 2 + 1)
        }) {
            // Block and sky channels are maximised separately, so different probes can supply each
            // one. For example, block 12 at the front and sky 15 above the crops give pack(12,
            // 15).
            int sampled = LevelRenderer.getLightColor(level, probe);
            block = Math.max(block, LightTexture.block(sampled));
            sky = Math.max(sky, LightTexture.sky(sampled));
        }
        // The sampled light replaces the packedLight passed in, for both the crops and every model
        // below.
        packedLight = LightTexture.pack(block, sky);

        // While running, the crops get at least block light 13.
        int crop = packedLight;
        // crop differs from packedLight only in its block channel and only while the greenhouse
        // runs; sky light is unchanged.
        if (house.running()) crop = LightTexture.pack(Math.max(block, 13), sky);

        pose.pushPose();
        // Turn the model to the controller's facing and shift it so its origin is the structure's corner.
        pose.translate(0.5, 0, 0.5);
        // The rotation is 180 minus the facing's yaw, about the block centre. A north-facing
        // controller (yaw 180) gets no turn; a south-facing one (yaw 0) gets a half turn.
        pose.mulPose(Axis.YP.rotationDegrees(180 - front.toYRot()));
        pose.translate(-0.5, 0, -0.5);
        // After rotating, this moves the origin from the controller to the structure's corner,
        // using the controller's column, layer and row in the shape. The column is mirrored from
        // width - 1.
        pose.translate(
                -(shape.width() - 1 - shape.controllerColumn()),
                -shape.controllerLayer(),
                -shape.controllerRow());
        for (int i = 0; i < GreenhouseBlockEntity.BEDS; i++) {
            // A negative view marks an empty plot. Otherwise bits 0 to 3 hold the age and bits 4
            // to 7 the TENDED value, each capped at 7.
            int view = house.viewOf(i);
            if (view < 0) continue;
            int age = view & 0xf;
            // Two rows of three plots, one block in from the walls.
            int wallRow = 1 + i / 3;
            int wallCol = 1 + i % 3;
            BlockState plant = ModBlocks.WEED_CROP.get().defaultBlockState()
                    .setValue(WeedCropBlock.AGE, Math.min(WeedCropBlock.MAX_AGE, age))
                    .setValue(WeedCropBlock.TENDED, Math.min(7, (view >> 4) & 0xf));
            pose.pushPose();
            // Columns are mirrored like the controller offset, and crops stand one block above the
            // floor. Plot 4 (row 2, column 2) lands at x = width - 3, y = 1, z = 2.
            pose.translate(shape.width() - 1 - wallCol, 1, wallRow);
            mc.getBlockRenderer().renderSingleBlock(plant, pose, buffers, crop,
                    OverlayTexture.NO_OVERLAY);
            // Ages 4 and up also get an UPPER half one block higher, so the plant is two blocks
            // tall.
            if (age >= WeedCropBlock.TALL_FROM) {
                pose.translate(0, 1, 0);
                mc.getBlockRenderer().renderSingleBlock(
                        plant.setValue(WeedCropBlock.HALF, DoubleBlockHalf.UPPER),
                        pose, buffers, crop, OverlayTexture.NO_OVERLAY);
            }
            // Popping returns to the corner origin, so each plot offsets from the same point.
            pose.popPose();
        }
        // Crops were placed in block units before this line. Everything after it is in model units
        // under this single scale.
        pose.scale(SCALE, SCALE, SCALE);

        // Opaque parts into the cutout sheet, glass into the translucent one.
        ModelBlockRenderer modelRenderer = mc.getBlockRenderer().getModelRenderer();
        // Body, fan and filter all go to the cutout sheet buffer; the fan and filter are drawn
        // only when fitted.
        draw(modelRenderer, pose, buffers.getBuffer(Sheets.cutoutBlockSheet()), RenderType.cutout(), BODY, packedLight);
        if (house.hasFan()) {
            draw(modelRenderer, pose, buffers.getBuffer(Sheets.cutoutBlockSheet()), RenderType.cutout(), FAN, packedLight);
        }
        if (house.hasFilter()) {
            draw(modelRenderer, pose, buffers.getBuffer(Sheets.cutoutBlockSheet()), RenderType.cutout(), FILTER, packedLight);
        }
        // Glass is drawn after all opaque parts. One translucent buffer serves the main glass and
        // both port panes.
        VertexConsumer glass = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        draw(modelRenderer, pose, glass, RenderType.translucent(), GLASS, packedLight);
        if (!house.hasFan()) {
            // An empty port is closed with a glass pane.
            draw(modelRenderer, pose, glass, RenderType.translucent(), GLASS_FAN, packedLight);
        }
        if (!house.hasFilter()) draw(modelRenderer, pose, glass, RenderType.translucent(), GLASS_FILTER, packedLight);

        pose.popPose();
    }

    private static void draw(ModelBlockRenderer renderer, PoseStack pose, VertexConsumer buffer,
            RenderType type, ModelResourceLocation id, int packedLight) {
        // Each call looks the model up by id from the model manager. The null block state and
        // white tint draw it as baked, lit only by packedLight.
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(id);
        renderer.renderModel(pose.last(), buffer, null, model, 1f, 1f, 1f, packedLight,
                OverlayTexture.NO_OVERLAY, ModelData.EMPTY, type);
    }

    @Override
    public int getViewDistance() {
        // The greenhouse stays visible up to 192 blocks away.
        return 192;
    }

    @Override
    public AABB getRenderBoundingBox(GreenhouseBlockEntity house) {
        BlockPos p = house.getBlockPos();
        // An 11 by 11 box centred on the controller's column, spanning 4 blocks upward from its
        // level. Culling tests this box instead of the single block.
        return new AABB(p.getX() - 5, p.getY(), p.getZ() - 5,
                p.getX() + 6, p.getY() + 4, p.getZ() + 6);
    }

}
