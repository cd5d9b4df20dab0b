// Stand-in for NeoForge's FakePlayer, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/** A server player with no client behind it; it takes no damage. */
public class FakePlayer extends net.minecraft.server.level.ServerPlayer {

    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name);
    }

    /** Fake players take no damage. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }
}
