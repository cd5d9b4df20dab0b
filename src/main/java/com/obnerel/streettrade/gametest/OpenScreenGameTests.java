/*
 * Game tests that drive the device screens on the server: each places a device on the test
 * platform, opens it by an empty-hand click, the open key or MachineMenu.create, and checks what
 * the screen opens, starts or hands out. Two helpers do the setup. throughScreen opens a
 * MachineMenu for a throwaway player at the device, runs one click and copies whatever reached
 * that player's inventory to the target player. withPlayer supplies a ScreenPlayer, which keeps
 * the menu it opens in containerMenu so the test can inspect and click it, and closes that menu
 * once the test body returns.
 */
package com.obnerel.streettrade.gametest;

import com.mojang.authlib.GameProfile;
import com.obnerel.streettrade.automation.AutoMachine;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.drying.DryingRackBlockEntity;
import com.obnerel.streettrade.hash.HashPressBlockEntity;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.network.StreetTradeNetwork;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.plant.PlantBlockEntity;
import com.obnerel.streettrade.plant.PlantKind;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.shrooms.DehydratorBlockEntity;

import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/** Every station opens with the empty hand — the later taps through the screen. */
@PrefixGameTestTemplate(false)
@GameTestHolder("streettrade")
public class OpenScreenGameTests {
    private static final String PLATFORM = "gametest_platform";
    /**
     * AT is relative to the test structure; helper.setBlock and useBlock take it as is, while
     * player placement, openFromKey and MachineMenu.create need the world position from
     * helper.absolutePos.
     */
    private static final BlockPos AT = new BlockPos(2, 1, 2);

    /** Presses a button on the device screen; what the screen hands out goes to {@code to}. */
    static void press(GameTestHelper helper, BlockPos pos, Player to, int button) {
        // The button index goes straight to clickMenuButton; the hash press test below passes 0 to
        // turn the screw.
        throughScreen(helper, pos, to, (menu, player) -> menu.clickMenuButton(player, button));
    }

    /** Takes from a slot of the device screen; what comes out goes to {@code to}. */
    static void take(GameTestHelper helper, BlockPos pos, Player to, int field) {
        // The field is passed as the slot index, with button 0 and ClickType.PICKUP, a plain left
        // click; throughScreen reads only the player's inventory afterwards, so the test sees a
        // result only if the menu puts the taken items there.
        throughScreen(helper, pos, to, (menu, player) -> menu.clicked(field, 0, ClickType.PICKUP, player));
    }

    /** Opens the device screen for a fresh player with an empty inventory, runs the action and hands the result to {@code to}. */
    private static void throughScreen(GameTestHelper helper, BlockPos pos, Player to, Action action) {
        // A separate player does the clicking, so the target player gets only the copied result
        // and never has to stand at the device.
        ServerPlayer player = StreetTradeGameTests.freshPlayer(helper, "screen");
        BlockPos at = helper.absolutePos(pos);
        // Standing one block above the device's centre keeps it within the reach that
        // MachineMenu.create checks; the key test below shows create returning null when too far.
        player.setPos(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5);
        // Emptied first so that every stack found after the action came from the screen, for
        // example exactly two dried buds from the rack.
        player.getInventory().clearContent();
        MachineMenu menu = MachineMenu.create(1, player, at);
        // A null menu means no screen could be opened here; failing with the position is clearer
        // than the NullPointerException the action would throw.
        if (menu == null) throw new GameTestAssertException("no device screen at " + pos);
        action.run(menu, player);
        // Only the main inventory list is scanned, and each stack is copied before it is added to
        // the target.
        for (ItemStack stack : player.getInventory().items) if (!stack.isEmpty()) to.getInventory().add(stack.copy());
        // Emptied again so the throwaway player is left holding nothing the screen handed out.
        player.getInventory().clearContent();
    }

    /**
     * One step on an already opened menu, so press and take share all of the setup in
     * throughScreen.
     */
    private interface Action {
        void run(MachineMenu menu, ServerPlayer player);
    }

    /** A fake player that keeps the menu it opens on the server, so the tests can look at it and click it. */
    private static final class ScreenPlayer extends FakePlayer {
        ScreenPlayer(ServerLevel level, GameProfile profile) { super(level, profile); }

        public OptionalInt openMenu(@Nullable MenuProvider provider) {
            return keep(provider);
        }

        @Override
        public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extra) {
            return keep(provider);
        }

        /**
         * Builds the menu with the fixed id 1 and makes it the current containerMenu; a null
         * provider or a provider that returns no menu gives OptionalInt.empty() and leaves
         * containerMenu unchanged, which is how the tests see that no screen opened.
         */
        private OptionalInt keep(@Nullable MenuProvider provider) {
            AbstractContainerMenu menu = provider == null ? null : provider.createMenu(1, getInventory(), this);
            if (menu == null) return OptionalInt.empty();
            containerMenu = menu;
            return OptionalInt.of(1);
        }

        @Override
        public void closeContainer() {
            // Closing only falls back to the inventory menu, so a test can tell no screen is open
            // by containerMenu == inventoryMenu.
            containerMenu = inventoryMenu;
        }
    }

    /** Runs the test with a screen-keeping player standing on the given place, and closes its screen afterwards. */
    private static void withPlayer(GameTestHelper helper, BlockPos pos, java.util.function.Consumer<ServerPlayer> test) {
        // A random profile id means the player owns nothing at first, which the owner test relies
        // on.
        ServerPlayer player = new ScreenPlayer(helper.getLevel(),
                new GameProfile(java.util.UUID.randomUUID(), "screens"));
        BlockPos at = helper.absolutePos(pos);
        player.setPos(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5);
        player.getInventory().clearContent();
        test.accept(player);
        // Closed after the body, so a screen opened in one withPlayer call does not carry over.
        player.closeContainer();
    }

    @GameTest(template = PLATFORM)
    public static void emptyHandOpensTheScreen(GameTestHelper helper) {
        // Each device replaces the previous one at AT in turn, so one player at one spot checks
        // them all.
        List<Block> devices = List.of(
                ModBlocks.DRYING_RACK.get(), ModBlocks.SCALE.get(), ModBlocks.SIEVE.get(),
                ModBlocks.HASH_PRESS.get(), ModBlocks.PILL_PRESS.get(), ModBlocks.DEHYDRATOR.get(),
                ModBlocks.EXTRACTION_BARREL.get(), ModBlocks.LAB_BENCH.get(), ModBlocks.LAB_OVEN.get(),
                ModBlocks.MIXING_TABLE.get());
        withPlayer(helper, AT, player -> {
            for (Block device : devices) {
                helper.setBlock(AT, device);
                helper.useBlock(AT, player);
                helper.assertTrue(player.containerMenu instanceof MachineMenu, device + ": the empty hand opens the screen");
                // Closed before the next device so a leftover MachineMenu cannot make the next
                // assertion pass.
                player.closeContainer();
            }
        });
        helper.succeed();
    }

    /** The open key checks the reach to the clicked block; on a plant, a part is the clicked place for its controller. */
    @GameTest(template = PLATFORM)
    public static void openKeyChecksTheReachToTheClickedBlock(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.DEHYDRATOR.get());
        BlockPos at = helper.absolutePos(AT);
        withPlayer(helper, AT, player -> {
            // About ten blocks south of the block's centre, too far for the key to open anything.
            player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 10.5);
            StreetTradeNetwork.openFromKey(player, at);
            helper.assertTrue(!(player.containerMenu instanceof MachineMenu),
                    "ten blocks away the key opens nothing");
            // Two blocks away the same key must open the screen, so only the distance differs
            // between the two checks.
            player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 2.5);
            StreetTradeNetwork.openFromKey(player, at);
            helper.assertTrue(player.containerMenu instanceof MachineMenu,
                    "next to it the key opens the screen");
            player.closeContainer();
        });

        // The plant: find the part farthest from the controller
        helper.setBlock(AT, net.minecraft.world.level.block.Blocks.AIR);
        PlantBlockEntity plant = StreetTradeGameTests.buildPlant(helper, PlantKind.EXTRACTION, Direction.NORTH, "");
        BlockPos controller = plant.getBlockPos();
        BlockPos part = null;
        // Scans a 9 by 9 by 9 cube around the controller and keeps the StructurePartBlock with the
        // largest squared distance; immutable() is needed because betweenClosed reuses one mutable
        // position.
        for (BlockPos p : BlockPos.betweenClosed(controller.offset(-4, -4, -4), controller.offset(4, 4, 4))) {
            if (helper.getLevel().getBlockState(p).getBlock() instanceof StructurePartBlock
                    && (part == null || p.distSqr(controller) > part.distSqr(controller))) part = p.immutable();
        }
        helper.assertTrue(part != null, "the plant has parts");

        // Copied to a final local because the lambda below cannot capture the reassigned part.
        BlockPos farPart = part;
        withPlayer(helper, AT, player -> {
            // A step outward from the far part: the key there opens the controller
            int ox = farPart.getX() - controller.getX();
            int oz = farPart.getZ() - controller.getZ();
            // Steps along the axis with the larger offset: ox 3, oz -1 gives dx 1, dz 0; ox 1, oz
            // -3 gives dx 0, dz -1; ox 0, oz 0 gives dx 0, dz 1.
            double dx = Math.abs(ox) >= Math.abs(oz) && ox != 0 ? Math.signum(ox) : 0;
            double dz = dx == 0 ? (oz >= 0 ? 1 : -1) : 0;
            // 1.5 blocks beyond the far part, on the side away from the controller, so the part is
            // near and the controller farther.
            player.setPos(farPart.getX() + 0.5 + dx * 1.5, farPart.getY(), farPart.getZ() + 0.5 + dz * 1.5);
            StreetTradeNetwork.openFromKey(player, farPart);
            // The opened menu must point at the controller, not at the clicked part.
            helper.assertTrue(player.containerMenu instanceof MachineMenu menu && menu.pos().equals(controller),
                    "the key on a near part opens the controller");
            player.closeContainer();

            // Beyond the controller's reach: the part is still close enough
            player.setPos(farPart.getX() + 0.5 + dx * 7.5, farPart.getY() + 0.5, farPart.getZ() + 0.5 + dz * 7.5);
            helper.assertTrue(player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(controller)) > 64,
                    "the controller is beyond 8 blocks");
            // Given the part as the clicked place, create measures reach from the part, and
            // stillValid must agree so the screen does not close at once.
            MachineMenu viaPart = MachineMenu.create(1, player, controller, farPart);
            helper.assertTrue(viaPart != null && viaPart.stillValid(player),
                    "through the part the screen opens and stays");
            // With no part given, reach is measured to the controller and create returns null.
            helper.assertTrue(MachineMenu.create(1, player, controller) == null,
                    "without the part the controller is too far");
        });
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void emptyHandNoLongerStarts(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.DEHYDRATOR.get());
        DehydratorBlockEntity dehydrator = helper.getBlockEntity(AT);
        // Five fresh mushrooms are loaded before the click, so a started batch would show up as
        // busy.
        dehydrator.add(ModItems.FRESH_MUSHROOM.get(), 5);
        withPlayer(helper, AT, player -> {
            helper.useBlock(AT, player);
            // Not busy with all five still loaded proves the click only opened the screen.
            helper.assertTrue(!dehydrator.isBusy() && dehydrator.loaded(ModItems.FRESH_MUSHROOM.get()) == 5,
                    "the click opened the screen and started nothing");
            // ... and the Start button on the screen starts the batch
            // Button 0 is Start here; clickMenuButton must report true and the dehydrator must
            // then be busy.
            helper.assertTrue(player.containerMenu instanceof MachineMenu menu && menu.clickMenuButton(player, 0)
                            && dehydrator.isBusy(),
                    "Start on the screen starts the batch");
        });
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void hashPressRunsFromTheScreen(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.HASH_PRESS.get());
        HashPressBlockEntity press = helper.getBlockEntity(AT);
        // Ten kief in the press before the button is pressed.
        press.addKief(10);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        press(helper, AT, owner, 0);
        helper.assertTrue(press.isPressing(), "the button turned the screw");
        // Field 1 is tried while the press is still pressing; it must hand out no hash and leave
        // the press running.
        take(helper, AT, owner, 1);
        helper.assertTrue(press.isPressing() && owner.getInventory().countItem(ModItems.HASH.get()) == 0,
                "nothing comes out before the plate is done");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void dryingRackGivesFromTheFields(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.DRYING_RACK.get());
        if (!(helper.getBlockEntity(AT) instanceof DryingRackBlockEntity rack)) {
            throw new GameTestAssertException("no drying rack");
        }
        // The assertions below expect this to leave two dried buds behind field 1 and some trim
        // behind field 2 at once.
        rack.hang(2, helper.getLevel().getGameTime(), 0);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        take(helper, AT, owner, 1);
        helper.assertTrue(owner.getInventory().countItem(ModItems.DRIED_WEED_BUD.get()) == 2,
                "the dry field gives both branches");
        take(helper, AT, owner, 2);
        helper.assertTrue(owner.getInventory().countItem(ModItems.WEED_TRIM.get()) > 0,
                "the trim field gives the trim");
        helper.succeed();
    }

    /** Automatic devices open only for their owner. */
    @GameTest(template = PLATFORM)
    public static void autoMachineOpensOnlyForItsOwner(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.AUTO_SCALE.get());
        if (!(helper.getBlockEntity(AT) instanceof AutoMachine machine)) {
            throw new GameTestAssertException("no automatic device");
        }
        withPlayer(helper, AT, player -> {
            // Someone else owns the device
            machine.core().setOwner(java.util.UUID.randomUUID());
            helper.useBlock(AT, player);
            helper.assertTrue(!(player.containerMenu instanceof MachineMenu), "a stranger gets no screen");
            // Now the player owns it
            machine.core().setOwner(player.getUUID());
            helper.useBlock(AT, player);
            helper.assertTrue(player.containerMenu instanceof MachineMenu, "the owner gets the screen");
        });
        helper.succeed();
    }

    /** The dispatch station opens no screen; a click hands its wares back to the owner. */
    @GameTest(template = PLATFORM)
    public static void dispatchStationOpensNoScreen(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.DISPATCH_STATION.get());
        // The station must be both an AutoMachine and a DispatchBoxBlockEntity; both owner fields
        // are set below.
        if (!(helper.getBlockEntity(AT) instanceof AutoMachine machine) || !(machine instanceof DispatchBoxBlockEntity box)) {
            throw new GameTestAssertException("no dispatch station");
        }
        withPlayer(helper, AT, player -> {
            machine.core().setOwner(player.getUUID());
            box.setOwner(player.getUUID());
            // One click on the empty box, then one with a lot in it
            helper.useBlock(AT, player);
            // Two ounce packs of weed go into the box; the check below expects both back in the
            // player's inventory.
            box.add(Grade.with(new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 2), 0), 2L, 27);
            helper.useBlock(AT, player);
            // ScreenPlayer changes containerMenu only when a menu opens, so equality with
            // inventoryMenu means neither click opened one.
            helper.assertTrue(player.containerMenu == player.inventoryMenu, "no screen opens");
            helper.assertTrue(box.lots().isEmpty()
                            && player.getInventory().countItem(ModItems.pack("weed", PackSize.OUNCE)) == 2,
                    "the ware comes back");
        });
        helper.succeed();
    }
}
