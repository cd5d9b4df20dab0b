// Stand-in for Minecraft's GlStateManager, written from the mod's calls; see README.md (stubs/).
package com.mojang.blaze3d.platform;

/** OpenGL state calls; there is no GL context here, so they do nothing and read back 0. */
public class GlStateManager {
    private GlStateManager() {}

    public static void _bindTexture(int texture) {
    }

    /** A level parameter of the bound texture; always 0 without GL. */
    public static int _getTexLevelParameter(int target, int level, int parameter) {
        return 0;
    }
}
