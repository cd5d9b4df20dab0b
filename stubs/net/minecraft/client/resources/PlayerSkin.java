// Stand-in for Minecraft's PlayerSkin, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** A player's skin: texture, optional cape and elytra textures, and arm model. */
public record PlayerSkin(ResourceLocation texture, @Nullable String textureUrl, @Nullable ResourceLocation capeTexture,
                         @Nullable ResourceLocation elytraTexture, Model model, boolean secure) {

    /** The arm model: slim (3 px arms) or wide ("default"). */
    public enum Model {
        SLIM("slim"),
        WIDE("default");

        private final String id;

        Model(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }
}
