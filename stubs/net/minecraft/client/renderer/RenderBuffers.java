// Stand-in for Minecraft's RenderBuffers, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer;

/** The client's shared buffer sources. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
