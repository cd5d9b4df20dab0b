/*
 * A stranger's click on a cellar lab, with crates in hand or with an empty hand,
 * opens no machine screen, while the owner's does. And a tier-2 lab broken as a player drops
 * an item that keeps the tier, so whoever places it has a tier-2 lab recorded in CellarLabs.
 */
package com.obnerel.streettrade.cellar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class CellarLabBlockTest {

    /** A stranger gets no screen with crates in hand nor with an empty hand; the owner gets it. */
    @Test
    void aStrangersClickOpensNoScreen() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        ServerLevel level = boot.overworld();
        BlockPos pos = new BlockPos(-5130, 1, 5130);
        level.setBlock(pos, ModBlocks.CELLAR_LAB.get().defaultBlockState(), 3);
        ServerPlayer owner = player(boot, pos, "cook");
        ServerPlayer stranger = player(boot, pos, "snoop");
        ((CellarLabBlockEntity) level.getBlockEntity(pos)).setOwner(owner.getUUID());
        GameTestHelper clicks = new GameTestHelper(level, pos, new AABB(pos));

        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COCA_CRATE.get(), 3));
        clicks.useBlock(BlockPos.ZERO, stranger);
        assertFalse(stranger.containerMenu instanceof MachineMenu, "crates in hand: no screen");
        assertEquals(3, stranger.getMainHandItem().getCount(), "the crates stay in hand");
        stranger.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        clicks.useBlock(BlockPos.ZERO, stranger);
        assertFalse(stranger.containerMenu instanceof MachineMenu, "empty hand: no screen");
        clicks.useBlock(BlockPos.ZERO, owner);
        assertTrue(owner.containerMenu instanceof MachineMenu, "the owner gets the screen");
    }

    /** The dropped item of a tier-2 lab places a tier-2 lab, recorded for its new owner. */
    @Test
    void aBrokenLabKeepsItsTierInTheDrop() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        ServerLevel level = boot.overworld();
        BlockPos pos = new BlockPos(-5160, 1, 5160);
        ServerPlayer cook = player(boot, pos, "cook");
        place(cook, new ItemStack(ModBlocks.CELLAR_LAB_ITEM.get()), pos);
        ((CellarLabBlockEntity) level.getBlockEntity(pos)).setTier(level, 2);
        cook.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        cook.gameMode.destroyBlock(pos);

        ItemEntity drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1),
                e -> e.getItem().is(ModBlocks.CELLAR_LAB_ITEM.get())).get(0);
        ServerPlayer buyer = player(boot, pos, "buyer");
        place(buyer, drop.getItem(), pos);
        assertEquals(2, CellarLabs.get(level).best(buyer.getUUID()), "the placed lab counts at tier 2");
    }

    /** A player standing on the block at pos. */
    private static ServerPlayer player(Launcher.Boot boot, BlockPos pos, String name) {
        ServerPlayer player = new ServerPlayer(boot.server(), boot.overworld(), new GameProfile(UUID.randomUUID(), name));
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        return player;
    }

    /** The player uses the stack on the spot pos, placing its block there. */
    private static void place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }
}
