/*
 * The guide book from the start: the client boot's join logs its server player in (NeoForge's logged-in
 * event), and he holds the guide book set to streettrade:guide. Ordered first among the client
 * tests, because ClientScreensTest empties that player's inventory before each of its tests.
 */
package com.obnerel.streettrade.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
@Order(1)
class GuideBookJoinTest {

    /** The player the client joins as holds exactly one guide book, from his login. */
    @Test
    void theJoinedPlayerHoldsTheBook() {
        Launcher.Boot boot = Launcher.start(Dist.CLIENT);
        ServerPlayer player = boot.server().getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
        List<ItemStack> held = player.getInventory().items.stream().filter(s -> !s.isEmpty()).toList();
        assertEquals(1, held.size(), "the book alone: " + held);
        CompoundTag book = (CompoundTag) held.get(0).save(player.registryAccess());
        assertEquals("patchouli:guide_book", book.getString("id"));
        assertEquals("streettrade:guide", book.getCompound("components").getString("patchouli:book"));
    }
}
