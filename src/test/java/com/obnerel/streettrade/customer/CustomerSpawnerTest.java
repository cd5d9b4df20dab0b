/*
 * Customers spawn in villages: a village built of a bell and eight villagers, a player
 * standing at the bell. The level's ticks alone post the customer spawner's tick, which finds the
 * bell as the village's meeting point and tops the village up to its cap, a third of its villagers.
 */
package com.obnerel.streettrade.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.tycooncitizens.api.CitizenAPI;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class CustomerSpawnerTest {

    /** Four spawner rounds in a village of eight villagers bring it its three customers and no more. */
    @Test
    void aVillageOfABellAndVillagersGetsItsCustomers() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        ServerLevel level = boot.overworld();
        BlockPos bell = new BlockPos(-8000, 1, 8000);
        for (BlockPos floor : BlockPos.betweenClosed(bell.offset(-24, -1, -24), bell.offset(24, -1, 24))) {
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        level.setBlock(bell, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 0; i < 8; i++) {
            Villager villager = EntityType.VILLAGER.create(level);
            villager.moveTo(bell.getX() - 3.5 + i, bell.getY(), bell.getZ() + 3.5);
            level.addFreshEntity(villager);
        }
        ServerPlayer player = new ServerPlayer(boot.server(), level, new GameProfile(UUID.randomUUID(), "visitor"));
        player.moveTo(bell.getX() + 0.5, bell.getY(), bell.getZ() + 1.5);
        level.addNewPlayer(player);
        try {
            for (int tick = 0; tick < 2400; tick++) boot.server().tick(() -> true);
        } finally {
            player.discard();
        }

        assertEquals(3, CitizenAPI.find(level, new AABB(bell).inflate(64), StreetPeople.CUSTOMER).size(),
                "a third of eight villagers come as customers");
    }
}
