/*
 * Job 40, shell company: with autoBook on, the block's server ticker books the clean money onto the
 * owner's bank account by itself, every autoBookTicks, while the owner is offline.
 */
package com.obnerel.streettrade.laundering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class ShellCompanyBlockTest {

    /** A day after dirty cash went in, the ticks alone bring the washed money to the bank. */
    @Test
    void theTickerBooksCleanMoneyByItself() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        ServerLevel level = boot.overworld();
        BlockPos pos = new BlockPos(-4600, 1, 4600);
        level.setBlock(pos, ModBlocks.SHELL_COMPANY.get().defaultBlockState(), 3);
        ShellCompanyBlockEntity company = (ShellCompanyBlockEntity) level.getBlockEntity(pos);
        UUID owner = UUID.randomUUID();
        company.setUp(owner, level.random);
        company.fill(100_000L, level.getGameTime());

        long end = level.getGameTime() + 24_000L + 1_200L;
        while (level.getGameTime() < end) boot.server().tick(() -> true);

        long booked = MoneyAPI.balance(boot.server(), AccountId.ofPlayer(owner));
        assertTrue(booked > 0, "washed money reached the owner's account");
        assertEquals(0L, company.clean(), "nothing clean is left waiting in the block");
    }
}
