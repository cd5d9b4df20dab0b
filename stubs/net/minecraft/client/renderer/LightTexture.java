// Stand-in for Minecraft's LightTexture, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer;

/** Packing of block and sky light (0 to 15 each) into one int, as vertex light coordinates. */
public class LightTexture {
    /** Block 15, sky 15. */
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightTexture() {}

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    public static int sky(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }
}
