/*
 * The guide book on first login: a player logs in (NeoForge's logged-in event on the game
 * bus) and gets Patchouli's guide book set to the book streettrade:guide. He logs out (saved) and in
 * again (loaded into a new player): the second login gives no second book.
 */
package com.obnerel.streettrade.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class GuideBookTest {

    /** The first login gives the guide book once; a login after a save and load gives none. */
    @Test
    void firstLoginGivesTheBookOnce() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        GameProfile profile = new GameProfile(UUID.randomUUID(), "reader");
        ServerPlayer player = new ServerPlayer(boot.server(), boot.overworld(), profile);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        CompoundTag saved = player.saveWithoutId(new CompoundTag());
        ServerPlayer again = new ServerPlayer(boot.server(), boot.overworld(), profile);
        again.load(saved);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(again));

        List<ItemStack> held = again.getInventory().items.stream().filter(s -> !s.isEmpty()).toList();
        assertEquals(1, held.size(), "one book, from the first login only: " + held);
        CompoundTag book = (CompoundTag) held.get(0).save(again.registryAccess());
        assertEquals("patchouli:guide_book", book.getString("id"));
        assertEquals(1, book.getInt("count"));
        assertEquals("streettrade:guide", book.getCompound("components").getString("patchouli:book"));
    }
}
