/*
 * Integration game tests that build the greenhouse multiblock in the "gametest_platform" template
 * and check it through its controller block entity, its capabilities, its menu and its view.
 * Almost every test calls buildGreenhouse to place the shell around GREENHOUSE_AT and get the
 * controller back. Many then call growThrough, whose two flags switch power and water, to carry
 * the crop through to harvest. The assertions read back the formed flags, plots, bud counts by
 * strain and grade, supplies and saved NBT. After a setBlock edit each test calls checkStructure
 * before it reads formed() or problem(), so the controller has rescanned the shell first.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.greenhouse.GreenhouseBlock;
import com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity;
import com.obnerel.streettrade.greenhouse.GreenhouseView;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The tests are registered under the "streettrade" namespace, and with template prefixing off the
 * name "gametest_platform" is used as written rather than joined to the class name.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    /**
     * Controller position relative to the template origin; helper.absolutePos turns it into world
     * coordinates, and every test places the controller here.
     */
    private static final BlockPos GREENHOUSE_AT = new BlockPos(8, 1, 3);

    /**
     * Forms the greenhouse, breaks a frame and checks that the controller names
     * what is missing, keeps its plant and forms again once rebuilt.
     */
    @GameTest(template = "gametest_platform")
    public static void greenhouseFormsAndFallsApartWithoutLosingGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Direction front = Direction.NORTH;
        // With both trailing flags false, the test expects glass at the fan and filter places, as
        // the assertions below check.
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, front, false, false);
        BlockPos at = helper.absolutePos(GREENHOUSE_AT);
        Structure shape = GreenhouseBlockEntity.SHAPE;

        // The entity's formed() and the controller block state's FORMED property are checked
        // together, so the two must agree after forming.
        helper.assertTrue(house.formed() && level.getBlockState(at).getValue(GreenhouseBlock.FORMED),
                "the finished greenhouse forms");
        // without fan and filter glass stands where they would: the shell is
        // still complete
        helper.assertTrue(!house.hasFan() && !house.hasFilter(),
                "glass stands where fan and filter would, that is fine");

        // every part knows its controller, and the controller knows its parts
        BlockPos lamp = shape.position(at, front, 3, 1, 1);
        // Offsets such as (3, 1, 1) are local to the shape; position turns them by the facing and
        // adds them to the controller position.
        helper.assertTrue(level.getBlockState(lamp).is(ModBlocks.GREENHOUSE_LAMP_RAIL.get())
                        && level.getBlockState(lamp).getValue(StructurePartBlock.FORMED),
                "a lamp rail under the roof hides");
        // Reference comparison: linked must return the very same block entity instance that
        // buildGreenhouse returned, not an equal copy.
        helper.assertTrue(StructurePartBlock.linked(level, lamp, level.getBlockState(lamp)) == house,
                "every part knows its controller");
        // Nine blocks above the controller lies outside the shell, so holds must reject it.
        helper.assertTrue(house.holds(lamp) && !house.holds(at.above(9)),
                "the greenhouse knows what belongs to it");

        // the optional places hold glass
        BlockPos fanAt = shape.position(at, front, 2, 3, 2);
        BlockPos filterAt = shape.position(at, front, 2, 1, 0);
        helper.assertTrue(level.getBlockState(fanAt).is(ModBlocks.GREENHOUSE_GLASS.get())
                        && level.getBlockState(filterAt).is(ModBlocks.GREENHOUSE_GLASS.get()),
                "the optional places hold glass");
        // Placing fan and filter by setBlock alone is not what the test relies on; checkStructure
        // rescans so hasFan and hasFilter report the new blocks.
        level.setBlock(fanAt, ModBlocks.GREENHOUSE_FAN.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(filterAt, ModBlocks.GREENHOUSE_FILTER.get().defaultBlockState(), Block.UPDATE_ALL);
        house.checkStructure();
        helper.assertTrue(house.formed() && house.hasFan() && house.hasFilter(),
                "fan and filter in place, still complete");

        // plant one seed: it has to stay when the shell falls apart
        house.plant(0);

        // breaking one frame brings everything down; the plant stays
        BlockPos frame = shape.position(at, front, 0, 0, 0);
        helper.assertTrue(level.getBlockState(frame).is(ModBlocks.GREENHOUSE_FRAME.get()),
                "a frame at the corner");
        // Unlike the setBlock edits, no checkStructure call follows here: breaking the frame must
        // by itself unform the controller and clear FORMED on every part.
        level.destroyBlock(frame, false);
        helper.assertTrue(!house.formed() && !level.getBlockState(at).getValue(GreenhouseBlock.FORMED),
                "one frame gone, it falls apart");
        helper.assertTrue(!level.getBlockState(lamp).getValue(StructurePartBlock.FORMED),
                "the parts show themselves again");

        // the controller says what is missing — the very block to put back
        Structure.Problem problem = house.problem();
        // The problem names the exact world position of the broken corner and the part letter
        // expected there, and unloaded() must be false because the spot is a real gap.
        helper.assertTrue(problem != null && problem.pos().equals(frame) && problem.part() == 'F'
                        && !problem.unloaded(), "the controller says which frame is missing");
        helper.assertTrue(house.planted() == 1, "the plant stays");
        // While unformed, plant refuses and returns false, so planted() stays at 1.
        helper.assertTrue(!house.plant(0), "nothing is planted in a broken greenhouse");

        // a wrong block on the right spot is named as well
        level.setBlock(frame, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // A stone block in the frame's spot is named at the same position as the empty spot was.
        house.checkStructure();
        problem = house.problem();
        helper.assertTrue(!house.formed() && problem != null && problem.pos().equals(frame),
                "a wrong block is named too");

        // rebuilt, it forms again
        level.setBlock(frame, ModBlocks.GREENHOUSE_FRAME.get().defaultBlockState(), Block.UPDATE_ALL);
        house.checkStructure();
        helper.assertTrue(house.formed() && house.problem() == null && house.planted() == 1,
                "rebuilt, it forms again");

        // the inside has to stay free: a block in there is named like a missing frame
        BlockPos inside = shape.position(at, front, 1, 1, 1);
        level.setBlock(inside, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        house.checkStructure();
        problem = house.problem();
        helper.assertTrue(!house.formed() && problem != null && problem.pos().equals(inside)
                        && problem.part() == 'A', "a block inside is named too");
        level.setBlock(inside, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        house.checkStructure();
        helper.assertTrue(house.formed(), "free again, complete again");

        helper.succeed();
    }

    /**
     * Two seeds, supplied well, make top-shelf buds that are harvested
     * without a player.
     */
    @GameTest(template = "gametest_platform")
    public static void greenhouseWithPowerAndWaterBringsTopGoods(GameTestHelper helper) {
        // Each plant(0) must return true; planted() counts the occupied beds.
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
        helper.assertTrue(house.plant(0) && house.plant(0) && house.planted() == 2,
                "two seeds are planted");

        growThrough(house, true, true);

        // the plants are gone, the buds have to be in the machine itself
        helper.assertTrue(house.planted() == 0, "the ripe plants are harvested on their own");
        // The one-argument budCount counts by grade across all strains; two plants giving at least
        // 6 top-grade buds means at least three per plant on average.
        helper.assertTrue(house.topBudGrade() == 3 && house.budCount(3) >= 6,
                "tended every step: top-shelf buds, got " + house.budCount(3));
        helper.assertTrue(house.budCount(0) == 0, "no plain buds among them");

        // and they can be taken out
        int[] taken = house.takeBuds(Integer.MAX_VALUE, -1);
        helper.assertTrue(taken[3] >= 6 && house.totalBuds() == 0,
                "they can be taken out");

        helper.succeed();
    }

    /** Without water the crop still ripens, but only as standard goods. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseWithoutWaterBringsStandardGoodsAndWithoutPowerNothing(GameTestHelper helper) {
        GreenhouseBlockEntity dry = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
        dry.plant(0);
        // Power on, water off: the plant must still be harvested (planted() back to 0) with at
        // least 3 buds, all of grade 0.
        growThrough(dry, true, false);
        helper.assertTrue(dry.planted() == 0 && dry.topBudGrade() == 0
                        && dry.budCount(0) >= 3,
                "without water the plant ripens, but only as standard goods");
        // totalBuds equal to the grade 0 count shows that no other grade was produced.
        helper.assertTrue(dry.totalBuds() == dry.budCount(0), "nothing better among them");
        helper.succeed();
    }

    /** Without power nothing grows at all. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseStandsStillWithoutPower(GameTestHelper helper) {
        GreenhouseBlockEntity dry = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
        dry.plant(0);
        // Water on, power off: the plant stays in its bed at age 0 and no buds appear.
        growThrough(dry, false, true);
        helper.assertTrue(dry.planted() == 1 && dry.totalBuds() == 0 && dry.plot(0).age() == 0,
                "without power nothing grows");
        helper.assertTrue(!dry.powered(), "and the greenhouse says it has no power");
        helper.succeed();
    }

    /** A fan shortens the time to ripe. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseFanSpeedsGrowthUp(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
        house.plant(0);
        // The time to ripe is read before the fan is placed, with the shell built without one.
        long plain = house.ticksUntilRipe();
        BlockPos at = helper.absolutePos(GREENHOUSE_AT);
        level.setBlock(GreenhouseBlockEntity.SHAPE.position(at, Direction.NORTH, 2, 3, 2),
                ModBlocks.GREENHOUSE_FAN.get().defaultBlockState(), Block.UPDATE_ALL);
        // Without this rescan hasFan would stay false and ticksUntilRipe would not change.
        house.checkStructure();
        long fast = house.ticksUntilRipe();
        helper.assertTrue(house.hasFan() && plain > 0 && fast > 0 && fast < plain,
                "with a fan the plant ripens sooner: " + plain + " -> " + fast);
        helper.succeed();
    }

    /** Breaking the controller drops its buds and turns the parts back into plain blocks. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseBreaksWithoutLosingGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
        BlockPos at = helper.absolutePos(GREENHOUSE_AT);

        // one plant ripe, one young — the ripe one leaves its buds behind
        house.plant(0);
        // The first plant is grown through to harvest; the second plant(0) then leaves a young
        // plant in a bed, so the bud count below holds only harvested buds.
        growThrough(house, true, true);
        house.plant(0);
        // Buds held by the controller when it is broken; the young plant adds none.
        int buds = house.totalBuds();
        helper.assertTrue(buds >= 3, "something to lose");

        BlockPos lamp = GreenhouseBlockEntity.SHAPE.position(at, Direction.NORTH, 3, 1, 1);
        // The false flag stops the controller block itself from dropping, so every WEED_BUD entity
        // nearby must come from the stored buds.
        level.destroyBlock(at, false);

        // Counts bud items in a box inflated 4 blocks around the controller; an exact match with
        // buds means nothing was lost or duplicated.
        int dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(4.0)).stream()
                .filter(e -> e.getItem().is(ModItems.WEED_BUD.get()))
                .mapToInt(e -> e.getItem().getCount())
                .sum();
        helper.assertTrue(dropped == buds, "breaking the controller drops the buds: " + dropped + " of " + buds);
        helper.assertTrue(!level.getBlockState(lamp).getValue(StructurePartBlock.FORMED)
                        && StructurePartBlock.linked(level, lamp, level.getBlockState(lamp)) == null,
                "the parts are plain blocks again");
        helper.succeed();
    }

    /** Everything the machine can remember has to sit in the save: plot, supplies and goods count. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseSavesAndLoads(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // This test passes true for both trailing flags, unlike the others.
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, true, true);
        BlockState state = level.getBlockState(helper.absolutePos(GREENHOUSE_AT));

        house.plant(0);
        // A strain 3 plant grown next to a strain 0 one, so the save must keep buds apart by
        // strain.
        house.plant(3);
        growThrough(house, true, true);
        // A fresh plant after the harvest leaves plot 0 with progress to compare after the reload.
        house.plant(0);
        house.receiveEnergy(500, false);
        house.receiveWater(700, false);
        house.work(3000);

        // saveWithoutMetadata gives the entity's own NBT; the test then checks the four top-level
        // keys it expects.
        CompoundTag saved = house.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(saved.contains("Plots") && saved.contains("Energy")
                        && saved.contains("Water") && saved.contains("Buds"), "the known keys");

        // A fresh entity at BlockPos.ZERO with the same block state; loading should not depend on
        // position.
        GreenhouseBlockEntity loaded = new GreenhouseBlockEntity(BlockPos.ZERO, state);
        loaded.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(loaded.planted() == house.planted()
                        && loaded.energy() == house.energy()
                        && loaded.water() == house.water()
                        && loaded.totalBuds() == house.totalBuds()
                        && loaded.budCount(3) == house.budCount(3),
                "plants, supplies and goods survive a reload");
        // Compares every strain 0..7 against every grade 0..3, 32 pairs, between the original and
        // the reloaded entity.
        int strained = 0;
        for (int st = 0; st <= 7; st++) {
            for (int g = 0; g <= 3; g++) {
                helper.assertTrue(loaded.budCount(st, g) == house.budCount(st, g),
                        "buds keep their strain across a reload");
            }
        }
        // strained sums strain 3 buds over all four grades; it must be above 0 for the per-strain
        // check to mean anything.
        for (int g = 0; g <= 3; g++) {
            strained += house.budCount(3, g);
        }
        helper.assertTrue(saved.contains("StrainBuds") && strained > 0,
                "the strain 3 plant left buds of strain 3");

        // the bud slot shows buds with their strain, and there are that many of them
        ItemStack shown = house.budStack();
        // Strain.of and Grade.of read the shown stack; the stored count for that pair must be at
        // least the stack size, so the slot never shows more than is held.
        helper.assertTrue(shown.is(ModItems.WEED_BUD.get())
                        && house.budCount(Strain.of(shown), Grade.of(shown)) >= shown.getCount(),
                "the bud slot shows buds with their strain");

        // a save without the per-strain counts reads as classic hemp
        CompoundTag older = saved.copy();
        older.remove("StrainBuds");
        GreenhouseBlockEntity old = new GreenhouseBlockEntity(BlockPos.ZERO, state);
        old.loadWithComponents(older, level.registryAccess());
        // Without StrainBuds, all grade-3 buds must land under strain 0, and strain 3 must read
        // zero.
        helper.assertTrue(old.budCount(0, 3) == house.budCount(3)
                        && old.budCount(3, 3) == 0,
                "a save from before 0.4.1 reads as classic hemp");

        // Plot 0 must keep its age, tended value and strain through save and load.
        helper.assertTrue(loaded.plot(0) != null
                        && loaded.plot(0).age() == house.plot(0).age()
                        && loaded.plot(0).tended() == house.plot(0).tended()
                        && loaded.plot(0).strain() == house.plot(0).strain(),
                "a plant keeps its progress");

        // an empty save has to read as an empty machine
        GreenhouseBlockEntity blank = new GreenhouseBlockEntity(BlockPos.ZERO, state);
        // An empty tag must load as zero plants, buds, energy and water rather than fail on
        // missing keys.
        blank.loadWithComponents(new CompoundTag(), level.registryAccess());
        helper.assertTrue(blank.planted() == 0 && blank.totalBuds() == 0
                        && blank.energy() == 0 && blank.water() == 0,
                "nothing saved, nothing inside");
        helper.succeed();
    }

    /** The parts take power, water and seeds for the greenhouse and hand out its buds. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseTakesPowerWaterAndSeedsOnAnyPart(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Direction front = Direction.NORTH;
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, front, false, false);
        BlockPos at = helper.absolutePos(GREENHOUSE_AT);
        Structure shape = GreenhouseBlockEntity.SHAPE;

        BlockPos lamp = shape.position(at, front, 3, 1, 1);
        BlockPos trough = shape.position(at, front, 0, 1, 1);
        BlockPos frame = shape.position(at, front, 0, 0, 0);

        // power: a lamp rail and the controller take it, a frame does not
        IEnergyStorage power = level.getCapability(Capabilities.EnergyStorage.BLOCK, lamp, null);
        // The lamp rail takes energy but gives none out; an accepted 300 must show up in
        // house.energy().
        helper.assertTrue(power != null && power.canReceive() && !power.canExtract(),
                "a lamp rail takes power");
        helper.assertTrue(power.receiveEnergy(300, false) == 300 && house.energy() == 300,
                "and it ends up in the greenhouse");
        helper.assertTrue(level.getCapability(Capabilities.EnergyStorage.BLOCK, frame, null) == null,
                "a frame does not");
        helper.assertTrue(level.getCapability(Capabilities.EnergyStorage.BLOCK, at, null) != null,
                "the controller does");

        // fluid: a trough takes water, and only water; nothing can be drawn out
        IFluidHandler tank = level.getCapability(Capabilities.FluidHandler.BLOCK, trough, null);
        helper.assertTrue(tank != null, "the trough takes water");
        // EXECUTE fills for real; all 500 mB must be accepted and appear as house.water().
        helper.assertTrue(tank.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE) == 500
                        && house.water() == 500, "water goes into the tank");
        // Lava must be refused completely: fill returns 0.
        helper.assertTrue(tank.fill(new FluidStack(Fluids.LAVA, 500), IFluidHandler.FluidAction.EXECUTE) == 0,
                "lava does not");
        // Draining must return an empty stack, so the trough only takes water in.
        helper.assertTrue(tank.drain(100, IFluidHandler.FluidAction.EXECUTE).isEmpty(),
                "nothing can be drawn out");

        // items: a frame is a door with three slots — buds open, seeds open,
        // everything else closed
        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, frame, null);
        // Slot 0 serves top-grade buds and slot 1 takes seeds, as the inserts and extractions
        // below use them.
        helper.assertTrue(items != null && items.getSlots() == 3, "a frame is a hopper door with three slots");
        // insertItem returns the remainder; getting both sticks back means none were taken.
        helper.assertTrue(items.insertItem(1, new ItemStack(Items.STICK, 2), false).getCount() == 2,
                "sticks are not taken");

        // six beds free, nine seeds: three stay out of the door
        ItemStack rest = items.insertItem(1, new ItemStack(ModItems.WEED_SEED.get(), 9), false);
        helper.assertTrue(rest.getCount() == 3 && house.planted() == 6,
                "six of nine seeds find a bed, got " + rest.getCount());

        // the harvest comes out through the same door, on the top-grade slot
        growThrough(house, true, true);
        // A simulated extraction (true) first shows what is there; the real one below must give
        // the same count and leave no top-grade buds.
        ItemStack out = items.extractItem(0, 64, true);
        helper.assertTrue(!out.isEmpty() && out.is(ModItems.WEED_BUD.get()) && Grade.of(out) == 3,
                "top buds can be drawn");
        ItemStack real = items.extractItem(0, 64, false);
        helper.assertTrue(real.getCount() == out.getCount() && house.budCount(3) == 0,
                "drawing takes them out");
        helper.succeed();
    }

    /** The controller has a screen: status, beds and the bud output. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseHasAScreen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The fake player is shared for this level, so its inventory is cleared before use and
        // again in finally, even when an assertion fails.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            BlockPos at = helper.absolutePos(GREENHOUSE_AT);
            // the player stands right in front of the controller
            player.setPos(at.getX() + 0.5, at.getY() + 1.0, at.getZ() - 1.5);
            // Only the controller is placed, with no shell, so the view must report NOT_FORMED.
            level.setBlock(at, ModBlocks.GREENHOUSE.get().defaultBlockState(), Block.UPDATE_ALL);
            GreenhouseBlockEntity house = (GreenhouseBlockEntity) helper.getBlockEntity(GREENHOUSE_AT);

            GreenhouseView view = new GreenhouseView(house, level, at);
            long now = level.getGameTime();
            // A lone controller offers no buttons (0) and must accept no seeds.
            helper.assertTrue(view.status(now) == MachineStatus.NOT_FORMED && view.buttons() == 0,
                    "a lone controller is not built yet");
            helper.assertTrue(view.insert(new ItemStack(ModItems.WEED_SEED.get(), 2), player) == 0,
                    "nothing goes into a lone controller");

            // the menu: six beds and two outputs
            MachineMenu menu = MachineMenu.create(1, player, at);
            helper.assertTrue(menu != null && menu.fields().size() == 8,
                    "the controller has a screen with six beds and two outputs");

            // Builds the shell around the existing controller; house and view are taken afresh
            // from the result.
            house = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
            view = new GreenhouseView(house, level, at);
            helper.assertTrue(view.status(now) == MachineStatus.WAITING,
                    "built and empty: waiting");

            // two bred seeds, then four plain ones fill the six beds
            Genes bred = new Genes(10, 10, 10, 10, 10);
            // Genes.with returns a two-seed stack carrying the bred genes; the test expects
            // Genes.of to read them back per bed.
            ItemStack bredSeed = Genes.with(new ItemStack(ModItems.WEED_SEED.get(), 2), bred);
            // Although field 3 is targeted, the seeds are expected in the first free beds, fields
            // 0 and 1, as checked below.
            helper.assertTrue(view.insertInto(3, bredSeed, player) == 2,
                    "bred seeds go into the first free beds");
            // Eight plain seeds offered, but only beds 2..5 are free, so exactly 4 are taken.
            helper.assertTrue(view.insert(new ItemStack(ModItems.WEED_SEED.get(), 8), player) == 4,
                    "four plain seeds fill the rest");
            // Fields 0 and 1 carry the bred genes, field 2 has none, and field 5 holds a single
            // plain seed.
            helper.assertTrue(Genes.of(view.shown(0, now)).equals(bred)
                            && Genes.of(view.shown(1, now)).equals(bred)
                            && Genes.of(view.shown(2, now)).isNone()
                            && view.shown(5, now).getCount() == 1,
                    "every bed shows its own seed, the genes do not mix");

            // no power, no water: both are named
            helper.assertTrue(view.status(now) == MachineStatus.NO_POWER_NO_WATER,
                    "no power, no water: both named");
            house.receiveEnergy(1000, false);
            helper.assertTrue(view.status(now) == MachineStatus.NO_WATER,
                    "power but no water: no water");
            house.receiveWater(1000, false);
            // minutes(now) must be positive while a crop is growing.
            helper.assertTrue(view.status(now) == MachineStatus.RUNNING && view.minutes(now) > 0,
                    "supplied: running with minutes left");

            // the bed fields are for the state, not for pulling out seeds
            helper.assertTrue(view.take(0, player).isEmpty(),
                    "a bed field gives the state, not seeds");

            // harvested: the beds are free, buds wait for the player
            growThrough(house, true, true);
            // After harvest the status falls back to WAITING and field 6 shows buds to take.
            helper.assertTrue(view.status(now) == MachineStatus.WAITING && view.shown(6, now).getCount() > 0,
                    "harvested: buds to take");
            helper.assertTrue(view.shown(0, now).isEmpty(),
                    "harvested beds are free again");
            // take on field 6 hands out buds, top grade first, until the controller holds none.
            List<ItemStack> taken = view.take(6, player);
            helper.assertTrue(!taken.isEmpty() && taken.get(0).is(ModItems.WEED_BUD.get())
                            && Grade.of(taken.get(0)) == 3 && house.totalBuds() == 0,
                    "the buds come out best grade first");

            // the view lives while the controller stands
            helper.assertTrue(view.alive(), "the view lives while the controller stands");
        } finally {
            // Runs whether or not the test passes, so no items stay with the shared fake player.
            player.getInventory().clearContent();
        }
        helper.succeed();
    }
}
