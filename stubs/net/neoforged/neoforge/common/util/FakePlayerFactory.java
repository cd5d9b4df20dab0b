// Stand-in for NeoForge's FakePlayerFactory, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** Hands out one fake player per level and profile id, made on first use. */
public class FakePlayerFactory {
    private static final GameProfile MINECRAFT =
            new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private record Key(ServerLevel level, UUID id) {
    }

    /** The shared "[Minecraft]" fake player of the level. */
    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, MINECRAFT);
    }

    /** The fake player for the profile in the level. */
    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile.getId()), k -> new FakePlayer(level, profile));
    }

    /** Forgets the fake players of a level that is unloading. */
    public static void unloadLevel(ServerLevel level) {
        PLAYERS.keySet().removeIf(k -> k.level() == level);
    }

    private FakePlayerFactory() {
    }
}
