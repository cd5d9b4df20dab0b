/*
 * Game tests that build the dry room and greenhouse multiblocks block by block on a test platform.
 * They check forming and breaking, drying and curing times, grades, capacity, saving, hopper
 * transfer and the dry room's menu view. Each dry room test gets its controller from buildDryRoom,
 * which ends with checkStructure, so the room is already judged before any assertion runs. Apart
 * from the hopper test, no test waits for the world to tick. They pass chosen game times such as
 * now plus 100 to the room's query methods, so timing is checked at once. The greenhouse helpers
 * build that shape with optional fan and filter parts and drive its work steps directly.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.dryroom.DryRoomBlock;
import com.obnerel.streettrade.dryroom.DryRoomBlockEntity;
import com.obnerel.streettrade.dryroom.DryRoomView;
import com.obnerel.streettrade.greenhouse.GreenhouseBlock;
import com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes each template name, here "gametest_platform", be looked up
 * as written instead of being prefixed with the class name.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    /**
     * Places every cell of the shape around a controller given relative to the test structure,
     * turned to face front, then judges the structure once. The returned controller is the one the
     * tests hold on to for all later calls.
     */
    private static DryRoomBlockEntity buildDryRoom(GameTestHelper helper, BlockPos controller, Direction front) {
        Structure shape = DryRoomBlockEntity.SHAPE;
        BlockPos at = helper.absolutePos(controller);
        // Cells are visited layer by layer, then row, then column, matching the indices that
        // shape.at and shape.position take.
        for (int layer = 0; layer < shape.height(); layer++) {
            for (int row = 0; row < shape.depth(); row++) {
                for (int col = 0; col < shape.width(); col++) {
                    char part = shape.at(layer, row, col);
                    // position maps shape coordinates to an absolute world position from the
                    // controller and its facing, so the same loop builds rooms facing NORTH, EAST
                    // or SOUTH.
                    BlockPos pos = shape.position(at, front, layer, row, col);
                    // Only the controller cell gets a facing; every other non-blank cell takes the
                    // default state of the block that blockFor gives for its letter. Blank cells
                    // are left untouched.
                    if (part == 'C') {
                        // Flag 3 makes setBlock both update neighbours and send the change to
                        // clients.
                        helper.getLevel().setBlock(pos, ModBlocks.DRY_ROOM.get().defaultBlockState()
                                .setValue(DryRoomBlock.FACING, front), 3);
                    } else if (part != ' ') {
                        helper.getLevel().setBlock(pos, DryRoomBlockEntity.blockFor(part).defaultBlockState(),
                                3);
                    }
                }
            }
        }
        // helper.getBlockEntity takes the relative position, unlike setBlock above, which needs
        // the absolute one.
        DryRoomBlockEntity room = (DryRoomBlockEntity) helper.getBlockEntity(controller);
        // Called by hand after the last block is placed, so the result reflects the whole shape
        // rather than a half-built one.
        room.checkStructure();
        return room;
    }

    /**
     * Forms a room, breaks it, names the problem, rebuilds it and finally breaks the controller,
     * tracking ten buds throughout.
     */
    @GameTest(template = "gametest_platform")
    public static void dryRoomFormsAndFallsApartWithoutLosingGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Relative position inside the platform template; every dry room test uses the same spot.
        BlockPos controller = new BlockPos(6, 1, 3);
        Direction front = Direction.NORTH;
        DryRoomBlockEntity room = buildDryRoom(helper, controller, front);
        BlockPos at = helper.absolutePos(controller);
        helper.assertTrue(room.formed() && level.getBlockState(at).getValue(DryRoomBlock.FORMED),
                "the finished room forms");
        // Layer 2, row 1, column 1 of the shape is where the test expects the fan.
        BlockPos fan = DryRoomBlockEntity.SHAPE.position(at, front, 2, 1, 1);
        helper.assertTrue(level.getBlockState(fan).is(ModBlocks.DRY_ROOM_FAN.get())
                        && level.getBlockState(fan).getValue(StructurePartBlock.FORMED),
                "the fan sits in the ceiling and hides");
        // linked resolves a part back to its controller's block entity; here it must be the very
        // same object.
        helper.assertTrue(StructurePartBlock.linked(level, fan, level.getBlockState(fan)) == room,
                "every part knows its controller");
        // at.above(5) is a position the room must not claim as one of its parts.
        helper.assertTrue(room.holds(fan) && !room.holds(at.above(5)),
                "the room knows what belongs to it");

        long now = level.getGameTime();
        // insert returns how many buds it accepted. The arguments are the count, the grade, the
        // arrival time, the drying ticks and the curing ticks.
        helper.assertTrue(room.insert(10, 1, now, 100L, 50L) == 10 && room.total() == 10,
                "ten buds go in");

        // pull out a back corner wall: the room falls apart, the goods stay
        BlockPos wall = DryRoomBlockEntity.SHAPE.position(at, front, 1, 2, 0);
        helper.assertTrue(level.getBlockState(wall).is(ModBlocks.DRY_ROOM_WALL.get()),
                "a wall at the back corner");
        // destroyBlock with false drops nothing. No checkStructure follows, so the test depends on
        // the removal alone unforming the room.
        level.destroyBlock(wall, false);
        helper.assertTrue(!room.formed() && !level.getBlockState(at).getValue(DryRoomBlock.FORMED),
                "one wall gone, the room falls apart");
        helper.assertTrue(!level.getBlockState(fan).getValue(StructurePartBlock.FORMED),
                "the parts show themselves again");
        // The problem carries the missing position, the letter expected there and an unloaded
        // flag, which must be false since this chunk is loaded.
        Structure.Problem problem = room.problem();
        helper.assertTrue(problem != null && problem.pos().equals(wall)
                        && problem.part() == 'W'
                        && !problem.unloaded(),
                "the door says which wall is missing");
        // the buds are still in the room
        helper.assertTrue(room.total() == 10, "the buds stay inside");
        // A room that is not formed accepts nothing and returns 0.
        helper.assertTrue(room.insert(1, 1, now, 100L, 50L) == 0,
                "nothing goes into a broken room");
        // Ten million ticks is far past the 100-tick drying time. Even so, no bud counts as ready
        // while the room is broken.
        helper.assertTrue(room.readyCount(now + 10_000_000L) == 0 && room.busyCount(now + 10_000_000L) == 10,
                "the clock stands still while it is broken");

        // a wrong block is named too
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        // Replacing a block with stone is followed by an explicit check, so the problem is read
        // only after the room has judged the stone.
        room.checkStructure();
        problem = room.problem();
        helper.assertTrue(!room.formed() && problem != null && problem.pos().equals(wall),
                "a wrong block is named too");

        // the wall back in place: the room forms again, the clock runs on
        level.setBlock(wall, ModBlocks.DRY_ROOM_WALL.get().defaultBlockState(), 3);
        room.checkStructure();
        helper.assertTrue(room.formed() && room.problem() == null, "rebuilt, it forms again");
        helper.assertTrue(room.readyCount(now + 10_000_000L) == 10, "and the clock runs on");

        // break the door while goods are inside: they drop as fresh buds
        level.destroyBlock(at, false);
        // Counts fresh WEED_BUD drops of grade 1 within three blocks of the door. These are the
        // ten inserted at grade 1 above.
        int dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(3.0))
                .stream()
                .filter(e -> e.getItem().is(ModItems.WEED_BUD.get()) && Grade.of(e.getItem()) == 1)
                .mapToInt(e -> e.getItem().getCount())
                .sum();
        helper.assertTrue(dropped == 10, "breaking the door drops the fresh buds, got " + dropped);
        // Once the controller is gone, the fan is unhidden and links to nothing.
        helper.assertTrue(!level.getBlockState(fan).getValue(StructurePartBlock.FORMED)
                        && StructurePartBlock.linked(level, fan, level.getBlockState(fan)) == null,
                "the parts are plain blocks again");
        helper.succeed();
    }

    /**
     * Checks the configured timings and capacity, then fills, drains, holds and cures a room with
     * explicit drying and curing times.
     */
    @GameTest(template = "gametest_platform")
    public static void dryRoomDriesFasterAndCuresAGradeBetter(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // rack drying takes its full days, the room takes a fraction of it
        long rack = Math.max(1L, Math.round(Config.DRYING_DAYS.get() * 24000.0));
        long expected = Math.max(1L, Math.round(Config.DRYING_DAYS.get() * 24000.0
                * Config.DRY_ROOM_SPEED.get()));
        // The expected < rack part passes only if the configured speed shrinks the tick count.
        helper.assertTrue(DryRoomBlock.dryingTicks(level) == expected && expected < rack,
                "the room dries in " + expected + " ticks, the rack in " + rack);
        helper.assertTrue(DryRoomBlock.cureTicks()
                        == Math.round(Config.DRY_ROOM_CURE_DAYS.get() * 24000.0),
                "curing takes its days");
        helper.assertTrue(DryRoomBlockEntity.capacity() == Config.DRY_ROOM_CAPACITY.get(),
                "capacity from the config");

        DryRoomBlockEntity room = buildDryRoom(helper, new BlockPos(6, 1, 3), Direction.EAST);
        long now = level.getGameTime();
        // 100 drying and 200 curing ticks, so these buds are ready at now+100 and cured at
        // now+300.
        helper.assertTrue(room.insert(5, 2, now, 100L, 200L) == 5, "five premium buds");
        helper.assertTrue(room.insert(3, 0, now, 100L, 200L) == 3, "three plain buds");
        // Asking for 1000 fills only the free space, so it returns capacity minus the 8 already
        // inside. This assumes the configured capacity lies between 8 and 1007.
        helper.assertTrue(room.insert(1000, 0, now, 100L, 200L) == DryRoomBlockEntity.capacity() - 8,
                "the rest fills it up");
        helper.assertTrue(room.freeSpace() == 0
                        && room.insert(1, 0, now, 100L, 200L) == 0,
                "full is full");

        // At now+50 the buds are halfway through their 100 ticks, so all of them still count as
        // busy.
        helper.assertTrue(room.readyCount(now + 50L) == 0 && room.busyCount(now + 50L) == room.total(),
                "nothing is dry yet");
        // progress is on a 0 to 1000 scale; halfway must fall strictly inside it.
        helper.assertTrue(room.progress(now + 50L) > 0 && room.progress(now + 50L) < 1000,
                "the bar moves");
        helper.assertTrue(!room.hold(), "curing is off by default");
        // Ready exactly at now+100, so the ready time is counted as reached.
        helper.assertTrue(room.readyCount(now + 100L) == room.total(), "all dry after 100 ticks");
        // The highest grade among ready buds comes first. readyCount with a grade counts only that
        // grade.
        helper.assertTrue(room.firstReadyGrade(now + 100L) == 2
                        && room.readyCount(now + 100L, 2) == 5,
                "premium comes first");
        // The comparator signal runs 0 to 15, reaching 15 once everything is ready and lying
        // strictly between while drying.
        helper.assertTrue(room.signal(now + 100L) == 15 && room.signal(now + 50L) > 0
                        && room.signal(now + 50L) < 15,
                "comparator");

        // the five premium buds leave, their trim keeps the grade
        int[] taken = room.takeReady(now + 100L, 5, 2);
        helper.assertTrue(taken[2] == 5
                        && room.total() == DryRoomBlockEntity.capacity() - 5,
                "five premium out, the rest stays");
        // Every bud taken leaves one trim piece of its own grade.
        helper.assertTrue(room.trimCount(2) == 5 && room.topTrimGrade() == 2,
                "trim keeps the grade");

        // with hold on, dry buds wait until they are cured
        room.setHold(true);
        helper.assertTrue(room.readyCount(now + 150L) == 0 && room.busyCount(now + 150L) == room.total(),
                "held until cured");
        // Arriving at now+150 with 10 and 10 ticks, this grade 3 batch is dry at now+160 and cured
        // at now+170, well before now+300.
        helper.assertTrue(room.insert(4, 3, now + 150L, 10L, 10L) == 4,
                "a top batch while curing");
        int bonus = Config.DRY_ROOM_CURE_BONUS.get();
        // The plain buds all started at grade 0 and, once cured, are counted at 0 plus the bonus,
        // capped at 3. A bonus of 1 would count them as grade 1.
        helper.assertTrue(room.readyCount(now + 300L, Math.min(3, 0 + bonus))
                        == DryRoomBlockEntity.capacity() - 5,
                "cured plain buds come out " + bonus + " better");
        // Grade 3 is the cap, so curing cannot raise the top batch further.
        helper.assertTrue(room.readyCount(now + 300L, 3) >= 4, "top stays top");

        // Integer.MAX_VALUE with grade -1 takes every ready bud of every grade.
        int[] all = room.takeReady(now + 300L, Integer.MAX_VALUE, -1);
        // Trim is 5 from the premium buds plus capacity minus 5 plain buds plus 4 top buds, which
        // is capacity plus 4.
        helper.assertTrue(room.total() == 0
                        && all[3] >= 4
                        && room.trimCount() == DryRoomBlockEntity.capacity() + 4,
                "all out, trim for each bud");
        // An empty room reports -1 for the next ready time and a zero signal.
        helper.assertTrue(room.ticksUntilNextReady(now + 300L) == -1L && room.signal(now + 300L) == 0,
                "empty room reads zero");
        helper.succeed();
    }

    /**
     * Saves a room mid-use into a tag and loads it into a detached block entity.
     */
    @GameTest(template = "gametest_platform")
    public static void dryRoomSavesAndLoads(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DryRoomBlockEntity room = buildDryRoom(helper, new BlockPos(6, 1, 3), Direction.SOUTH);
        long now = level.getGameTime();
        // Different grades do not share a batch, so this makes two batches: seven of grade 1 and
        // two of grade 0.
        room.insert(7, 1, now, 100L, 200L);
        room.insert(2, 0, now + 1L, 100L, 200L);
        room.setHold(true);
        room.takeReady(now + 10_000_000L, 1, -1); // one bud out, one trim piece left
        BlockState state = level.getBlockState(helper.absolutePos(new BlockPos(6, 1, 3)));

        CompoundTag saved = room.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(saved.contains("Batches") && saved.contains("TrimGrades") && saved.contains("Hold"),
                "the known keys");

        // The new entity sits at BlockPos.ZERO and is never placed in the level, so only the
        // loaded tag can fill it.
        DryRoomBlockEntity loaded = new DryRoomBlockEntity(BlockPos.ZERO, state);
        loaded.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(loaded.total() == 8 && loaded.hold() && loaded.trimCount() == 1
                        && loaded.batches().size() == 2,
                "goods, curing and trim survive a reload");

        DryRoomBlockEntity.Batch first = loaded.batches().get(0);
        // The stored grade stays 1; the cure bonus is applied when counting, not written into the
        // batch. cureAt is readyAt plus the 200 curing ticks.
        helper.assertTrue(first.grade() == 1 && first.count() == 6
                        && first.readyAt() == now + 100L && first.cureAt() == now + 300L,
                "a batch keeps its times");
        // At exactly cureAt, all six count under the cured grade.
        helper.assertTrue(loaded.readyCount(now + 300L,
                        Math.min(3, 1 + Config.DRY_ROOM_CURE_BONUS.get())) == 6,
                "and still cures");

        // a tag without these keys starts empty
        DryRoomBlockEntity blank = new DryRoomBlockEntity(BlockPos.ZERO, state);
        // Loading a tag without the keys leaves the room empty with hold off.
        blank.loadWithComponents(new CompoundTag(), level.registryAccess());
        helper.assertTrue(blank.isEmpty() && !blank.hold() && blank.trimCount() == 0,
                "nothing saved, nothing inside");
        helper.succeed();
    }

    // ---- hopper: in from above, out from below ----

    @GameTest(template = "gametest_platform", timeoutTicks = 300)
    public static void hopperFeedsAndEmptiesTheDryRoom(GameTestHelper helper) {
        // The roof hopper pushes down into the structure, and the hopper under the controller
        // pulls from it.
        ServerLevel level = helper.getLevel();
        BlockPos controller = new BlockPos(6, 1, 3);
        Direction front = Direction.NORTH;
        DryRoomBlockEntity room = buildDryRoom(helper, controller, front);
        BlockPos at = helper.absolutePos(controller);
        // a hopper above a roof block, one below the controller
        BlockPos roof = DryRoomBlockEntity.SHAPE.position(at, front, 2, 2, 2);
        level.setBlock(roof.above(), Blocks.HOPPER.defaultBlockState(), 3);
        level.setBlock(at.below(), Blocks.HOPPER.defaultBlockState(), 3);
        HopperBlockEntity above = (HopperBlockEntity) level.getBlockEntity(roof.above());
        // Six grade-1 buds to feed. The coca leaves in slot 1 are not buds and must stay behind.
        above.setItem(0, Grade.with(new ItemStack(ModItems.WEED_BUD.get(), 6), 1));
        above.setItem(1, new ItemStack(ModItems.COCA_LEAF.get(), 2)); // not a bud: it stays
        // Placed 10 ticks in the past with 1 drying tick, these three premium buds are ready at
        // once. Hold is off by default, so the huge curing time does not hold them back.
        room.insert(3, 2, level.getGameTime() - 10L, 1L, 10_000_000L);

        // All assertions run once after a fixed delay, so every hopper transfer must finish within
        // it. timeoutTicks 300 bounds the whole test.
        helper.runAfterDelay(88L, () -> {
            // the buds went in, the leaves stay
            helper.assertTrue(above.countItem(ModItems.WEED_BUD.get()) == 0
                            && above.countItem(ModItems.COCA_LEAF.get()) == 2,
                    "the roof hopper fed the buds and kept the leaves");
            // The fed buds are still drying at this point; only the three premium buds were ready.
            helper.assertTrue(room.busyCount(level.getGameTime()) == 6,
                    "six buds dry inside, got " + room.busyCount(level.getGameTime()));

            // the hopper below pulled the dry buds and their trim
            HopperBlockEntity below = (HopperBlockEntity) level.getBlockEntity(at.below());
            // Slot 0 is where the dried buds are expected, carrying grade 2.
            ItemStack out = below.getItem(0);
            helper.assertTrue(below.countItem(ModItems.DRIED_WEED_BUD.get()) == 3
                            && Grade.of(out) == 2,
                    "the hopper below took three premium dry buds");
            helper.assertTrue(below.countItem(ModItems.WEED_TRIM.get()) == 3, "and the trim");
            // Six fed buds remain and the three dry ones left, so the room holds exactly six.
            helper.assertTrue(room.total() == 6, "nothing else left the room");
            helper.succeed();
        });
    }

    // ---- it has a screen ----

    @GameTest(template = "gametest_platform")
    public static void dryRoomHasAScreen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The fake player is the level's shared one. Its inventory is cleared before use and again
        // in finally so no items carry over.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            // a lone door: not built yet, the screen must say so and be inert
            BlockPos pos = new BlockPos(6, 1, 3);
            BlockPos at = helper.absolutePos(pos);
            // Half a block into the door's column and 1.5 blocks toward negative z, which is
            // north.
            player.setPos(at.getX() + 0.5, at.getY() + 1.0, at.getZ() - 1.5); // north of the door
            // Only the controller is placed, so the room cannot form.
            level.setBlock(at, ModBlocks.DRY_ROOM.get().defaultBlockState(), 3);
            DryRoomBlockEntity room = (DryRoomBlockEntity) helper.getBlockEntity(pos);
            DryRoomView view = new DryRoomView(room, level, at);
            long now = level.getGameTime();
            // A lone door reports NOT_FORMED, zero progress and a single button.
            helper.assertTrue(view.status(now) == MachineStatus.NOT_FORMED
                            && view.progress(now) == 0 && view.buttons() == 1,
                    "a lone door is not built yet");
            helper.assertTrue(view.insert(new ItemStack(ModItems.WEED_BUD.get(), 4), player) == 0,
                    "nothing goes into a lone door");
            // Window id 1; the menu is built for the door at its absolute position.
            MachineMenu menu = MachineMenu.create(1, player, at);
            helper.assertTrue(menu != null && menu.fields().size() == 3,
                    "the door has a screen with three fields");

            // built: buds go in by hand
            room = buildDryRoom(helper, pos, Direction.NORTH);
            view = new DryRoomView(room, level, at);
            helper.assertTrue(view.status(now) == MachineStatus.WAITING, "built and empty: waiting");
            // view.insert returns how many of the offered buds it accepted.
            helper.assertTrue(view.insert(Grade.with(new ItemStack(ModItems.WEED_BUD.get(), 4), 1), player) == 4,
                    "four buds in");
            helper.assertTrue(view.status(now) == MachineStatus.RUNNING && view.minutes(now) > 0,
                    "running with minutes left");
            // the first field shows the fresh buds running in, the second stays empty
            helper.assertTrue(view.shown(0, now).getCount() == 4
                            && view.shown(1, now).isEmpty(),
                    "the fresh buds show in the first field");

            // the button toggles curing
            view.press(0, player);
            helper.assertTrue(room.hold(), "the button turns curing on");
            view.press(0, player);
            helper.assertTrue(!room.hold(), "and off again");

            // taking out: nothing dry yet; then taken and the status follows
            helper.assertTrue(view.take(1, player).isEmpty(), "nothing dry to take");
            // Far in the future the four buds are dry, and OUTPUT_FULL marks goods waiting to be
            // taken.
            helper.assertTrue(view.status(now + 10_000_000L) == MachineStatus.OUTPUT_FULL,
                    "done: take it out");
            // Dry at once, since they arrived 10 ticks ago with 1 drying tick.
            room.insert(2, 2, now - 10L, 1L, 10_000_000L);
            helper.assertTrue(view.status(now) == MachineStatus.OUTPUT_FULL
                            && view.shown(1, now).getCount() == 2,
                    "a dry batch shows");
            // take(1) returns only the dry buds, as dried buds keeping grade 2, and leaves the
            // four fresh ones.
            List<ItemStack> taken = view.take(1, player);
            helper.assertTrue(taken.size() == 1 && taken.get(0).getCount() == 2
                            && Grade.of(taken.get(0)) == 2
                            && taken.get(0).is(ModItems.DRIED_WEED_BUD.get())
                            && room.total() == 4,
                    "two premium dry buds, the fresh ones stay");

            helper.assertTrue(view.alive(), "the view lives while the door stands");
            // Same-grade buds inserted at now and now+5 share one batch of two, ready at the later
            // arrival plus 100, which is now+105. The grade 2 bud gets its own batch, and the
            // grade 1 bud at now+1000 starts a third.
            room.clear();
            room.insert(1, 1, now, 100L, 50L);
            room.insert(1, 1, now + 5L, 100L, 50L); // one batch waits for the last bud
            room.insert(1, 2, now + 5L, 100L, 50L);
            room.insert(1, 1, now + 1000L, 100L, 50L);
            helper.assertTrue(room.batches().size() == 3
                            && room.batches().get(0).count() == 2
                            && room.batches().get(0).readyAt() == now + 105L,
                    "buds of one grade that arrive together share a batch that waits for the last");

            // curing status: goods are dry but held back
            room.clear();
            room.setHold(true);
            // One drying tick placed 10 ticks back makes the buds dry at once, while curing stays
            // far away.
            room.insert(3, 0, now - 10L, 1L, 10_000_000L); // dries at once
            // Dry but held means CURING, with time still left until they are cured.
            helper.assertTrue(view.status(now) == MachineStatus.CURING && view.minutes(now) > 0,
                    "dry and held back: curing with minutes left");
            helper.assertTrue(view.status(now + 10_000_000L) == MachineStatus.OUTPUT_FULL,
                    "cured: take it out");
            // With hold off, dry buds may leave uncured, so the status is OUTPUT_FULL at once.
            room.setHold(false);
            // with hold off the dry pile may come out as it is
            helper.assertTrue(view.status(now) == MachineStatus.OUTPUT_FULL,
                    "hold off: the dry buds may come out as they are");
        } finally {
            // Runs even when an assertion throws, so the shared fake player is left empty.
            player.getInventory().clearContent();
        }
        helper.succeed();
    }

    // ---- the greenhouse ----

    private static GreenhouseBlockEntity buildGreenhouse(GameTestHelper helper, BlockPos controller, Direction front,
            boolean fan, boolean filter) {
        // Builds the greenhouse like buildDryRoom does the dry room, except that fan and filter
        // cells take their own blocks only when asked. Cells marked 'A' or blank never receive a
        // block.
        Structure shape = GreenhouseBlockEntity.SHAPE;
        BlockPos at = helper.absolutePos(controller);
        for (int layer = 0; layer < shape.height(); layer++) {
            for (int row = 0; row < shape.depth(); row++) {
                for (int col = 0; col < shape.width(); col++) {
                    char part = shape.at(layer, row, col);
                    BlockPos pos = shape.position(at, front, layer, row, col);
                    if (part == 'C') {
                        helper.getLevel().setBlock(pos, ModBlocks.GREENHOUSE.get().defaultBlockState()
                                .setValue(GreenhouseBlock.FACING, front), 3);
                    } else if (part == 'V' && fan) {
                        helper.getLevel().setBlock(pos, ModBlocks.GREENHOUSE_FAN.get().defaultBlockState(), 3);
                    } else if (part == 'P' && filter) {
                        helper.getLevel().setBlock(pos, ModBlocks.GREENHOUSE_FILTER.get().defaultBlockState(), 3);
                    } else if (part != 'A' && part != ' ') {
                        // optional parts left out stay empty
                        helper.getLevel().setBlock(pos, GreenhouseBlockEntity.blockFor(part).defaultBlockState(),
                                3);
                    }
                }
            }
        }
        GreenhouseBlockEntity house = (GreenhouseBlockEntity) helper.getBlockEntity(controller);
        // Judged once after every block is placed, so the returned controller reflects the full
        // shape.
        house.checkStructure();
        return house;
    }

    private static final BlockPos GREENHOUSE_AT = new BlockPos(8, 1, 3);
    private static final int WHOLESALER_PERCENT = 70;

    // runs nine work steps, topping up energy and water before each when asked
    private static void growThrough(GreenhouseBlockEntity house, boolean power, boolean water) {
        // Each of the nine calls to work advances by the configured step length, so a run covers
        // nine times that many ticks.
        int step = Config.GREENHOUSE_STEP_TICKS.get();
        for (int i = 0; i < 9; i++) {
            // Energy and water are topped up before every step, not once, so a step that uses them
            // up is refilled before the next.
            if (power) {
                house.receiveEnergy(1000, false);
            }
            if (water) {
                house.receiveWater(1000, false);
            }
            house.work(step);
        }
    }
}
