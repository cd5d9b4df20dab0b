/*
 * Keeps a client-side build preview for at most one controller block and draws it every frame.
 * show() and hide() set or drop the target. onTick compares the controller's plan with the world
 * every RECHECK ticks and copies the missing slots and the wrong positions into static lists. It
 * hides the preview when the level, the dimension or the controller's block entity no longer fits.
 * onRender reads those lists, keeps entries that are in range and on the chosen layer, and draws
 * five passes, each flushed with endBatch before the next: ghost models, veil boxes, red fills, a
 * glow seen through walls, and outlines.
 */
package com.obnerel.streettrade.client.preview;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obnerel.streettrade.multiblock.BuildPlan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Shows what is still to be built for one controller.
 *
 * Missing blocks are drawn as translucent ghosts of their model under a veil,
 * and blocks standing where they should not are marked in red: a fill, a glow
 * drawn through walls, and a thick outline. An optional layer filter limits
 * both to one layer of the plan.
 */
@EventBusSubscriber(modid = "streettrade", value = Dist.CLIENT)
public final class BuildPreview {
    private BuildPreview() {}

    private static final int RECHECK = 5; // ticks between compares

    private static final double RANGE = 48.0; // blocks from the camera that are drawn

    private static final float GHOST_ALPHA = 0.45F; // see-through, so the real blocks around stay visible
    private static final float GHOST_SCALE = 0.96F; // so a face next to a real block does not z-fight it

    // The veil over the missing blocks: a light tint box per block, faces shared
    // with another missing block left out.
    private static final float VEIL_SCALE = 0.98F;
    /**
     * Packed as 0xRRGGBB; box() splits it into channels between 0 and 1.
     */
    private static final int VEIL_COLOR = 0xD8ECFF;
    private static final float VEIL_ALPHA = 0.32F;

    // Blocks in the way: a red fill slightly larger than the block.
    private static final float WRONG_SCALE = 1.04F;
    private static final int WRONG_COLOR = 0xE01010;
    private static final float WRONG_ALPHA = 0.40F;

    // A larger, fainter red box drawn without the depth test, so blocks in the way
    // show through walls.
    private static final float WRONG_GLOW_SCALE = 1.30F;
    private static final float WRONG_GLOW_ALPHA = 0.22F;

    // A red outline round every block in the way.
    private static final double OUTLINE_INFLATE = 0.06; // sticks out past the block
    /**
     * Used as the line width of THICK_LINES.
     */
    private static final double OUTLINE_WIDTH = 8.0;
    private static final float OUTLINE_RED = 1.0F;
    private static final float OUTLINE_GREEN = 0.30F;
    private static final float OUTLINE_BLUE = 0.30F;


    /** Shows every layer. */
    public static final int ALL_LAYERS = -1;

    @Nullable private static BlockPos controller;
    @Nullable private static ResourceKey<Level> dimension;
    /** The plan from the last compare. */
    @Nullable private static BuildPlan plan;
    /**
     * Both lists are replaced as a whole on each compare, and show() and hide() empty them.
     */
    private static final List<BuildPlan.Slot> missing = new ArrayList<>();
    private static final List<BlockPos> wrong = new ArrayList<>();
    private static int untilCheck;
    /**
     * show() and hide() leave this unchanged, so a chosen layer carries over to the next
     * controller shown.
     */
    private static int layer = ALL_LAYERS;

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * The trailing null asks getQuads for the quads not tied to a face, so every quad of the model
     * is drawn.
     */
    private static final Direction[] FACES_AND_NONE = { Direction.DOWN, Direction.UP,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null };

    public static boolean showing(BlockPos pos) {
        // Always false while nothing is shown, because controller is null then.
        return pos.equals(controller);
    }

    public static void toggle(BlockPos pos) {
        // Toggling the controller that is shown hides it; any other position switches the preview
        // to that controller.
        if (showing(pos)) hide(); else show(pos);
    }

    /** The layer shown, or {@link #ALL_LAYERS}. */
    public static int layer() {
        return layer;
    }

    /**
     * Steps the shown layer through the plan's layers, with "all layers" as
     * one more stop in the cycle.
     */
    public static void stepLayer(int layers, int direction) {
        // +1 so ALL_LAYERS is a position like any other in the cycle
        int stop = Math.floorMod(Math.min(layer, layers - 1) + 1 + direction, layers + 1);
        layer = stop - 1;
    }

    /** Shows only the given layer, or all with {@link #ALL_LAYERS}. */
    public static void showLayer(int chosen) {
        layer = chosen;
    }

    public static void show(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Stores an immutable copy, so a mutable position passed in cannot move the preview
        // afterwards.
        controller = pos.immutable();
        dimension = mc.level.dimension();
        plan = null; // compare on the very next tick
        untilCheck = 0;
        missing.clear();
        wrong.clear();
    }

    public static void hide() {
        controller = null;
        dimension = null;
        plan = null;
        missing.clear();
        wrong.clear();
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        BlockPos pos = controller;
        if (pos == null) return;
        Level level = Minecraft.getInstance().level;
        // Leaving the world or changing dimension drops the preview.
        if (level == null || level.dimension() != dimension) {
            hide();
            return;
        }
        // show() sets untilCheck to 0, so the first compare runs at once. After that the counts go
        // 4, 3, 2, 1 with early returns, and the compare runs again at 0, every fifth tick.
        if (--untilCheck > 0) return;
        untilCheck = RECHECK;

        if (!level.isLoaded(pos)) return; // unloaded, not gone: look again later
        // The preview ends when the position no longer holds a BuildPlan.Source or the source
        // reports standing().
        if (!(level.getBlockEntity(pos) instanceof BuildPlan.Source source) || source.standing()) {
            hide();
            return;
        }
        // Compare the controller's plan against the world.
        BuildPlan made = source.buildPlan();
        // The plan is kept so onRender can ask it which layer each position is on.
        plan = made;
        BuildPlan.Comparison found = made
                .compare(level);
        missing.clear();
        missing.addAll(found.missing());
        wrong.clear();
        wrong.addAll(found.wrong());
    }

    private static boolean visible(BuildPlan plan, BlockPos pos) {
        // plan.layer(pos) is compared with the chosen layer only when one layer is selected.
        return layer < 0 || plan.layer(pos) == layer;
    }

    @SubscribeEvent
    static void onRender(RenderLevelStageEvent event) {
        BuildPlan plan = BuildPreview.plan;
        // Nothing is drawn outside AFTER_PARTICLES, before the first compare has set plan, or when
        // both lists are empty.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || controller == null || plan == null
                || (missing.isEmpty() && wrong.isEmpty())) return;
        Minecraft mc = Minecraft.getInstance();

        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Squared range: 48² = 2304, compared with the squared distance from the camera to each
        // block centre.
        double range2 = RANGE * RANGE;
        List<BuildPlan.Slot> shown = new ArrayList<>();
        Set<BlockPos> shownAt = new HashSet<>(); // for finding faces shared between shown slots
        for (BuildPlan.Slot slot : missing) {
            // shownAt also includes slots whose ghost is null, so they still get a veil and still
            // hide faces shared with them.
            if (slot.pos().distToCenterSqr(camera) <= range2 && visible(plan, slot.pos())) {
                shown.add(slot);
                shownAt.add(slot.pos());
            }
        }

        // ---- the ghost: every missing block as its real model, translucent
        final RenderType ghostType = Sheets.translucentCullBlockSheet();
        VertexConsumer ghosts = buffers.getBuffer(ghostType);
        for (BuildPlan.Slot slot : shown) {
            BlockPos pos = slot.pos();
            BlockState ghost = slot.ghost();
            // A slot with no ghost state gets no model, but its veil is still drawn below.
            if (ghost == null) continue;
            BakedModel model = mc.getBlockRenderer().getBlockModel(ghost);
            pose.pushPose();
            // Moves to the block centre relative to the camera, scales, and moves back half a
            // block, so the model shrinks about its centre: at 0.96 it spans 0.02 to 0.98 of the
            // block.
            pose.translate(pos.getX() - camera.x + 0.5, pos.getY() - camera.y + 0.5, pos.getZ() - camera.z + 0.5);
            pose.scale(GHOST_SCALE, GHOST_SCALE, GHOST_SCALE);
            pose.translate(-0.5, -0.5, -0.5);
            PoseStack.Pose last = pose.last();
            for (Direction face : FACES_AND_NONE) {
                // Reseeding before each face's quad list makes random model choices the same on
                // every frame.
                RANDOM.setSeed(42L);
                for (BakedQuad quad : model.getQuads(ghost, face, RANDOM, ModelData.EMPTY, null)) {
                    // A white tint keeps the model's own colours; only the alpha is lowered.
                    ghosts.putBulkData(last, quad, 1.0F, 1.0F, 1.0F, GHOST_ALPHA, 0xF000F0, OverlayTexture.NO_OVERLAY);
                }
            }
            pose.popPose();
        }
        // The ghosts are flushed before the veil, so the veil blends over them.
        buffers.endBatch(ghostType);

        // Taken after every push has been popped, so this is the base pose; box() already gives
        // coordinates relative to the camera.
        Matrix4f matrix = pose.last().pose();

        // ---- the veil: only the outer faces of the missing blocks; a face against
        // another shown missing block is left out.
        VertexConsumer veil = buffers.getBuffer(PreviewTypes.VEIL);
        for (BuildPlan.Slot slot : shown) {
            // With shownAt as the skip set, two missing blocks side by side give 10 faces instead
            // of 12, because the face between them is left out.
            box(veil, matrix, slot.pos(), camera, VEIL_SCALE, VEIL_COLOR, VEIL_ALPHA, shownAt);
        }
        buffers.endBatch(PreviewTypes.VEIL);

        // ---- blocks in the way: a red fill, within range and the shown layer
        List<BlockPos> shownWrong = new ArrayList<>();
        // This uses the same render type as the veil, but passes a null skip set, so all six faces
        // of each red box are drawn.
        VertexConsumer fill = buffers.getBuffer(PreviewTypes.VEIL);
        for (BlockPos pos : wrong) {
            if (pos.distToCenterSqr(camera) <= range2 && visible(plan, pos)) {
                shownWrong.add(pos);
                // At 1.04 the fill reaches 0.02 past each face of the real block, so it sits just
                // outside that block.
                box(fill, matrix, pos, camera, WRONG_SCALE, WRONG_COLOR, WRONG_ALPHA, null);
            }
        }
        buffers.endBatch(PreviewTypes.VEIL);

        // ---- the glow, drawn without the depth test so it shows through walls
        VertexConsumer far = buffers.getBuffer(PreviewTypes.THROUGH);
        for (BlockPos pos : shownWrong) {
            // At 1.30 the glow reaches 0.15 past each face.
            box(far, matrix, pos, camera, WRONG_GLOW_SCALE, WRONG_COLOR, WRONG_GLOW_ALPHA, null);
        }
        buffers.endBatch(PreviewTypes.THROUGH);

        // ---- the outline: thick red lines round every block in the way
        VertexConsumer trace = buffers.getBuffer(PreviewTypes.THICK_LINES);
        for (BlockPos pos : shownWrong) {
            // The unit box inflated by 0.06 on every side is 1.12 wide, then moved so it is
            // relative to the camera.
            AABB box = new AABB(pos).inflate(OUTLINE_INFLATE).move(-camera.x, -camera.y, -camera.z);
            LevelRenderer.renderLineBox(pose, trace, box, OUTLINE_RED, OUTLINE_GREEN, OUTLINE_BLUE, 1.0F);
        }
        buffers.endBatch(PreviewTypes.THICK_LINES);
    }

    /**
     * A shaded box round the block, scaled about its centre. Faces whose
     * neighbour is in {@code skip} are left out.
     */
    private static void box(VertexConsumer out, Matrix4f matrix, BlockPos pos, Vec3 camera,
                            float scale, int rgb, float alpha, @Nullable Set<BlockPos> skip) {
        // For example, at scale 0.98, h is 0.49, so each box runs from the block centre minus 0.49
        // to the centre plus 0.49.
        float h = scale / 2.0F;
        float x0 = (float) (pos.getX() + 0.5 - camera.x) - h, x1 = x0 + scale;
        float y0 = (float) (pos.getY() + 0.5 - camera.y) - h, y1 = y0 + scale;
        float z0 = (float) (pos.getZ() + 0.5 - camera.z) - h, z1 = z0 + scale;

        // For example, WRONG_COLOR gives r = 224/255 ≈ 0.878 and g = b = 16/255 ≈ 0.063.
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;

        for (Direction face : Direction.values()) {
            // A face whose neighbour is in the skip set lies between two shown boxes and is left
            // out.
            if (skip != null && skip.contains(pos.relative(face))) continue; // interior face
            // Bottom faces are darkest and top faces brightest; for example, red 0.878 becomes
            // about 0.70 on a bottom face.
            float shade = face == Direction.DOWN ? 0.80F : face == Direction.UP ? 1.0F : 0.92F;
            float fr = r * shade, fg = g * shade, fb = b * shade;

            // The default branch draws EAST, the only direction left.
            switch (face) {
                case DOWN  -> quad(out, matrix, fr, fg, fb, alpha, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
                case UP    -> quad(out, matrix, fr, fg, fb, alpha, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
                case NORTH -> quad(out, matrix, fr, fg, fb, alpha, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
                case SOUTH -> quad(out, matrix, fr, fg, fb, alpha, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
                case WEST  -> quad(out, matrix, fr, fg, fb, alpha, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
                default    -> quad(out, matrix, fr, fg, fb, alpha, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
            }
        }
    }

    private static void quad(VertexConsumer out, Matrix4f matrix, float r, float g, float b, float alpha, float... xyz) {
        // Reads the first 12 values as four x, y, z vertices of one quad; every vertex gets the
        // same colour.
        for (int i = 0; i < 12; i += 3) {
            out.addVertex(matrix, xyz[i], xyz[i + 1], xyz[i + 2]).setColor(r, g, b, alpha);
        }
    }

    /** The render types of the preview overlay. */
    private static final class PreviewTypes extends RenderType {
        /**
         * QUADS with a 65536-size buffer. The flags leave crumbling off and turn on sorting before
         * upload, for translucent blending. COLOR_WRITE keeps these boxes out of the depth buffer,
         * and NO_CULL shows both sides of each face.
         */
        static final RenderType VEIL = create(
                "streettrade_preview_veil",
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS, 65536, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
                        .createCompositeState(false));

        /** Translucent quads drawn without the depth test. */
        static final RenderType THROUGH = create(
                "streettrade_preview_through",
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS, 16384, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));

        /** Thick lines, with view-offset layering so they do not z-fight the block they sit on. */
        static final RenderType THICK_LINES = create(
                "streettrade_preview_lines",
                DefaultVertexFormat.POSITION_COLOR_NORMAL,
                VertexFormat.Mode.LINES, 4096, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
                        .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(OUTLINE_WIDTH)))
                        .setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setCullState(RenderStateShard.NO_CULL)
                        .createCompositeState(false));

        /**
         * RenderType has no no-argument constructor, so the subclass must declare one that passes
         * through to super. The subclass exists to reach the protected create() and the state
         * shards used above.
         */
        private PreviewTypes(String name, VertexFormat format, VertexFormat.Mode mode, int capacity,
                             boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, capacity, crumbling, sort, setup, clear);
        }
    }
}
