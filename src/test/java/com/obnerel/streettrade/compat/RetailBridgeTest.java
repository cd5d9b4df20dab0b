/*
 * The retail bridge: with the retail mod loaded, common setup registers the cover shop's
 * shelf as a retail fixture. Through that fixture a shopper's goods go onto a placed cover shop's
 * shelf, show as its goods and come off it again.
 */
package com.obnerel.streettrade.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.tycoonretail.api.RetailAPI;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class RetailBridgeTest {

    /** The cover shop is a retail fixture whose put, goods and take work its shelf. */
    @Test
    void coverShopShelfIsARetailFixture() {
        ServerLevel level = Launcher.start(Dist.DEDICATED_SERVER).overworld();
        RetailAPI.Fixture fixture = RetailAPI.fixture(ModBlockEntities.COVER_SHOP.get());
        assertNotNull(fixture, "common setup registered the cover shop");
        BlockPos pos = new BlockPos(-4300, 1, 4300);
        level.setBlock(pos, ModBlocks.COVER_SHOP.get().defaultBlockState(), 3);
        BlockEntity shop = level.getBlockEntity(pos);

        assertTrue(fixture.put(shop, new ItemStack(Items.APPLE)), "a single legal item goes on the shelf");
        assertEquals(1, fixture.goods(shop).size());
        assertTrue(fixture.goods(shop).get(0).is(Items.APPLE), "the shelf offers the apple");
        assertTrue(fixture.take(shop, new ItemStack(Items.APPLE)).is(Items.APPLE), "a shopper takes it");
        assertTrue(fixture.goods(shop).isEmpty(), "the shelf is empty again");
    }
}
