/*
 * Job 55, the guide book on first login: a player logs in (NeoForge's logged-in event on the game
 * bus). The book is Patchouli's item, and Patchouli is not installed here, so no book is given
 * and the player is not marked as served: he still gets the book once Patchouli is added.
 */
package com.obnerel.streettrade.guide;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class GuideBookTest {

    /** Without Patchouli a login gives nothing and leaves the player unmarked. */
    @Test
    void withoutPatchouliNoBookAndNoMark() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        GameProfile profile = new GameProfile(UUID.randomUUID(), "reader");
        ServerPlayer player = new ServerPlayer(boot.server(), boot.overworld(), profile);

        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        assertTrue(player.getInventory().isEmpty(), "no book is given");
        assertFalse(player.getPersistentData().getCompound("PlayerPersisted").getBoolean("streettrade_guide_given"),
                "not marked as given");
    }
}
