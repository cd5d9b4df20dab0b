/*
 * Coca shrub: a coca seed used on farmland plants the shrub, and the level's random ticks
 * alone grow it, a stage now and then, until it is ripe.
 */
package com.obnerel.streettrade.coca;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class CocaCropBlockTest {

    /** Planted under the open sky, the shrub ripens from level ticks (about 57,000 on average). */
    @Test
    void aPlantedSeedRipensFromLevelTicks() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        ServerLevel level = boot.overworld();
        // The farmland goes in first so the seed has soil to plant on; the shrub then stands in
        // the block above it.
        BlockPos soil = new BlockPos(-8400, 0, 8400);
        level.setBlock(soil, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = new ServerPlayer(boot.server(), level, new GameProfile(UUID.randomUUID(), "farmer"));
        ItemStack seed = new ItemStack(ModItems.COCA_SEED.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, seed);
        // The hit lands on the soil's top face, half a block above its centre, as a player's click
        // on the farmland's top would.
        seed.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(soil).add(0.0, 0.5, 0.0), Direction.UP, soil, false)));
        BlockPos shrub = soil.above();
        // Age 0 is checked before any tick, so it shows the planting alone.
        assertEquals(0, level.getBlockState(shrub).getValue(CocaCropBlock.AGE), "the seed planted a young shrub");

        // The loop ends once AGE reaches 3. The 400,000-tick cap is about seven times the
        // 57,000-tick average, so a run of slow random rolls seldom fails the test.
        for (int tick = 0; tick < 400_000 && level.getBlockState(shrub).getValue(CocaCropBlock.AGE) < 3; tick++) {
            // Each call runs one whole server tick, which includes the level's random ticks, the
            // only thing here that grows the shrub.
            boot.server().tick(() -> true);
        }
        assertEquals(ModBlocks.COCA_CROP.get(), level.getBlockState(shrub).getBlock(), "the shrub still stands");
        assertEquals(3, level.getBlockState(shrub).getValue(CocaCropBlock.AGE), "and it is ripe");
    }
}
