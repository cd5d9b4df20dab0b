// Stand-in for Minecraft's LocalPlayer, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The player this client controls. Abstract in the stand-in, like {@code ClientLevel}: a driver
 * supplies a concrete subclass.
 */
public abstract class LocalPlayer extends AbstractClientPlayer {
    protected LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
