// Stand-in for Minecraft's BakedQuad, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/** One baked face: packed vertex data, tint index and facing. */
public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    protected final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.shade = shade;
    }
}
