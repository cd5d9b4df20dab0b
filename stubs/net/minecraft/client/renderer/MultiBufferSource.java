// Stand-in for Minecraft's MultiBufferSource, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashSet;
import java.util.Set;

/** Hands out a vertex buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * A buffer source that keeps track of which types have open (unflushed) batches. The buffers
     * it hands out discard their vertices.
     */
    public static class BufferSource implements MultiBufferSource {
        private final Set<RenderType> open = new LinkedHashSet<>();

        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            open.add(type);
            return DiscardingConsumer.INSTANCE;
        }

        /** Flushes every open batch. */
        public void endBatch() {
            open.clear();
        }

        /** Flushes the batch of one type. */
        public void endBatch(RenderType type) {
            open.remove(type);
        }

        /** The types with vertices not yet flushed, in the order they were opened. */
        public Set<RenderType> openBatches() {
            return Set.copyOf(open);
        }
    }

    /** A vertex consumer that accepts and drops everything. */
    final class DiscardingConsumer implements VertexConsumer {
        static final DiscardingConsumer INSTANCE = new DiscardingConsumer();

        private DiscardingConsumer() {}

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
