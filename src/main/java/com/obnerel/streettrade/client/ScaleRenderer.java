package com.obnerel.streettrade.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obnerel.streettrade.packing.ScaleBlock;
import com.obnerel.streettrade.packing.ScaleBlockEntity;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Draws a small pile of buds on the scale's pan and the weight readout on its LCD.
 * One bud is shown per 6 counted, up to five.
 */
public class ScaleRenderer implements BlockEntityRenderer<ScaleBlockEntity> {

    private final ItemRenderer itemRenderer;
    private final Font font;

    public ScaleRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
        this.font = context.getFont();
    }

    // Pile anchors in model pixels (x, z) at the metal's top surface; up to 5 visible buds.
    private static final float[][] PILE = {
            {8f, 9f}, {6.6f, 7.6f}, {9.6f, 10.4f}, {9.5f, 7.5f}, {6.5f, 10.5f}
    };
    private static final float PAN_TOP = 1.9f;
    private static final float ITEM_SCALE = 0.3f;
    // The little LCD screen on the panel's left half.
    private static final float LCD_TOP = 1.56f;
    private static final float TEXT_RIGHT_X = 7.2f;
    private static final float TEXT_CENTER_Z = 4.45f;
    private static final float TEXT_HEIGHT_PX = 1.05f;
    private static final int INK = 0xFF2C3428;

    @Override
    public void render(ScaleBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        Direction facing = be.getBlockState().getValue(ScaleBlock.FACING);
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Turns the model about the block centre so the pan and LCD follow FACING; translating
        // back keeps the block's corner at the origin.
        pose.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
        pose.translate(-0.5, 0, -0.5);

        int buds = be.buds();
        // One bud per started group of 6, capped at five: 1..6 show one, 7..12 two, 25 or more
        // show all five, and zero shows none.
        int shown = buds == 0 ? 0 : Math.min(PILE.length, 1 + (buds - 1) / 6);
        ItemStack bud = new ItemStack(be.material().weighedItem());
        for (int i = 0; i < shown; i++) {
            pose.pushPose();
            // Slightly above the pan, each bud stacked a little higher than the last.
            pose.translate(PILE[i][0] / 16d, (PAN_TOP + 0.05f + i * 0.02f) / 16d, PILE[i][1] / 16d);
            pose.mulPose(Axis.YP.rotationDegrees(i * 71));
            // Lays the flat item sprite down onto the pan.
            pose.mulPose(Axis.XP.rotationDegrees(90));
            pose.scale(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
            itemRenderer.renderStatic(bud, ItemDisplayContext.FIXED, packedLight, packedOverlay,
                    pose, buffer, be.getLevel(), (int) be.getBlockPos().asLong() + i);
            pose.popPose();
        }

        // Locale.ROOT keeps the decimal point a dot whatever the client's language; 12 buds reads
        // "12.0".
        String text = String.format(java.util.Locale.ROOT, "%.1f", buds * 1.0);
        float ts = 0.009374999F;
        // Width in model pixels: font width times the text scale times 16, so it can be added to
        // TEXT_RIGHT_X.
        float tw = font.width(text) * ts * 16f;
        pose.pushPose();
        // Right-aligned on the LCD: shift right by the text width, then draw mirrored.
        pose.translate((TEXT_RIGHT_X + tw) / 16d, 0.09799999642372131, 0.3109374940395355);
        pose.mulPose(Axis.XP.rotationDegrees(90));
        // Negative scale flips the glyphs so text reads the right way up after the XP rotation; it
        // also mirrors X, which is why the origin sits at the right edge.
        pose.scale(-ts, -ts, -ts);
        Matrix4f mat = pose.last().pose();
        font.drawInBatch(text, 0, 0, INK, false, mat, buffer,
                Font.DisplayMode.POLYGON_OFFSET, 0, packedLight);
        pose.popPose();

        pose.popPose();
    }
}
