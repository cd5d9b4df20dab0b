// Stand-in for NeoForge's IClientFluidTypeExtensions, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** How a fluid type looks on the client: its textures and tint. Every method has a default. */
public interface IClientFluidTypeExtensions {
    /** The look of a fluid that names nothing. */
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    /** ARGB tint of the textures; opaque white by default. */
    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    @Nullable
    default ResourceLocation getStillTexture() {
        return null;
    }

    @Nullable
    default ResourceLocation getFlowingTexture() {
        return null;
    }

    @Nullable
    default ResourceLocation getOverlayTexture() {
        return null;
    }
}
