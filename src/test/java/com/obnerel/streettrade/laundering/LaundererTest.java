/*
 * Laundering with a launderer: a player right-clicks a launderer citizen (the citizen
 * interact event that StreetPeople routes to Launderer) while carrying dirty cash. All the dirty
 * cash is taken and clean cash comes back, less the launderer's own cut of 20 to 30 percent.
 */
package com.obnerel.streettrade.laundering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class LaundererTest {

    /** A right-click washes all the dirty cash carried, and the launderer keeps his cut. */
    @Test
    void laundererWashesTheDirtyCashLessHisCut() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        ServerLevel level = boot.overworld();
        CitizenEntity launderer = StreetPeople.spawn(level, new BlockPos(-4100, 1, 4100), StreetPeople.LAUNDERER);
        assertNotNull(launderer, "a launderer citizen spawns");
        ServerPlayer player = new ServerPlayer(boot.server(), level, new GameProfile(UUID.randomUUID(), "washer"));
        for (ItemStack notes : MoneyAPI.dirtyCash(100_000)) player.getInventory().add(notes);

        assertEquals(InteractionResult.SUCCESS, launderer.interact(player, InteractionHand.MAIN_HAND));

        int cut = Launderer.cutPercent(launderer);
        assertTrue(cut >= 20 && cut <= 30, "a cut in the default band: " + cut);
        assertEquals(0, MoneyAPI.dirtyCashCarried(player), "all the dirty cash is taken");
        assertEquals(100_000L * (100 - cut) / 100, MoneyAPI.cashCarried(player), "clean cash less the cut");
    }
}
