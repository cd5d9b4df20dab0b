/*
 * Shell company: with autoBook on, the block's server ticker books the clean money onto the
 * owner's bank account by itself, every autoBookTicks, while the owner is offline. And
 * a tier-2 company broken as a player drops an item that places a tier-2 company again.
 */
package com.obnerel.streettrade.laundering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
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

    /** Broken by its owner, a tier-2 company drops an item that places a tier-2 company. */
    @Test
    void aBrokenCompanyKeepsItsTierInTheDrop() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        ServerLevel level = boot.overworld();
        BlockPos pos = new BlockPos(-4630, 1, 4630);
        ServerPlayer player = new ServerPlayer(boot.server(), level, new GameProfile(UUID.randomUUID(), "front"));
        BlockHitResult spot = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        level.setBlock(pos, ModBlocks.SHELL_COMPANY.get().defaultBlockState(), 3);
        ShellCompanyBlockEntity company = (ShellCompanyBlockEntity) level.getBlockEntity(pos);
        company.setUp(player.getUUID(), level.random);
        company.setTier(2);
        player.gameMode.destroyBlock(pos);

        ItemStack drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1),
                e -> e.getItem().is(ModBlocks.SHELL_COMPANY_ITEM.get())).get(0).getItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, drop);
        drop.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, spot));
        assertEquals(2, ((ShellCompanyBlockEntity) level.getBlockEntity(pos)).tier(), "placed back at tier 2");
    }
}
