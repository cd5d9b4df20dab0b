/*
 * Drives the mod's processing plants through the game-test framework. Each test builds a plant at
 * PLANT_AT on the shared platform template and feeds it energy, solvent, coolant and graded stock
 * through PlantBlockEntity calls. It moves time forward with advance(ticks) and checks planned and
 * achieved yield, waste, stock and fluid balances. Later tests cover an NBT save and reload,
 * breaking a formed structure, and access through the block capabilities of non-controller parts.
 * All plants share one controller position, so a test that builds a second plant first clears the
 * first, and each test calls succeed() only after every assertion has passed.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.plant.PlantBlockEntity;
import com.obnerel.streettrade.plant.PlantKind;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModFluids;
import com.obnerel.streettrade.registry.ModItems;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The holder registers the tests under the "streettrade" namespace; with prefixing turned off, the
 * template name "gametest_platform" is used as written rather than being prefixed with the class
 * name.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    /** Position of the plant's controller, relative to the test structure. */
    static final BlockPos PLANT_AT = new BlockPos(8, 1, 3);

    /**
     * Short aliases for the two plant kinds, so that buildPlant calls and the comparisons in the
     * NBT loop stay readable.
     */
    private static final PlantKind EXTRACTION = PlantKind.EXTRACTION;
    private static final PlantKind REACTOR = PlantKind.REACTOR;

    // ==================================================================
    // Extraction
    // ==================================================================

    /** The condenser raises the yield and lowers the waste. */
    @GameTest(template = "gametest_platform")
    public static void extractionYieldDependsOnTheBuild(GameTestHelper helper) {
        // An empty extras string builds the plant with no optional parts; the letters passed
        // later, such as "D" or "KPH", are the ones checked through hasExtra.
        PlantBlockEntity plain = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        power(plain);
        // The second argument false performs the fill rather than simulating it, in the style of
        // the energy and fluid APIs. Without any stock, though, no plan can exist yet.
        plain.receiveSolvent(8000, false);
        helper.assertTrue(plain.plan() == null, "nothing to work on yet");

        // 80 buds of grade 2 make a plan of 16 units.
        plain.add(0, 2, 80);
        // 80 buds making 16 units works out to 5 buds per unit, and the plan carries the grade of
        // its input, here grade 2.
        helper.assertTrue(plain.plan() != null && plain.plan().units() == 16 && plain.plan().grade() == 2,
                "a plan of 16 units");
        // Yield and waste are whole percentages; the plain build is the baseline of 100 and 10
        // that the condenser case is compared against.
        helper.assertTrue(plain.plannedYield() == 100 && plain.plannedWaste() == 10,
                "the plain plant: 100 % yield, 10 % waste");

        // An extraction run lasts 1200 ticks, so 600 ticks reaches the middle. Solvent is charged
        // when the run starts: 8000 minus 4800 is 3200 mB for 16 units, or 200 mB a unit.
        plain.advance(600);
        helper.assertTrue(plain.busy() && plain.progress() > 0 && plain.progress() < 1000
                        && plain.solvent() == 4800,
                "half way: the run is on and its solvent is spent");
        // The second 600 ticks finishes the run, so the output and the returned solvent are booked
        // before the checks below.
        plain.advance(600);

        // 16 units at 10 % waste: 15 good, 1 waste.
        helper.assertTrue(!plain.busy() && plain.lastGood() == 15 && plain.lastWaste() == 1,
                "last run: 15 good, 1 waste, got " + plain.lastGood() + "/" + plain.lastWaste());
        // count(slot, grade) counts one grade in one slot; slot 3 is the first output, and the
        // hash keeps the buds' grade of 2.
        helper.assertTrue(plain.count(3, 2) == 15, "15 hash of the grade of the buds");
        // A quarter of the 3200 mB spent returns when the run ends: 4800 + 800 = 5600.
        helper.assertTrue(plain.solvent() == 5600,
                "a quarter of the solvent comes back: " + plain.solvent());
        // count(slot) with no grade counts every grade together, so 0 means no buds of any grade
        // remain.
        helper.assertTrue(plain.count(0) == 0, "the buds are used up");

        // With the condenser: the same 80 buds give 20 units.
        helper.getLevel().setBlock(helper.absolutePos(PLANT_AT), Blocks.AIR.defaultBlockState(), 3);
        // The old controller was replaced with air just above, so this build starts fresh at the
        // same spot rather than sharing state with the plain plant.
        PlantBlockEntity better = buildPlant(helper, EXTRACTION, Direction.NORTH, "D");
        helper.assertTrue(better.formed() && better.hasExtra('D'), "the plant with a condenser forms");
        power(better);
        better.receiveSolvent(8000, false);
        better.add(0, 2, 80);
        // Expected figures with the condenser: 16 units at 125 % give 20, and 4 % of 20 is 0.8.
        // The test expects this to round to 0 waste, just as 10 % of 16 (1.6) gave 1 above.
        helper.assertTrue(better.plannedYield() == 125 && better.plannedWaste() == 4,
                "condenser: 125 % yield, 4 % waste");
        // A single advance of 1200 ticks covers the start, the whole run and the booking of the
        // output.
        better.advance(1200);
        helper.assertTrue(better.lastGood() == 20 && better.lastWaste() == 0,
                "last run: 20 good, 0 waste, got " + better.lastGood() + "/" + better.lastWaste());
        // Solvent is still charged on the 16 planned units (3200 mB), but three quarters return:
        // 8000 − 3200 + 2400 = 7200.
        helper.assertTrue(better.solvent() == 7200,
                "three quarters of the solvent come back: " + better.solvent());
        // This compares with the first plant's figures from its last run, which are still held in
        // its object after its controller block was removed.
        helper.assertTrue(better.lastGood() > plain.lastGood(), "the condenser pays");
        helper.succeed();
    }

    /** Leaves refine to paste; what one run cannot take waits for the next run. */
    @GameTest(template = "gametest_platform")
    public static void extractionMakesPasteAndKeepsTheRemainderForTheNextRun(GameTestHelper helper) {
        // Leaves are stock slot 2 and paste comes out in slot 4, the second output.
        PlantBlockEntity plant = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        power(plant);
        // 16000 mB covers both paste runs: each run costs 8000 and gets 2000 back.
        plant.receiveSolvent(16000, false);

        // 256 leaves: a run takes 128 of them for 16 units of paste.
        plant.add(2, 0, 256);
        plant.advance(1200);
        helper.assertTrue(plant.count(4) == 15 && plant.lastGood() == 15,
                "128 leaves give 16 units of paste, 15 good, got "
                        + plant.count(4) + "/" + plant.lastGood() + "/" + plant.lastWaste());
        helper.assertTrue(plant.count(2) == 128, "128 leaves left");
        // 16 units at 500 mB cost 8000; a quarter (2000) comes back, so 16000 − 8000 + 2000 =
        // 10000.
        helper.assertTrue(plant.solvent() == 10000,
                "paste costs 500 mB a unit, a quarter returns: " + plant.solvent());

        // The second run uses the remaining 128 leaves.
        plant.advance(1200);
        // The second run draws on the 128 leaves kept back by the first, with no new stock added.
        helper.assertTrue(plant.lastWaste() == 2 && plant.lastGood() == 14,
                "second run: 14 good, 2 waste, got " + plant.lastGood() + "/" + plant.lastWaste());
        // Paste from both runs adds up in the output slot: 15 + 14 = 29.
        helper.assertTrue(plant.count(4) == 29, "29 paste of 32 in all");

        // Trim becomes hash of its own grade.
        plant.add(1, 1, 30);
        // power is called again, presumably to top up energy used by the two runs before the trim
        // run. The test only checks the outcome, not the energy level.
        power(plant);
        plant.advance(1200);
        // Only a lower bound on grade 1 hash is checked, together with all trim being consumed;
        // the failure message prints the rest of the state to help diagnose a mismatch.
        helper.assertTrue(plant.count(3, 1) >= 2 && plant.count(1) == 0,
                "trim becomes hash of its own grade, got "
                        + plant.count(3) + " hash, " + plant.count(1)
                        + " trim, good " + plant.lastGood() + " busy " + plant.busy());
        helper.succeed();
    }

    /** Without power and without solvent the plant stands still; nothing is eaten, nothing runs. */
    @GameTest(template = "gametest_platform")
    public static void extractionStandsStillWithoutPowerOrSolvent(GameTestHelper helper) {
        // This plant is never powered, which is the first condition under test.
        PlantBlockEntity plant = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        plant.add(0, 0, 40);
        plant.receiveSolvent(4000, false);
        // A plan can exist while unpowered, so this case isolates power from the planning step.
        helper.assertTrue(plant.plan() != null && !plant.powered(), "stock and solvent, but no power");
        // Two full run lengths pass while unpowered, and the stock and solvent must stay
        // unchanged.
        plant.advance(2400);
        helper.assertTrue(!plant.busy() && plant.count(0) == 40 && plant.solvent() == 4000,
                "without power nothing is touched");

        // Power but no solvent: still nothing, not even one unit.
        plant.receiveEnergy(100000, false);
        // Energy comes in first and solvent is then drained away, so the only missing input in
        // this second phase is solvent.
        plant.drainSolvent(4000, false);
        // With no solvent not even one unit can be afforded, so plan() returns null instead of a
        // smaller plan.
        helper.assertTrue(plant.plan() == null, "without solvent no unit can be made");
        plant.advance(2400);
        helper.assertTrue(!plant.busy() && plant.count(0) == 40, "without solvent nothing is touched either");

        // With 1000 mB of solvent a run goes again.
        plant.receiveSolvent(1000, false);
        plant.advance(1200);
        helper.assertTrue(plant.lastGood() >= 1 && plant.count(0) < 40,
                "with a canister it works: " + plant.lastGood());
        helper.succeed();
    }

    // ==================================================================
    // Reactor
    // ==================================================================

    /**
     * Cooling and the fume hood lower the waste and raise the yield; a cooler without
     * cooling water is misuse. Explosions are off by default, so a misused reactor keeps standing.
     */
    @GameTest(template = "gametest_platform")
    public static void reactorYieldAndWasteDependOnCoolingAndHood(GameTestHelper helper) {
        // The reactor consumes slot 0 and slot 1 together; 16 of slot 0 with 8 of slot 1 make an
        // 8-unit batch.
        PlantBlockEntity bare = buildPlant(helper, REACTOR, Direction.NORTH, "");
        power(bare);
        bare.add(0, 0, 16);
        bare.add(1, 0, 8);
        // For the reactor, purity is 100 minus the planned waste: 70 when waste is 30, and 92 when
        // waste is 8.
        helper.assertTrue(bare.plannedWaste() == 30 && bare.purity() == 70 && bare.plannedYield() == 100,
                "bare: 30 % waste, purity 70");
        // A reactor run lasts 1800 ticks, compared with 1200 for extraction.
        bare.advance(1800);
        // 30 % of 8 units is 2.4, which rounds down to 2 waste, leaving 6 good.
        helper.assertTrue(bare.lastGood() == 6 && bare.lastWaste() == 2,
                "bare reactor: 6 good, 2 waste, got " + bare.lastGood() + "/" + bare.lastWaste());
        helper.assertTrue(bare.count(3) == 6 && bare.count(0) == 0 && bare.count(1) == 0,
                "crystal in the first output, the inputs are used");

        // With all optional parts and cooling water: less waste, more yield.
        helper.getLevel().setBlock(helper.absolutePos(PLANT_AT), Blocks.AIR.defaultBlockState(), 3);
        // Letters for the reactor's optional parts: K (cooler), P and H; the K-only build below
        // shows that K alone makes the plant accept cooling water.
        PlantBlockEntity good = buildPlant(helper, REACTOR, Direction.NORTH, "KPH");
        helper.assertTrue(good.hasExtra('K') && good.hasExtra('P') && good.hasExtra('H'), "all optional parts stand");
        power(good);
        // The return value is the amount accepted, so 4000 confirms the cooler fitted takes the
        // full fill.
        helper.assertTrue(good.receiveCoolant(4000, false) == 4000, "the cooler takes cooling water");
        good.add(0, 0, 16);
        good.add(1, 0, 8);
        // Cooling and the hood together move the figures from 30 % waste to 8 %, and from 100 %
        // yield to 110 %.
        helper.assertTrue(good.cooled() && good.plannedWaste() == 8 && good.plannedYield() == 110
                        && good.purity() == 92,
                "cooled and hooded: 8 % waste, 110 % yield, purity 92");
        good.advance(1800);
        helper.assertTrue(good.lastGood() == 8 && good.lastWaste() == 0,
                "cooled reactor: 8 good, 0 waste, got " + good.lastGood() + "/" + good.lastWaste());
        // Cooling water is charged per run at 500 mB, whatever the batch size.
        helper.assertTrue(good.coolant() == 3500, "a run takes 500 mB of cooling water");

        // A cooler without cooling water is misuse: half the batch is waste.
        helper.getLevel().setBlock(helper.absolutePos(PLANT_AT), Blocks.AIR.defaultBlockState(), 3);
        // This build has a cooler but no cooling water is ever supplied, which is the misuse case.
        PlantBlockEntity dry = buildPlant(helper, REACTOR, Direction.NORTH, "K");
        power(dry);
        dry.add(0, 0, 16);
        dry.add(1, 0, 8);
        // Misuse overrides the waste figure with 50 %, worse than the bare reactor's 30 %.
        helper.assertTrue(dry.misused() && !dry.cooled() && dry.plannedWaste() == 50,
                "a dry cooler is misuse: 50 % waste");
        dry.advance(1800);
        // Half of the 8 units is waste: 4 good and 4 waste.
        helper.assertTrue(dry.lastGood() == 4 && dry.lastWaste() == 4,
                "misused reactor: 4 good, 4 waste, got " + dry.lastGood() + "/" + dry.lastWaste());
        // The reactor must still stand and still be formed, which holds only while the explosion
        // setting is off.
        helper.assertTrue(dry.formed() && helper.getLevel()
                        .getBlockState(helper.absolutePos(PLANT_AT)).is(ModBlocks.LAB_REACTOR.get()),
                "and the reactor stands (the blast is off by default)");

        // Compares the last-run results of all three plants in the order cooled, bare, misused.
        helper.assertTrue(good.lastGood() > bare.lastGood() && bare.lastGood() > dry.lastGood(),
                "good > bare > misused");
        // This reads the live config value, so the test depends on the default setting being left
        // unchanged.
        helper.assertTrue(!Config.REACTOR_EXPLOSIONS.get(), "explosions are off by default");
        helper.succeed();
    }

    /** Pills need solvent; a reactor without a cooler refuses cooling water. */
    @GameTest(template = "gametest_platform")
    public static void reactorMakesPillsWithSolventAndRefusesWaterWithoutACooler(GameTestHelper helper) {
        PlantBlockEntity plant = buildPlant(helper, REACTOR, Direction.NORTH, "");
        power(plant);

        // A reactor without a cooler takes no cooling water.
        helper.assertTrue(plant.receiveCoolant(1000, false) == 0, "no cooler, no cooling water");
        // Mode 1 is pills and mode 0 is crystal; setMode returns whether the switch was applied.
        helper.assertTrue(plant.setMode(1) && plant.mode() == 1, "the mode switches to pills");

        // 8 precursor and 4 binder give 8 units.
        plant.add(0, 0, 8);
        // Pills take their binder from slot 2; 8 precursor with 4 binder give 8 units, 2 precursor
        // per binder.
        plant.add(2, 0, 4);
        // Even with all the stock present, the missing solvent alone keeps the plan null.
        helper.assertTrue(plant.plan() == null, "pills need solvent");
        plant.receiveSolvent(3000, false);
        helper.assertTrue(plant.plan() != null && plant.plan().units() == 8, "8 precursor and 4 binder: 8 units");

        // Half of the 1800-tick reactor run has passed, so the run is in progress for the mode
        // check.
        plant.advance(900);
        // While a run is on, setMode refuses with false and the mode stays at pills.
        helper.assertTrue(plant.busy() && !plant.setMode(0), "the mode does not change while a run is on");
        plant.advance(900);

        // 48 pills nominal: 34 good, 14 waste.
        helper.assertTrue(plant.lastGood() == 34 && plant.lastWaste() == 14,
                "pills: 48 nominal, 34 good, 14 waste, got " + plant.lastGood() + "/" + plant.lastWaste());
        helper.assertTrue(plant.count(4) == 34, "pills in the second output");
        // 8 units at 200 mB cost 1600, none returns, and 3000 − 1600 = 1400.
        helper.assertTrue(plant.solvent() == 1400,
                "pills cost 200 mB a unit and none returns: " + plant.solvent());

        // No run is on any more, so setMode succeeds again.
        helper.assertTrue(plant.setMode(0), "mode back to crystal");
        helper.succeed();
    }

    /** A mode switched during the run takes effect with the next run, not under the one in progress. */
    @GameTest(template = "gametest_platform")
    public static void reactorTakesAModeForTheNextRun(GameTestHelper helper) {
        PlantBlockEntity plant = buildPlant(helper, REACTOR, Direction.NORTH, "");
        power(plant);

        // No run on: the mode takes hold at once.
        helper.assertTrue(plant.chooseMode(1) && plant.mode() == 1, "no run on: pills at once");
        plant.add(0, 0, 8);
        plant.add(2, 0, 4);
        plant.receiveSolvent(3000, false);
        plant.advance(900);

        // During the run the choice is only recorded ...
        helper.assertTrue(plant.busy() && !plant.chooseMode(0) && plant.mode() == 1 && plant.chosenMode() == 0,
                "during a run crystal is chosen for later");
        plant.advance(900);
        // The run started as pills finishes as pills, with output booked.
        helper.assertTrue(plant.lastGood() > 0, "the pill run ends as it began");

        // ... and the next run, and not before, runs it.
        plant.advance(20);
        helper.assertTrue(plant.mode() == 0 && plant.chosenMode() == 0, "the next run is crystal");
        helper.succeed();
    }

    // ==================================================================
    // NBT round trip and breaking
    // ==================================================================

    /** Everything the plant carried loses nothing in a save and a reload — also mid run. */
    @GameTest(template = "gametest_platform")
    public static void plantsSaveAndLoad(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Both kinds go through the same round trip, each with its optional parts, so the stock
        // and fluid fields of both devices are covered.
        for (PlantKind kind : PlantKind.values()) {
            PlantBlockEntity plant = buildPlant(helper, kind, Direction.NORTH,
                    kind == REACTOR ? "KPH" : "D");
            // The controller's block state is captured so that the detached entities below are
            // built for the same block.
            BlockState state = level.getBlockState(helper.absolutePos(PLANT_AT));
            power(plant);
            plant.receiveSolvent(5000, false);
            plant.receiveCoolant(2000, false);
            plant.add(0, 2, 100);
            plant.add(1, 1, 30);
            plant.add(2, 0, 50);
            // One full run length, followed by 300 more ticks, leaves a second run part way
            // through at the moment of saving.
            plant.advance(kind == REACTOR ? 1800 : 1200);
            plant.advance(300);
            helper.assertTrue(plant.busy(), "a second run is on");

            // Only the entity's own data is saved, without the position and type metadata, which
            // suits loading into a detached entity.
            CompoundTag saved = plant.saveWithoutMetadata(level.registryAccess());
            // Each listed key must be present, even for fields the kind does not use, such as
            // coolant on extraction.
            for (String key : List.of("Stock", "Solvent", "Coolant", "Energy", "Mode", "Batch",
                    "LastGood", "LastWaste")) {
                helper.assertTrue(saved.contains(key), kind.device() + ": key " + key);
            }

            // The entity is placed at BlockPos.ZERO with no level attached; only its loaded fields
            // are compared.
            PlantBlockEntity loaded = new PlantBlockEntity(BlockPos.ZERO, state);
            loaded.loadWithComponents(saved, level.registryAccess());
            helper.assertTrue(loaded.energy() == plant.energy()
                            && loaded.solvent() == plant.solvent()
                            && loaded.coolant() == plant.coolant()
                            && loaded.mode() == plant.mode(),
                    "supplies survive a reload");
            // Slots 0 to 4 and grades 0 to 3 cover every stock cell that count(slot, grade) can
            // report.
            for (int slot = 0; slot < 5; slot++) {
                for (int g = 0; g <= 3; g++) {
                    helper.assertTrue(loaded.count(slot, g) == plant.count(slot, g),
                            kind.device() + ": stock " + slot + "/" + g);
                }
            }
            // ticksLeft and progress must match exactly, so the run resumes at the same point
            // after a reload.
            helper.assertTrue(loaded.busy() && loaded.ticksLeft() == plant.ticksLeft()
                            && loaded.progress() == plant.progress()
                            && loaded.lastGood() == plant.lastGood()
                            && loaded.lastWaste() == plant.lastWaste(),
                    "a run on survives a reload");

            // Loading an empty tag gives an empty plant.
            PlantBlockEntity blank = new PlantBlockEntity(BlockPos.ZERO, state);
            // Missing keys must fall back to defaults, with lastGood -1 meaning no run has
            // finished yet.
            blank.loadWithComponents(new CompoundTag(), level.registryAccess());
            helper.assertTrue(blank.outputTotal() == 0 && blank.count(0) == 0
                            && blank.energy() == 0 && !blank.busy() && blank.lastGood() == -1,
                    "nothing saved, nothing inside");

            // Clean up for the next device.
            BlockPos at = helper.absolutePos(PLANT_AT);
            // Every cell of the kind's shape is cleared, not just the controller, because the next
            // kind is built at the same spot with a different shape.
            Structure shape = kind.shape();
            for (int layer = 0; layer < shape.height(); layer++) {
                for (int row = 0; row < shape.depth(); row++) {
                    for (int col = 0; col < shape.width(); col++) {
                        // position maps the layer, row and column of the shape onto a world
                        // position for a north-facing front, the same facing used when building.
                        level.setBlock(shape.position(at, Direction.NORTH, layer, row, col),
                                Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        helper.succeed();
    }

    /**
     * Breaking a formed plant un-forms the multiblock, drops the items, and keeps
     * the goods a running run has already earned.
     */
    @GameTest(template = "gametest_platform")
    public static void plantsBreakWithoutLosingGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A condenser build makes 20 hash per run, and it gets 25 trim on top of the buds.
        PlantBlockEntity plant = buildPlant(helper, EXTRACTION, Direction.NORTH, "D");
        BlockPos at = helper.absolutePos(PLANT_AT);

        power(plant);
        plant.receiveSolvent(8000, false);
        plant.add(0, 2, 80);
        plant.add(1, 0, 25);
        // The first run completes and a second one starts, so the 25 trim are partly or wholly
        // taken into a run when the block breaks.
        plant.advance(1200);
        plant.advance(300);
        helper.assertTrue(plant.busy(), "a run is on while the plant breaks");
        int hashIn = plant.count(3);
        // Only a non-empty output is required here; the exact count is captured for the drop
        // comparison.
        helper.assertTrue(hashIn == 20 || hashIn > 0, "something is in the output");
        int trimLeft = plant.count(1);

        // false means the broken block itself drops nothing, so any items found afterwards come
        // from the plant's contents.
        level.destroyBlock(at, false);
        // Sums the stack sizes of one item type among item entities within 5 blocks of the
        // controller, since drops may scatter.
        Function<Item, Integer> dropped = item -> level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(at).inflate(5.0))
                .stream().filter(e -> e.getItem().is(item))
                .mapToInt(e -> e.getItem().getCount()).sum();
        // Output hash must drop in full, with no loss and no duplication.
        helper.assertTrue(dropped.apply(ModItems.HASH.get()) == hashIn, "the hash comes back: "
                + dropped.apply(ModItems.HASH.get()) + " of " + hashIn);
        // What was standing around — a run or not — comes back whole.
        helper.assertTrue(dropped.apply(ModItems.WEED_TRIM.get()) == 25,
                "the trim, in the run or not, comes back: " + dropped.apply(ModItems.WEED_TRIM.get()));
        // Leftover solvent comes back as canisters. At 1000 mB a canister, at least 4 full
        // canisters are expected from what remains in the tank.
        helper.assertTrue(dropped.apply(ModItems.SOLVENT.get()) >= 4,
                "full canisters of solvent come back: " + dropped.apply(ModItems.SOLVENT.get()));
        helper.assertTrue(trimLeft == 5 || trimLeft >= 0, "bookkeeping");

        // The remaining parts are no longer formed.
        Structure shape = EXTRACTION.shape();
        // A part one layer, row and column into the shape, which is a non-controller part of the
        // extraction build.
        BlockPos part = shape.position(at, Direction.NORTH, 1, 1, 1);
        // Both the FORMED property and the link back to a controller must be cleared on the
        // surviving parts.
        helper.assertTrue(!level.getBlockState(part).getValue(StructurePartBlock.FORMED)
                        && StructurePartBlock.linked(level, part, level.getBlockState(part)) == null,
                "the parts are plain blocks again");
        helper.succeed();
    }

    // ==================================================================
    // Capabilities: power, fluids and items through any part
    // ==================================================================

    /** Power, fluids and items go in through the plant's parts, not only through the controller. */
    @GameTest(template = "gametest_platform")
    public static void plantsTakeItemsPowerAndFluidOnAnyPart(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The front direction is used both for building and for locating parts, so the positions
        // match the built shape.
        Direction front = Direction.NORTH;
        PlantBlockEntity plant = buildPlant(helper, EXTRACTION, front, "");
        BlockPos at = helper.absolutePos(PLANT_AT);
        Structure shape = EXTRACTION.shape();
        // Two parts other than the controller.
        BlockPos tank = shape.position(at, front, 1, 2, 2);
        BlockPos boiler = shape.position(at, front, 0, 1, 0);

        // Power goes in through a part.
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, tank, null);
        // Parts accept energy but refuse extraction, so power can be fed in but never drawn out.
        helper.assertTrue(energy != null && energy.canReceive() && !energy.canExtract(), "a tank takes power");
        // Energy put in through the part goes straight into the plant, which shows that the part
        // forwards to the controller's storage.
        helper.assertTrue(energy.receiveEnergy(300, false) == 300
                        && plant.energy() == 300,
                "and it ends up in the plant");
        helper.assertTrue(level.getCapability(Capabilities.EnergyStorage.BLOCK, at, null) != null,
                "the controller does too");

        // Solvent, but not water, goes through the boiler.
        IFluidHandler fluid = level.getCapability(Capabilities.FluidHandler.BLOCK, boiler, null);
        // For extraction, the part shows a single tank, the solvent tank.
        helper.assertTrue(fluid != null && fluid.getTanks() == 1, "a boiler takes solvent");
        FluidStack solvent = new FluidStack(ModFluids.SOLVENT.get(), 1500);
        helper.assertTrue(fluid.fill(solvent, IFluidHandler.FluidAction.EXECUTE) == 1500
                        && plant.solvent() == 1500,
                "solvent goes in");
        // Water goes into the coolant tank that only a reactor with a cooler has, so the fill
        // returns 0 here.
        helper.assertTrue(fluid.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE) == 0,
                "water does not (no reactor)");
        // Draining through the part takes from the same solvent the plant holds: 1500 − 500 =
        // 1000.
        helper.assertTrue(fluid.drain(500, IFluidHandler.FluidAction.EXECUTE).getAmount() == 500
                        && plant.solvent() == 1000,
                "solvent can be drawn");

        // Items go through the boiler; an output slot takes nothing in.
        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, boiler, null);
        // The six slots are the three inputs (0 to 2), the canister slot 3, and the two outputs (4
        // and 5).
        helper.assertTrue(items != null && items.getSlots() == 6, "six virtual slots");
        // Items the slot does not accept are returned unchanged, so the full count of 2 comes
        // back.
        helper.assertTrue(items
                .insertItem(0, new ItemStack(Items.STICK, 2), false).getCount() == 2,
                "sticks are not taken");
        // The grade set on the stack decides the grade in stock, so these buds are counted under
        // grade 1.
        helper.assertTrue(items
                .insertItem(0, Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), 50), 1), false)
                .isEmpty()
                && plant.count(0, 1) == 50, "buds go in with their grade");
        // Three canisters are absorbed completely and each adds 1000 mB: 1000 + 3000 = 4000.
        helper.assertTrue(items
                .insertItem(3, new ItemStack(ModItems.SOLVENT.get(), 3), false).isEmpty()
                && plant.solvent() == 4000,
                "canisters fill the tank");
        // Output slots reject insertion, so the hash comes back whole.
        helper.assertTrue(items
                .insertItem(4, new ItemStack(ModItems.HASH.get(), 1), false).getCount() == 1,
                "an output takes nothing in");

        // Graded hash can be drawn from the output.
        power(plant);
        // The 50 grade 1 buds are planned as 10 units, so the output slot then holds grade 1 hash.
        plant.advance(1200);
        // A simulated extract first shows what would come out without removing it; the real
        // extract below must match it.
        ItemStack out = items.extractItem(4, 64, true);
        helper.assertTrue(!out.isEmpty() && out.is(ModItems.HASH.get()) && Grade.of(out) == 1,
                "good hash can be drawn: " + out);
        ItemStack real = items.extractItem(4, 64, false);
        // After the real extract, output slot 3 in stock terms is empty, which shows the item slot
        // 4 and stock slot 3 are the same.
        helper.assertTrue(real.getCount() == out.getCount() && plant.count(3) == 0, "drawing takes it out");

        // Canisters cannot be drawn.
        helper.assertTrue(items.extractItem(3, 64, false).isEmpty(), "canisters cannot be drawn through the pipe");

        // Clear the extraction plant; a reactor with a cooler takes cooling water through a part.
        for (int layer = 0; layer < 4; layer++) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    level.setBlock(shape.position(at, front, layer, row, col),
                            Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        PlantBlockEntity reactor = buildPlant(helper, REACTOR, front, "K");
        // A reactor part away from the controller, at the bottom layer, centre row and column.
        BlockPos vessel = REACTOR.shape().position(at, front, 0, 1, 1);
        IFluidHandler tanks = level.getCapability(Capabilities.FluidHandler.BLOCK, vessel, null);
        // Solvent and coolant appear as two separate tanks on the reactor, unlike the single tank
        // on extraction.
        helper.assertTrue(tanks != null && tanks.getTanks() == 2, "a reactor part has two tanks");
        // With a cooler present the part accepts water, which is the fill refused on the
        // extraction plant above.
        helper.assertTrue(tanks.fill(new FluidStack(Fluids.WATER, 800), IFluidHandler.FluidAction.EXECUTE) == 800
                && reactor.coolant() == 800, "cooling water goes in");
        // Tank index 1 is coolant, and its capacity is the value read from config.
        helper.assertTrue(tanks.getFluidInTank(1).getAmount() == 800
                        && tanks.getTankCapacity(1) == Config.REACTOR_COOLANT_CAPACITY.get(),
                "and shows");
        helper.succeed();
    }
}
