// Stand-in for Minecraft's AbstractTexture, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.texture;

/** A GPU texture. No GL here, so its id stays -1 (never uploaded). */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    /** The GL texture id; -1 while not uploaded. */
    public int getId() {
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
    }
}
