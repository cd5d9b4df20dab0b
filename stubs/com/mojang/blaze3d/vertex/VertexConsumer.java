// Stand-in for Minecraft's VertexConsumer, written from the mod's calls; see README.md (stubs/).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A sink for vertices, written fluently: {@code addVertex(...).setColor(...).setUv(...)}.
 * The default methods do the matrix arithmetic and forward to the abstract ones.
 */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    /** Transforms (x, y, z) by {@code matrix} before adding it. */
    default VertexConsumer addVertex(Matrix4f matrix, float x, float y, float z) {
        Vector3f v = matrix.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x(), v.y(), v.z());
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F),
                (int) (alpha * 255.0F));
    }

    /** Copies a baked quad's vertices, tinted; the stand-in's quads carry no geometry to copy. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue,
                             float alpha, int packedLight, int packedOverlay) {
    }
}
