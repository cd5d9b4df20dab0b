/*
 * Jade tooltips: Jade calls the plugin's register and registerClient, then for a looked-at
 * station runs the registered data provider on the server and the registered block component on
 * the client with the data the server sent. A dehydrator loaded with one fresh mushroom reads
 * "loaded" and what it would make, at which grade.
 */
package com.obnerel.streettrade.jadeintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.authlib.GameProfile;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.station.StationBlock;
import com.obnerel.streettrade.station.StationBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;

class StreetTradeJadePluginTest {

    /** The station's provider and component are registered, and together they show its readout. */
    @Test
    void stationReadoutReachesTheTooltip() {
        Map<Class<?>, IServerDataProvider<BlockAccessor>> data = new HashMap<>();
        Map<Class<?>, IBlockComponentProvider> components = new HashMap<>();
        StreetTradeJadePlugin plugin = new StreetTradeJadePlugin();
        plugin.register((provider, type) -> data.put(type, provider));
        plugin.registerClient((provider, type) -> components.put(type, provider));
        assertNotNull(data.get(StationBlockEntity.class), "a data provider for stations");
        assertNotNull(components.get(StationBlock.class), "a tooltip component for stations");

        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        ServerLevel level = boot.overworld();
        BlockPos pos = new BlockPos(-4400, 1, 4400);
        level.setBlock(pos, ModBlocks.DEHYDRATOR.get().defaultBlockState(), 3);
        ServerPlayer player = new ServerPlayer(boot.server(), level, new GameProfile(UUID.randomUUID(), "looker"));
        ItemStack mushroom = new ItemStack(ModItems.FRESH_MUSHROOM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, mushroom);
        level.getBlockState(pos).useItemOn(mushroom, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));

        CompoundTag sent = new CompoundTag();
        data.get(StationBlockEntity.class).appendServerData(sent, looking(level, pos, new CompoundTag()));
        List<String> lines = new ArrayList<>();
        components.get(StationBlock.class).appendTooltip(
                line -> lines.add(line.getString()),
                looking(level, pos, sent), option -> true);

        assertEquals(List.of("Loaded", "Would make 1 Dried Mushroom", "Quality: Standard"), lines);
    }

    /** What Jade hands the providers for the block at pos, with the data the server sent. */
    private static BlockAccessor looking(Level level, BlockPos pos, CompoundTag serverData) {
        return new BlockAccessor() {
            @Override public Level getLevel() { return level; }
            @Override public CompoundTag getServerData() { return serverData; }
            @Override public BlockState getBlockState() { return level.getBlockState(pos); }
            @Override public BlockEntity getBlockEntity() { return level.getBlockEntity(pos); }
            @Override public BlockPos getPosition() { return pos; }
        };
    }
}
