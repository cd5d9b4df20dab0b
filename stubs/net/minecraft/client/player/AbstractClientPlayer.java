// Stand-in for Minecraft's AbstractClientPlayer, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** A player as drawn on the client; carries the skin. */
public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    /** The default wide skin, used until a skin is set. */
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"),
            null, null, null, PlayerSkin.Model.WIDE, true);

    private PlayerSkin skin = DEFAULT_SKIN;

    /** Spawns at the origin facing south (the real one reads the level's shared spawn). */
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    /** Sets the skin (what the player-info lookup supplies in the real client). */
    public void setSkin(PlayerSkin skin) {
        this.skin = skin;
    }
}
