/*
 * Suppliers: talking to a supplier sends his state to the client, whose handler opens the
 * supplier screen. Machine screen and open key: an empty-hand click opens the machine
 * screen on the client with the client's copy of the menu, and the open key on a multiblock part
 * sends the open request, upon which the server opens the controller's screen. Runs on a client
 * boot, as the player the client plays as.
 */
package com.obnerel.streettrade.client;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.obnerel.streettrade.multiblock.BuildPlan;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.plant.PlantBlockEntity;
import com.obnerel.streettrade.plant.PlantKind;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.supplier.Supplier;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
class ClientScreensTest {
    private final Minecraft mc = Minecraft.getInstance();
    private ServerLevel level;
    /** The server player the client plays as. */
    private ServerPlayer player;

    @BeforeEach
    void join() {
        level = Launcher.start(Dist.CLIENT).overworld();
        player = level.getServer().getPlayerList().getPlayer(mc.player.getUUID());
        player.getInventory().clearContent();
        mc.setScreen(null);
    }

    /** A click on a seed supplier shows his offers on the client. */
    @Test
    void theSuppliersStateReachesItsScreen() {
        CitizenEntity supplier = StreetPeople.spawn(level, new BlockPos(40, 1, 40), Supplier.role(SupplierType.SEEDS));
        player.setPos(41.5, 1, 40.5);
        supplier.interact(player, InteractionHand.MAIN_HAND);
        assertTrue(mc.screen instanceof SupplierScreen screen && screen.entityId() == supplier.getId(), "the supplier's screen");
    }

    /** The empty hand on a dehydrator opens its screen over the client's copy of the menu. */
    @Test
    void anEmptyHandOpensTheMachineScreen() {
        BlockPos at = new BlockPos(-40, 1, 40);
        level.setBlock(at, ModBlocks.DEHYDRATOR.get().defaultBlockState(), 3);
        player.setPos(-39.5, 1, 40.5);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        BlockState state = level.getBlockState(at);
        if (!state.useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit).consumesAction()) {
            state.useWithoutItem(level, player, hit);
        }
        assertTrue(mc.screen instanceof MachineScreen screen && screen.getMenu().pos().equals(at), "the dehydrator's screen");
        assertSame(mc.player.containerMenu, ((MachineScreen) mc.screen).getMenu(), "the client's menu");
    }

    /** The open key aimed at a casing of a formed extraction plant opens the plant's screen. */
    @Test
    void theKeyOnAPartOpensItsController() {
        BlockPos controller = new BlockPos(40, 2, -40);
        level.setBlock(controller, ModBlocks.EXTRACTION_PLANT.get().defaultBlockState(), 3);
        for (BuildPlan.Slot slot : PlantKind.EXTRACTION.shape().plan(controller, Direction.NORTH, PlantKind.EXTRACTION::blockFor).slots()) {
            if (slot.ghost() != null) level.setBlock(slot.pos(), slot.ghost(), 3);
        }
        ((PlantBlockEntity) level.getBlockEntity(controller)).checkStructure();
        BlockPos casing = controller.east();
        player.setPos(casing.getX() + 1.5, 2, casing.getZ() - 1.5);
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(casing), Direction.UP, casing, false);
        MachineKey.OPEN.setKey(InputConstants.Type.KEYSYM.getOrCreate(79));
        KeyMapping.click(MachineKey.OPEN.getKey());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(mc.screen instanceof MachineScreen screen && screen.getMenu().pos().equals(controller), "the plant's screen");
    }
}
