/*
 * Exercises the street trade devices inside NeoForge game tests. Each test places blocks on the
 * gametest_platform template and drives the block entities, the MachineView screen model or
 * MachineMenu directly. Time is passed as explicit game-time arguments, so finished states are
 * reached by asking at now plus a large offset rather than by waiting ticks. Tests that use the
 * fake player clear its inventory before they start and again in a finally block, so item counts
 * begin at zero. The save and load checks delete keys such as StartedAt and Powered from written
 * tags to show that data without them still loads into a usable state.
 */
package com.obnerel.streettrade.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.obnerel.streettrade.hash.HashPressBlockEntity;
import com.obnerel.streettrade.lab.LabBenchBlockEntity;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.recipe.ProcessingRecipe;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.shrooms.DehydratorBlock;
import com.obnerel.streettrade.shrooms.DehydratorBlockEntity;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

// Game tests for the street trade devices (stations, screens, menus and redstone).
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    /**
     * Checks the dehydrator's item handler from outside. Slot 0 accepts only fresh mushrooms, up
     * to 32. Slot 1 yields only finished results. Nothing moves either way while a batch runs.
     */
    @GameTest(template = "gametest_platform")
    public static void stationHandlerKeepsTheRules(GameTestHelper helper) {
        BlockPos at = new BlockPos(2, 1, 2);
        helper.setBlock(at, ModBlocks.DEHYDRATOR.get());
        DehydratorBlockEntity dryer = (DehydratorBlockEntity) helper.getBlockEntity(at);
        // The capability lookup needs the absolute world position, not the template-relative one
        // given to setBlock; a null side asks for the handler without naming a face.
        IItemHandler handler = helper.getLevel().getCapability(
                Capabilities.ItemHandler.BLOCK, helper.absolutePos(at), null);
        helper.assertTrue(handler != null, "the dehydrator has an item handler");

        // Mushrooms go in, kief does not.
        ItemStack mushrooms = Grade.with(new ItemStack(ModItems.FRESH_MUSHROOM.get(), 40), 3);
        // Offering 40 with room for 32 returns 8. With simulate true, the assertion also requires
        // the loaded count to stay 0, so simulation must leave the block entity untouched.
        helper.assertTrue(handler.insertItem(0, mushrooms, true).getCount() == 8
                && dryer.loaded(ModItems.FRESH_MUSHROOM.get()) == 0, "simulating changes nothing");
        helper.assertTrue(handler.insertItem(0, mushrooms, false).getCount() == 8, "32 of 40 go in");
        // A refused item comes back whole, here the single kief, rather than as an empty stack.
        helper.assertTrue(handler.insertItem(0, new ItemStack(ModItems.KIEF.get()), false).getCount() == 1,
                "kief is refused");
        // Slot 0 is insert-only: asking it for 64 returns empty, so loaded ingredients can leave
        // only as results.
        helper.assertTrue(handler.extractItem(0, 64, false).isEmpty(), "ingredients do not come back out");

        // While it runs nothing goes in and nothing comes out.
        long start = helper.getLevel().getGameTime();
        // A non-null return is what these tests treat as a started batch; the 32 mushrooms loaded
        // above are what it runs on.
        helper.assertTrue(dryer.start(start, 1000L) != null, "starts");
        // Slot 1 is the output and stays empty while the batch exists but is not done.
        helper.assertTrue(handler.extractItem(1, 64, false).isEmpty(), "nothing comes out while it runs");
        helper.assertTrue(handler.insertItem(0, new ItemStack(ModItems.FRESH_MUSHROOM.get()), false)
                .getCount() == 1, "nothing goes in while it runs");

        // Done, five are taken — still at their grade — and the rest frees the station.
        ItemStack five = dryer.extractResult(0, 5, false, start + 10_000_000L);
        // Asking at start plus ten million ticks puts the batch well past done. The grade 3 set on
        // the input by Grade.with carries through to the dried result.
        helper.assertTrue(five.getCount() == 5 && five.is(ModItems.DRIED_MUSHROOM.get())
                && Grade.of(five) == 3, "five dried, still top: " + five);
        // Taking 5 of 32 leaves 27, and the station still counts as busy while any result remains
        // inside.
        helper.assertTrue(dryer.isBusy(), "27 are still inside");
        // Asking for 64 hands over only the 27 left, and emptying the output is what clears busy.
        helper.assertTrue(dryer.extractResult(0, 64, false, start + 10_000_000L).getCount() == 27
                && !dryer.isBusy(), "the rest frees the station");
        helper.succeed();
    }

    /**
     * Pins the dehydrator's comparator reading against load level and batch state, and checks that
     * a powered neighbour starts a batch.
     */
    @GameTest(template = "gametest_platform")
    public static void comparatorAndRedstoneOnAStation(GameTestHelper helper) {
        BlockPos at = new BlockPos(2, 1, 2);
        helper.setBlock(at, ModBlocks.DEHYDRATOR.get());
        DehydratorBlockEntity dryer = (DehydratorBlockEntity) helper.getBlockEntity(at);
        long now = helper.getLevel().getGameTime();

        // The signal follows what is inside: empty reads 0, one reads 1, full reads 14.
        helper.assertTrue(dryer.signal(now) == 0, "empty reads 0");
        dryer.add(ModItems.FRESH_MUSHROOM.get(), 1);
        helper.assertTrue(dryer.signal(now) == 1, "one mushroom reads 1, got " + dryer.signal(now));
        dryer.add(ModItems.FRESH_MUSHROOM.get(), 31);
        // 1 plus 31 fills the 32-item capacity. A full load reads 14, which keeps 15 free as the
        // distinct done value checked below.
        helper.assertTrue(dryer.signal(now) == 14, "full reads 14, got " + dryer.signal(now));

        // A lit neighbour starts it; while it runs the comparator reads 0, when done 15.
        helper.setBlock(at.north(), Blocks.REDSTONE_BLOCK);
        // Placing the redstone block sends the dehydrator a neighbour update, and that update
        // alone starts the batch; the RUNNING block state property follows it.
        helper.assertTrue(dryer.isBusy(), "the signal started the batch");
        helper.assertBlockProperty(at, DehydratorBlock.RUNNING, true);
        // A non-negative startedAt shows the batch recorded when it began; while running, the
        // reading drops to 0 whatever the load.
        helper.assertTrue(dryer.signal(now) == 0 && dryer.startedAt() >= 0L, "running reads 0");
        helper.assertTrue(dryer.signal(now + 10_000_000L) == 15, "done reads 15");
        helper.succeed();
    }

    /**
     * Round-trips a lab bench and a hash press through their saved tags after deleting StartedAt.
     * A running batch without a start time must keep running and still be collectable.
     */
    @GameTest(template = "gametest_platform")
    public static void devicesFromBeforeTheScreensLoad(GameTestHelper helper) {
        RegistryAccess provider = helper.getLevel().registryAccess();
        // BlockPos.ZERO and the default state build block entities off-level only to save and load
        // them; they are never placed.
        LabBenchBlockEntity oldBench = new LabBenchBlockEntity(BlockPos.ZERO,
                ModBlocks.LAB_BENCH.get().defaultBlockState());
        oldBench.add(ModItems.COCA_PASTE.get(), 3, 2);
        oldBench.add(ModItems.REAGENT.get(), 2);
        oldBench.add(ModItems.PRECURSOR.get(), 5);
        // start(100, 50) begins at game time 100; the ticksLeft check after loading expects the 50
        // back.
        helper.assertTrue(oldBench.start(100L, 50L) != null, "starts");

        // A bench saved without a start time loads as a batch that is still running.
        CompoundTag saved = oldBench.saveWithoutMetadata(provider);
        helper.assertTrue(saved.contains("StartedAt"), "a running batch saves when it started");
        // Deleting the key yields a tag that holds a running batch but no start time, which is the
        // case this test loads.
        saved.remove("StartedAt");
        LabBenchBlockEntity loaded = new LabBenchBlockEntity(BlockPos.ZERO,
                ModBlocks.LAB_BENCH.get().defaultBlockState());
        loaded.loadWithComponents(saved, provider);
        // Without StartedAt the bench reports a negative start time and at game time 100 still has
        // the full 50 ticks left, so the absent time counts as not yet begun rather than finished.
        helper.assertTrue(loaded.isBusy() && loaded.startedAt() < 0L && loaded.ticksLeft(100L) == 50L,
                "the old batch runs on");
        // After the start, one coca paste is still loaded, counted both overall and at grade 2,
        // and all five precursor remain. Loading therefore keeps leftovers apart from the batch.
        helper.assertTrue(loaded.loaded(ModItems.COCA_PASTE.get()) == 1
                && loaded.loaded(ModItems.COCA_PASTE.get(), 2) == 1
                && loaded.loaded(ModItems.PRECURSOR.get()) == 5, "what waited still waits");

        // The collected batch is six grams at grade 2.
        List<ItemStack> drops = loaded.collect(10_000_000L);
        // Collecting far in the future yields a single stack of six at grade 2, the grade given to
        // the coca paste.
        helper.assertTrue(drops.size() == 1 && drops.get(0).getCount() == 6
                && Grade.of(drops.get(0)) == 2, "six grams: " + drops);

        // An idle station writes no start time.
        CompoundTag idle = loaded.saveWithoutMetadata(provider);
        // Once collected the bench is idle and the key is absent, so StartedAt is written only for
        // a running batch.
        helper.assertTrue(!idle.contains("StartedAt"), "an idle station writes nothing new");

        // The same for the press: a pressing under the plate survives the old save.
        HashPressBlockEntity oldPress = new HashPressBlockEntity(BlockPos.ZERO,
                ModBlocks.HASH_PRESS.get().defaultBlockState());
        // addKief(4, 1) puts 4 grams at grade 1, which pressing(1) reads back after loading.
        oldPress.addKief(4, 1);
        // Unlike the bench's start, the press's start returns a boolean.
        helper.assertTrue(oldPress.start(100L, 50L), "the press starts");
        CompoundTag pressSaved = oldPress.saveWithoutMetadata(provider);
        pressSaved.remove("StartedAt");
        HashPressBlockEntity loadedPress = new HashPressBlockEntity(BlockPos.ZERO,
                ModBlocks.HASH_PRESS.get().defaultBlockState());
        loadedPress.loadWithComponents(pressSaved, provider);
        helper.assertTrue(loadedPress.isPressing() && loadedPress.startedAt() < 0L
                && loadedPress.pressing(1) == 4, "the old pressing is still under the plate");
        // takeHashGraded returns an array indexed by grade; index 1 holds the four grams pressed
        // at grade 1.
        helper.assertTrue(loadedPress.takeHashGraded(10_000_000L)[1] == 4, "four grams of good hash");
        helper.succeed();
    }

    /**
     * Drives each device through its MachineView, the screen-side model used with a player. Checks
     * status, slot display, buttons and what reaches the player's inventory.
     */
    @GameTest(template = "gametest_platform")
    public static void screensDoWhatTheHandDoes(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // FakePlayerFactory hands out a fake player per level that other tests may share, so its
        // inventory is cleared here and in finally before any counts are compared.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            long now = level.getGameTime();

            // Dehydrator: waiting, ready, running, then done reads as output full.
            BlockPos dehydrator = new BlockPos(2, 1, 2);
            helper.setBlock(dehydrator, ModBlocks.DEHYDRATOR.get());
            BlockPos at = helper.absolutePos(dehydrator);
            // Each device block is cast to MachineHost to get its view for the absolute position.
            MachineView dryer = ((MachineHost) ModBlocks.DEHYDRATOR.get()).machineView(level, at);
            // The dehydrator screen has two fields, field 0 showing the load and field 1 the
            // output, and one button.
            helper.assertTrue(dryer != null && dryer.fields().size() == 2 && dryer.buttons() == 1,
                    "station screen: " + dryer);
            helper.assertTrue(dryer.status(now) == MachineStatus.WAITING, "empty waits for goods");
            // insert returns how many items were taken, so 0 means the kief was refused.
            helper.assertTrue(dryer.insert(new ItemStack(ModItems.KIEF.get(), 3), player) == 0,
                    "kief is refused");
            ItemStack drops = Grade.with(new ItemStack(ModItems.FRESH_MUSHROOM.get(), 40), 1);
            // 32 of the 40 grade 1 mushrooms are accepted, the station's capacity, and field 0
            // then shows all 32.
            helper.assertTrue(dryer.insert(drops, player) == 32, "32 of 40 go in");
            helper.assertTrue(dryer.status(now) == MachineStatus.READY
                    && dryer.shown(0, now).getCount() == 32, "ready");
            // Button 0 starts the batch, the same as calling start on the block entity.
            dryer.press(0, player);
            // Progress runs from 0 at the start to 1000 when done; minutes is positive while time
            // remains.
            helper.assertTrue(dryer.status(now) == MachineStatus.RUNNING
                    && dryer.progress(now) == 0 && dryer.minutes(now) > 0, "running: " + dryer.status(now));
            // take on field 1 returns a list, which stays empty until the batch is done.
            helper.assertTrue(dryer.take(1, player).isEmpty(), "not done yet");
            // A finished batch with results still inside reports OUTPUT_FULL rather than a
            // separate done status, with progress at its 1000 cap.
            helper.assertTrue(dryer.status(now + 10_000_000L) == MachineStatus.OUTPUT_FULL
                    && dryer.progress(now + 10_000_000L) == 1000, "done reads as output full");

            // Sieve: the second button shakes everything and the player gets the kief.
            BlockPos sieveBlock = new BlockPos(4, 1, 2);
            helper.setBlock(sieveBlock, ModBlocks.SIEVE.get());
            MachineView sifter = ((MachineHost) ModBlocks.SIEVE.get())
                    .machineView(level, helper.absolutePos(sieveBlock));
            // The sieve screen has two buttons.
            helper.assertTrue(sifter != null && sifter.buttons() == 2, "sieve screen");
            helper.assertTrue(sifter.insert(new ItemStack(ModItems.DRIED_WEED_BUD.get(), 10), player) == 10,
                    "ten buds on the screen");
            // Button 1 shakes all ten buds at once. The kief goes straight to the player, 2 grams
            // from 10 buds.
            sifter.press(1, player);
            helper.assertTrue(count(player, ModItems.KIEF.get()) == 2,
                    "shaking all gives 2 g, got " + count(player, ModItems.KIEF.get()));

            // Hash press: the button starts the pressing and the output shows hash.
            BlockPos pressBlock = new BlockPos(6, 1, 2);
            helper.setBlock(pressBlock, ModBlocks.HASH_PRESS.get());
            MachineView press = ((MachineHost) ModBlocks.HASH_PRESS.get())
                    .machineView(level, helper.absolutePos(pressBlock));
            helper.assertTrue(press.insert(new ItemStack(ModItems.KIEF.get(), 2), player) == 2, "kief in the press");
            press.press(0, player);
            // While pressing, field 1 already previews hash before any hash exists.
            helper.assertTrue(press.status(now) == MachineStatus.RUNNING
                    && press.shown(1, now).is(ModItems.HASH.get()), "pressing");

            // Pill press: ingredients first, then the button runs the pulls.
            BlockPos pillBlock = new BlockPos(2, 1, 4);
            helper.setBlock(pillBlock, ModBlocks.PILL_PRESS.get());
            MachineView pills = ((MachineHost) ModBlocks.PILL_PRESS.get())
                    .machineView(level, helper.absolutePos(pillBlock));
            pills.insert(new ItemStack(ModItems.PILL_POWDER.get(), 2), player);
            // With powder but no binder the status is MISSING rather than READY.
            helper.assertTrue(pills.status(now) == MachineStatus.MISSING, "powder without binder");
            pills.insert(new ItemStack(ModItems.PILL_BINDER.get(), 1), player);
            // With two powder and one binder loaded, button 1 runs the pulls and six pills end up
            // with the player.
            pills.press(1, player);
            helper.assertTrue(count(player, ModItems.PILL.get()) == 6, "two pulls give six pills");

            // Scale: buds on the pan fill the bags put in, the rest comes back.
            BlockPos scaleBlock = new BlockPos(4, 1, 4);
            helper.setBlock(scaleBlock, ModBlocks.SCALE.get());
            MachineView scale = ((MachineHost) ModBlocks.SCALE.get())
                    .machineView(level, helper.absolutePos(scaleBlock));
            // The buds go on the pan at grade 3; all 3 are accepted.
            helper.assertTrue(scale.insert(Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), 3), 3),
                    player) == 3, "three buds on the pan");
            // Inserting bags fills them from the pan at once. Each of the 2 bags takes one bud,
            // and insert returns the 2 bags used.
            helper.assertTrue(scale.insert(new ItemStack(ModItems.EMPTY_BAG.get(), 2), player) == 2,
                    "two bags filled");
            ItemStack bags = ItemStack.EMPTY;
            // The loop keeps the last matching stack, so the check relies on both filled bags
            // stacking into one slot.
            for (ItemStack stack : player.getInventory().items) {
                if (stack.is(ModItems.WEED_BAG.get())) bags = stack;
            }
            // Filled bags keep the grade 3 of the buds that went into them.
            helper.assertTrue(bags.getCount() == 2 && Grade.of(bags) == 3, "two top bags: " + bags);
            // take on field 0 returns the leftover: 3 buds minus 2 bagged leaves 1, still at grade
            // 3.
            List<ItemStack> back = scale.take(0, player);
            helper.assertTrue(back.size() == 1 && back.get(0).getCount() == 1
                    && Grade.of(back.get(0)) == 3, "one bud back");

            // Drying rack: hung buds dry, and nothing comes out before they are done.
            BlockPos rackBlock = new BlockPos(6, 1, 4);
            helper.setBlock(rackBlock, ModBlocks.DRYING_RACK.get());
            MachineView rack = ((MachineHost) ModBlocks.DRYING_RACK.get())
                    .machineView(level, helper.absolutePos(rackBlock));
            // The rack screen has three fields.
            helper.assertTrue(rack != null && rack.fields().size() == 3, "rack screen");
            helper.assertTrue(rack.insert(Grade.with(new ItemStack(ModItems.WEED_BUD.get(), 4), 1),
                    player) == 4, "four hung");
            // Hung buds start drying at once without a button, and field 1 gives nothing until
            // they are dry.
            helper.assertTrue(rack.status(now) == MachineStatus.RUNNING
                    && rack.take(1, player).isEmpty(), "drying");
            helper.succeed();
        } finally {
            player.getInventory().clearContent();
        }
    }

    /**
     * Opens MachineMenu, the one container used by every device, on each device block. Checks the
     * slot layout, shift-click, buttons and the distance rule.
     */
    @GameTest(template = "gametest_platform")
    public static void machineMenuOpensOnEveryDevice(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            List<Block> devices = List.of(ModBlocks.DRYING_RACK.get(), ModBlocks.SCALE.get(),
                    ModBlocks.SIEVE.get(), ModBlocks.HASH_PRESS.get(), ModBlocks.PILL_PRESS.get(),
                    ModBlocks.DEHYDRATOR.get(), ModBlocks.EXTRACTION_BARREL.get(),
                    ModBlocks.LAB_BENCH.get(), ModBlocks.LAB_OVEN.get());
            BlockPos at = new BlockPos(2, 1, 2);
            BlockPos absolute = helper.absolutePos(at);
            // Stands the player centred just above the block so the distance check in open and
            // stillValid passes.
            player.setPos(absolute.getX() + 0.5, absolute.getY() + 1.0, absolute.getZ() + 0.5);

            // Nothing else opens.
            helper.setBlock(at, Blocks.STONE);
            // Both entry points reject a block with no device: open returns false and create
            // returns null.
            helper.assertTrue(!MachineMenu.open(player, absolute)
                    && MachineMenu.create(1, player, absolute) == null, "stone has no screen");

            // Every device opens the same screen, with its fields and the inventory.
            for (Block device : devices) {
                helper.setBlock(at, device);
                MachineMenu menu = MachineMenu.create(1, player, absolute);
                helper.assertTrue(menu != null, device + " has a screen");
                // A sync pass runs on each device before its slots are checked.
                menu.broadcastChanges();
                // The 36 extra slots are the player's main inventory and hotbar, with the device
                // fields first and the player slots after them.
                helper.assertTrue(menu.slots.size() == menu.fields().size() + 36,
                        device + " has its fields and the inventory");
                helper.assertTrue(menu.stillValid(player), device + " stays open");
            }

            // Shift-clicking mushrooms out of the inventory puts them into the machine, and the
            // button starts what is loaded.
            helper.setBlock(at, ModBlocks.DEHYDRATOR.get());
            MachineMenu dryer = MachineMenu.create(1, player, absolute);
            // Inventory index 9 is the first main slot above the hotbar.
            player.getInventory().setItem(9, new ItemStack(ModItems.FRESH_MUSHROOM.get(), 5));
            // Menu slot fields().size() is the first player slot and maps to inventory index 9, so
            // this shift-clicks the five mushrooms into the device.
            dryer.quickMoveStack(player, dryer.fields().size());
            DehydratorBlockEntity machine = (DehydratorBlockEntity) helper.getBlockEntity(at);
            helper.assertTrue(machine.loaded(ModItems.FRESH_MUSHROOM.get()) == 5
                    && player.getInventory().getItem(9).isEmpty(), "shift-click loaded five mushrooms");
            helper.assertTrue(dryer.clickMenuButton(player, 0) && machine.isBusy(), "the button starts the batch");
            // The dehydrator has one button, so clickMenuButton returns false for index 1.
            helper.assertTrue(!dryer.clickMenuButton(player, 1), "there is no second button");

            // The output slot shows what is coming.
            dryer.broadcastChanges();
            // Once the batch runs, slot 1 shows dried mushrooms before any exist.
            helper.assertTrue(dryer.slots.get(1).getItem().is(ModItems.DRIED_MUSHROOM.get()),
                    "the output shows what is coming");

            // Walking away closes it.
            player.setPos(absolute.getX() + 40.5, absolute.getY() + 1.0, absolute.getZ() + 0.5);
            // From 40 blocks away, both opening anew and the already open menu fail the distance
            // check.
            helper.assertTrue(!MachineMenu.open(player, absolute) && !dryer.stillValid(player), "too far away");
            helper.succeed();
        } finally {
            player.getInventory().clearContent();
        }
    }

    /**
     * Checks that a station starts only when its redstone signal turns on and that it saves the
     * signal it last saw. Also checks that a menu stays bound to the block entity that opened it,
     * that a recipe listing one ingredient twice fails to parse, and that sorted recipes are
     * cached.
     */
    @GameTest(template = "gametest_platform")
    public static void screensAndRedstoneAreSafe(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegistryAccess provider = level.registryAccess();
        BlockPos at = new BlockPos(2, 1, 2);
        BlockPos absolute = helper.absolutePos(at);

        // A block set beside a lit station must not start anything.
        helper.setBlock(at, ModBlocks.DEHYDRATOR.get());
        DehydratorBlockEntity dryer = (DehydratorBlockEntity) helper.getBlockEntity(at);
        // The redstone goes in before the mushrooms, so the signal is already on when there is
        // something to dry.
        helper.setBlock(at.north(), Blocks.REDSTONE_BLOCK);
        dryer.add(ModItems.FRESH_MUSHROOM.get(), 4);
        // Placing stone to the south sends another neighbour update while powered. Starting only
        // on a change from off to on is what keeps this from starting the batch.
        helper.setBlock(at.south(), Blocks.STONE);
        helper.assertTrue(!dryer.isBusy(), "a block set beside a lit station starts nothing");

        // The moment the signal comes on a batch starts, and a tick is scheduled
        // for the comparator.
        helper.setBlock(at.north(), Blocks.AIR);
        // Removing and then replacing the redstone block makes an off-to-on change.
        helper.setBlock(at.north(), Blocks.REDSTONE_BLOCK);
        helper.assertTrue(dryer.isBusy(), "the signal coming on starts it");
        // The block tick scheduled at the absolute position is what later updates the comparator.
        helper.assertTrue(level.getBlockTicks().hasScheduledTick(absolute, ModBlocks.DEHYDRATOR.get()),
                "the comparator will be told");

        // The signal it saw is saved.
        CompoundTag saved = dryer.saveWithoutMetadata(provider);
        // The saved Powered value is what lets a reloaded station tell a new signal from one that
        // was already on.
        helper.assertTrue(saved.contains("Powered"), "the signal is saved");

        // A station saved without the signal only learns it from the first redstone,
        // and the signal that comes after that starts the batch.
        helper.setBlock(at.north(), Blocks.AIR);
        // Replacing the block with air first gives a fresh block entity with no remembered signal.
        helper.setBlock(at, Blocks.AIR);
        helper.setBlock(at, ModBlocks.DEHYDRATOR.get());
        DehydratorBlockEntity loaded = (DehydratorBlockEntity) helper.getBlockEntity(at);
        CompoundTag oldNbt = new CompoundTag();
        loaded.add(ModItems.FRESH_MUSHROOM.get(), 4);
        // merge copies the fresh save into an empty tag, and removing Powered then leaves a tag
        // without a saved signal.
        oldNbt.merge(loaded.saveWithoutMetadata(provider));
        oldNbt.remove("Powered");
        loaded.loadWithComponents(oldNbt, provider);
        // With no saved signal, the first redstone update only records it and does not start the
        // batch, even with four mushrooms loaded.
        helper.setBlock(at.north(), Blocks.REDSTONE_BLOCK);
        helper.assertTrue(!loaded.isBusy() && loaded.loaded(ModItems.FRESH_MUSHROOM.get()) == 4,
                "an old station only learns its signal");
        helper.setBlock(at.north(), Blocks.AIR);
        // The next off-to-on change then starts the batch.
        helper.setBlock(at.north(), Blocks.REDSTONE_BLOCK);
        helper.assertTrue(loaded.isBusy(), "and starts on the next one");
        // Removes the redstone so it does not power the bench placed next.
        helper.setBlock(at.north(), Blocks.AIR);

        // A screen open on one lab bench is not open on another bench put in its place.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            player.setPos(absolute.getX() + 0.5, absolute.getY() + 1.0, absolute.getZ() + 0.5);
            helper.setBlock(at, Blocks.AIR);
            helper.setBlock(at, ModBlocks.LAB_BENCH.get());
            LabBenchBlockEntity bench = (LabBenchBlockEntity) helper.getBlockEntity(at);
            bench.add(ModItems.COCA_PASTE.get(), 2);
            bench.add(ModItems.REAGENT.get(), 2);
            // Starting ten ticks in the past with a length of 1 gives a batch that is already
            // finished, so the bench holds a result to collect.
            helper.assertTrue(bench.start(level.getGameTime() - 10L, 1L) != null, "a finished batch");
            MachineMenu menu = MachineMenu.create(1, player, absolute);
            helper.assertTrue(menu != null && menu.stillValid(player), "open on the bench");

            // The menu remembers which device opened it, not the position.
            helper.setBlock(at, Blocks.AIR);
            // A new bench at the same position is a new block entity, and stillValid fails because
            // the menu compares the block entity, not the position.
            helper.setBlock(at, ModBlocks.LAB_BENCH.get());
            helper.assertTrue(!menu.stillValid(player), "another bench in its place is not this one");
            // The old screen neither gives nor takes anything.
            menu.clicked(menu.fields().size() - 1, 0, ClickType.PICKUP, player);
            helper.assertTrue(count(player, ModItems.COCAINE.get()) == 0, "the gone bench gives nothing");
            player.getInventory().setItem(9, new ItemStack(ModItems.REAGENT.get(), 3));
            // Shift-clicking three reagent from inventory index 9 must leave all three in place,
            // and button 0 must report false.
            menu.quickMoveStack(player, menu.fields().size());
            helper.assertTrue(player.getInventory().getItem(9).getCount() == 3 && !menu.clickMenuButton(player, 0),
                    "and takes nothing");
        } finally {
            player.getInventory().clearContent();
        }

        // A recipe that lists an ingredient twice is refused.
        String duplicated = "{\"type\":\"streettrade:processing\",\"device\":\"streettrade:lab_bench\","
                + "\"ingredients\":[{\"item\":\"streettrade:reagent\"},{\"item\":\"streettrade:reagent\"}],"
                + "\"results\":[{\"item\":\"streettrade:cocaine\"}]}";
        // RegistryOps built from the level's registries let the codec resolve the item ids in the
        // JSON.
        RegistryOps<JsonElement> ops = provider.createSerializationContext(JsonOps.INSTANCE);
        // codec() turns the map codec into a plain codec. Parsing must return an error because
        // reagent appears twice.
        helper.assertTrue(ProcessingRecipe.CODEC.codec()
                .parse(ops, JsonParser.parseString(duplicated)).isError(),
                "an ingredient listed twice is refused");
        // Compares identity: two calls with the same level and device must return the same object,
        // so the sorted list is built once and reused.
        helper.assertTrue(Processing.of(level, Processing.LAB_BENCH) == Processing.of(level, Processing.LAB_BENCH),
                "the sorted recipes are kept");
        helper.succeed();
    }
}
