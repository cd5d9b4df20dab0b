// Stand-in for Minecraft's CustomPacketPayload, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A mod's packet body, named by its {@link Type}. */
public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /** The id a payload kind is registered and sent under. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
