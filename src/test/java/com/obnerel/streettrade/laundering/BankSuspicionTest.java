/*
 * Bank suspicion: the dirty-deposit listener that the StreetTrade constructor hands to the
 * money mod hears a player bank dirty cash at an ATM. With the report chance at its top (a
 * deposit far above the safe amount, the chance cap raised to 1), the deposit is reported: half
 * of it is fined off the account, the village at the ATM heats up, and the record starts over.
 */
package com.obnerel.streettrade.laundering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.police.VillageHeat;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class BankSuspicionTest {

    /** $6,000 dirty at an ATM is reported: a $3,000 fine and 5 heat on the village there. */
    @Test
    void aBigDirtyDepositIsReported() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        ServerLevel level = boot.overworld();
        ServerPlayer player = new ServerPlayer(boot.server(), level, new GameProfile(UUID.randomUUID(), "depositor"));
        for (ItemStack notes : MoneyAPI.dirtyCash(600_000)) player.getInventory().add(notes);
        BlockPos atm = new BlockPos(-4200, 1, 4200);
        double heatBefore = VillageHeat.get(level).heat(level, atm);

        Config.BANK_MAX_CHANCE.set(1.0);
        try {
            assertEquals(600_000L, MoneyAPI.bankCash(player, atm), "the ATM banks the notes");
        } finally {
            Config.BANK_MAX_CHANCE.set(Config.BANK_MAX_CHANCE.getDefault());
        }

        assertEquals(300_000L, MoneyAPI.balance(player), "fined 50% of the deposit");
        assertEquals(5.0, VillageHeat.get(level).heat(level, atm) - heatBefore, 1e-9, "heat per report");
        assertEquals(0.0, BankSuspicion.get(level).watched(level, player.getUUID()), "the record starts over");
    }
}
