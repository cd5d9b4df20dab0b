// Stand-in for Minecraft's TextureManager, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The textures by id. Unknown ids get an empty texture, registered on first use. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture under an id; an id nobody registered gets an empty (never uploaded) one. */
    public AbstractTexture getTexture(ResourceLocation id) {
        return textures.computeIfAbsent(id, key -> new AbstractTexture() {});
    }

    /** Drops and closes the texture under an id. */
    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** Whether a texture is registered under the id. */
    public boolean hasTexture(ResourceLocation id) {
        return textures.containsKey(id);
    }
}
