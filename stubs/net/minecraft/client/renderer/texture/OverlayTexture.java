// Stand-in for Minecraft's OverlayTexture, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (hurt flash, white flash). */
public class OverlayTexture {
    /** u 0, v 10: no tint. */
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {}

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
