/*
 * Draws a formed multiblock plant from its controller block entity, using standalone baked models
 * that are looked up by name. The static model list names every model the render pass can ask for.
 * For each plant kind that is the idle and running body, plus a fitted and a plain variant for
 * each optional letter. Each frame, the renderer checks the formed flag and samples light at spots
 * around the structure. It then turns and shifts the pose from the controller to the structure's
 * corner, and draws the body and then one variant per optional extra into the cutout block buffer.
 */
package com.obnerel.streettrade.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.plant.PlantBlock;
import com.obnerel.streettrade.plant.PlantBlockEntity;
import com.obnerel.streettrade.plant.PlantKind;

import java.util.ArrayList;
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
 * The formed plant, drawn from standalone models: the body running or idle, and each optional extra fitted or
 * plain.
 */
public class PlantRenderer implements BlockEntityRenderer<PlantBlockEntity> {

    /** The models this renderer uses. */
    public static final List<ModelResourceLocation> MODELS = models();

    /**
     * Entries follow the order render uses: for each kind, the idle body, then the running body,
     * then fitted and plain for each optional letter. A kind with N optionals adds 2 + 2N names,
     * so three optionals give 8.
     */
    private static List<ModelResourceLocation> models() {
        var out = new ArrayList<ModelResourceLocation>();
        for (PlantKind kind : PlantKind.values()) {
            out.add(body(kind, false));
            out.add(body(kind, true));
            for (char letter : kind.optionals().toCharArray()) {
                out.add(extra(kind, letter, true));
                out.add(extra(kind, letter, false));
            }
        }
        return out;
    }

    /**
     * Every name lives under block/formed/ in the streettrade namespace.
     */
    private static ModelResourceLocation model(String name) {
        return ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("streettrade", "block/formed/" + name));
    }

    /**
     * A device "pump" gives "block/formed/pump" when idle and "block/formed/pump_on" when running.
     */
    private static ModelResourceLocation body(PlantKind kind, boolean running) {
        return model(kind.device() + (running ? "_on" : ""));
    }

    private static ModelResourceLocation extra(PlantKind kind, char letter,
                                                                                    boolean fitted) {
        // The letter is lowercased, so 'A' on device "pump" gives "pump_a" when fitted and
        // "pump_a_plain" when not. Both variants exist for every letter, so exactly one is drawn
        // per letter each frame.
        return model(kind.device() + "_" + Character.toLowerCase(letter) + (fitted ? "" : "_plain"));
    }

    public PlantRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(PlantBlockEntity plant, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        BlockState state = plant.getBlockState();
        Level level = plant.getLevel();
        // Checking hasProperty first keeps getValue from throwing when the current state lacks
        // FORMED.
        if (level == null || !state.hasProperty(PlantBlock.FORMED) || !state.getValue(PlantBlock.FORMED)) {
            return; // not formed: nothing to draw
        }
        PlantKind kind = plant.kind();
        Structure shape = kind.shape();
        Minecraft minecraft = Minecraft.getInstance();
        Direction front = state.getValue(PlantBlock.FACING);

        // Light is sampled around the structure; the brightest block and sky light win.
        BlockPos me = plant.getBlockPos();
        int block = 0, sky = 0;
        // The outlet sits at the structure's top relative to the controller. With height 4 and
        // controller layer 1, it is 3 blocks above.
        BlockPos outlet = me.above(shape.height() - shape.controllerLayer());
        // The spots lie in front of the controller, at the outlet, ahead of and behind the outlet,
        // and a column past each side. Width 5 gives 5 / 2 + 1 = 3 blocks sideways.
        for (BlockPos spot : new BlockPos[] {
            me.relative(front),
            outlet,
            outlet.relative(front),
            outlet.relative(front.getOpposite(), shape.depth()),
            me.relative(front.getClockWise(), shape.width() / 2 + 1),
            me.relative(front.getCounterClockWise(), shape.width() / 2 + 1)
        }) {
            int light = LevelRenderer.getLightColor(level, spot);
            // Block and sky maxima are kept separately, so a lamp on one side and open sky on
            // another both count.
            block = Math.max(block, LightTexture.block(light));
            sky = Math.max(sky, LightTexture.sky(light));
        }
        int light = LightTexture.pack(block, sky);

        pose.pushPose();
        // Turn to face the front, then move from the controller to the structure's corner.
        pose.translate(0.5, 0, 0.5);
        // Rotating about the block centre keeps the controller in place. South (yaw 0) turns 180
        // degrees, and north (yaw 180) turns 0.
        pose.mulPose(Axis.YP.rotationDegrees(180 - front.toYRot()));
        pose.translate(-0.5, 0, -0.5);
        // In the turned frame, the column is counted from the far side (width - 1 - column). The
        // pose then moves down by the controller's layer and back by its row, so the origin lands
        // on the structure's corner before scaling.
        pose.translate(-(shape.width() - 1 - shape.controllerColumn()), -shape.controllerLayer(), -shape.controllerRow());
        pose.scale(2, 2, 2); // the models are drawn at twice their size

        ModelBlockRenderer renderer = minecraft.getBlockRenderer().getModelRenderer();
        // One buffer is fetched and shared by the body and all extras.
        VertexConsumer buffer = buffers.getBuffer(Sheets.cutoutBlockSheet());
        draw(renderer, pose, buffer, body(kind, plant.running()), light);
        for (char letter : kind.optionals().toCharArray()) {
            draw(renderer, pose, buffer, extra(kind, letter, plant.hasExtra(letter)), light);
        }
        pose.popPose();
    }

    private static void draw(ModelBlockRenderer renderer, PoseStack pose, VertexConsumer buffer,
                             ModelResourceLocation id, int light) {
        // Models are fetched by id each draw, so every id built here must also appear in MODELS.
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(id);
        // A null state and empty model data request quads with no block context, and a white tint
        // leaves texture colours unchanged.
        renderer.renderModel(pose.last(), buffer, null, model, 1, 1, 1, light, OverlayTexture.NO_OVERLAY,
            ModelData.EMPTY, RenderType.cutout());
    }

    @Override
    public int getViewDistance() {
        return 192; // drawn from far away
    }

    @Override
    public AABB getRenderBoundingBox(PlantBlockEntity blockEntity) {
        // Covers the structure around the controller, so it is not culled while visible.
        BlockPos pos = blockEntity.getBlockPos();
        // The box is 7 blocks wide on x and z, running from 3 below to 4 above the controller's
        // coordinate, and 4 blocks tall from its base. It ignores facing, so it has the same
        // extent on every side.
        return new AABB(pos.getX() - 3, pos.getY(), pos.getZ() - 3, pos.getX() + 4, pos.getY() + 4, pos.getZ() + 4);
    }
}
