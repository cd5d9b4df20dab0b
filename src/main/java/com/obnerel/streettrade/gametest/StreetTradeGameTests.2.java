/*
 * Sets up a small patch of soil and a hemp plant inside the test structure, drives the crop
 * directly through WeedCropBlock's growth, state and drop methods, and asserts on block-state
 * properties, item components and drop counts. Positions given to the GameTestHelper are relative
 * to the structure, while calls into the level and the crop need absolutePos. Tests that change a
 * Config value keep the old value and restore it in a finally block, so a failed assertion cannot
 * leave the changed setting for later tests. Checks that depend on a freshly placed roof run
 * inside runAfterDelay, so the level has ticked first.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.crop.PlantLampBlock;
import com.obnerel.streettrade.crop.PlantLampBlockEntity;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.crop.StrainSeedItem;
import com.obnerel.streettrade.crop.WeedCropBlock;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// Server-side checks of the hemp crop, seedbeds, fertilizer, plant lamps and strains.
// Every test builds its own soil, puts a weed crop on it where needed, and runs on the
// "gametest_platform" structure.
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    // --- attended agriculture ------------------------------------------------

    /** Pushing the age counts no care, tended steps are capped by the steps grown, and the
     *  care count decides the grade of the buds without changing the yield. */
    @GameTest(template = "gametest_platform")
    public static void hempCountsItsCare(GameTestHelper h) {
        // The registered block is cast to reach crop-only methods such as missing, setAge,
        // stepCounts and growthFactor.
        WeedCropBlock hemp = (WeedCropBlock) ModBlocks.WEED_CROP.get();
        // The plant stands one block above its soil. Both are relative positions, and at below is
        // the absolute form of the plant's position.
        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        // Moisture 7 is the wettest farmland, so the plant should never report "dry" here.
        h.setBlock(soil, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7));
        h.setBlock(plant, hemp.defaultBlockState());
        ServerLevel level = h.getLevel();
        BlockPos at = h.absolutePos(plant);

        // The missing-list names the conditions the plant lacks.
        h.assertTrue(!hemp.missing(level, at).contains("dry"), "soaked farmland is not dry");
        // A single plant with no neighbours must not report "crowded". This is the baseline for
        // the neighbour check that follows.
        h.assertTrue(!hemp.missing(level, at).contains("crowded"), "a plant alone has room");
        // This farmland keeps its default moisture instead of 7, so the neighbour plant on it is
        // expected to report "dry".
        h.setBlock(soil.east(), Blocks.FARMLAND.defaultBlockState());
        h.setBlock(plant.east(), hemp.defaultBlockState());
        h.assertTrue(hemp.missing(level, at).contains("crowded"), "hemp right beside it crowds it");
        h.assertTrue(hemp.missing(level, h.absolutePos(plant.east())).contains("dry"),
                "dry farmland is noticed");
        // The neighbour is removed so that crowding cannot affect the growth and drop checks
        // below.
        h.setBlock(plant.east(), Blocks.AIR);

        // The three-argument setAge only changes the age. Reaching ripeness this way must leave
        // TENDED at 0.
        hemp.setAge(level, at, 7);                                  // never tended: standard
        BlockState ripe = level.getBlockState(at);
        h.assertTrue(ripe.getValue(WeedCropBlock.TENDED) == 0, "pushing the age counts no care");
        // Drops are rolled with no entity. Standard buds must carry no component changes at all,
        // so no grade is stored on them.
        for (ItemStack d : Block.getDrops(ripe, level, at, null)) {
            h.assertTrue(d.getComponentsPatch().isEmpty(), "standard buds carry nothing: " + d);
        }
        // The plant is given age 2 and asked for 7 tended steps. The assertion expects TENDED to
        // stop at 2, because care can never exceed the steps grown.
        hemp.setAge(level, at, 2, 7);                               // two steps grown
        h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.TENDED) == 2,
                "never more care than steps");
        // Moving the age from 2 to 4 without a tended count stands for bone meal: the age rises
        // while TENDED stays at 2.
        hemp.setAge(level, at, 4);                                  // a bone meal growth
        h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.TENDED) == 2,
                "bone meal keeps the count, adds none");
        // The plant occupies two blocks. The upper half at at.above() must hold the same TENDED
        // value as the lower half.
        h.assertTrue(level.getBlockState(at.above()).getValue(WeedCropBlock.TENDED) == 2,
                "both halves agree");

        // The plant is made ripe with 5 tended steps. The loop below adds up bud counts and
        // expects every bud stack to be grade 2.
        hemp.setAge(level, at, 7, 5);                               // five steps: premium
        int buds = 0;
        for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
            if (d.is(ModItems.WEED_BUD.get())) {
                buds += d.getCount();
                h.assertTrue(Grade.of(d) == 2, "five tended steps give premium buds");
            }
        }
        // The bud count must stay within 3 to 6, whatever the grade.
        h.assertTrue(buds >= 3 && buds <= 6, "the yield is what it always was: " + buds);

        // The ladder itself: two steps standard, three the next grade, six premium, seven the top.
        h.assertTrue(Grade.fromTended(2) == 0
                && Grade.fromTended(3) == 1
                && Grade.fromTended(6) == 2
                && Grade.fromTended(7) == 3, "the grade ladder");
        // Without this call the test would not pass even with every assertion holding.
        h.succeed();
    }

    /**
     * Places fully moistened farmland at a relative position, giving later tests a soil that
     * counts as neither dry nor forgiving.
     */
    private static void farm(GameTestHelper h, BlockPos soil) {
        h.setBlock(soil, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7));
    }

    // --- seedbeds ------------------------------------------------------------

    /** Seedbed moisture comes from nearby water, each seedbed forgives a different number
     *  of missing conditions, and prime soil grows faster than farmland. */
    @GameTest(template = "gametest_platform")
    public static void seedbedSoilForgivesAndSpeeds(GameTestHelper h) {
        // Same setup as the test above, but a seedbed block replaces the farmland under the plant.
        WeedCropBlock hemp = (WeedCropBlock) ModBlocks.WEED_CROP.get();
        ServerLevel level = h.getLevel();

        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        BlockPos at = h.absolutePos(plant);
        // Prime seedbed is the first soil under test. Unlike farmland it carries no moisture value
        // of its own.
        h.setBlock(soil, ModBlocks.SEEDBED_PRIME.get().defaultBlockState());
        h.setBlock(plant, hemp.defaultBlockState());

        // Without water nearby even prime soil is dry.
        h.assertTrue(hemp.missing(level, at).contains("dry"), "seedbed without water is dry");
        // Water three blocks east of the soil must be enough to moisten the seedbed.
        h.setBlock(soil.east(3), Blocks.WATER.defaultBlockState());
        h.assertTrue(!hemp.missing(level, at).contains("dry"), "water within four blocks moistens it");
        // Once the water is gone, "dry" must be the only entry in the missing list, so exactly one
        // condition is unmet.
        h.setBlock(soil.east(3), Blocks.AIR);
        h.assertTrue(hemp.missing(level, at).size() == 1, "only the water is missing: " + hemp.missing(level, at));

        // With one condition missing prime soil still lets the step count.
        h.assertTrue(hemp.stepCounts(level, at), "prime soil forgives one");
        // Prime soil must raise the growth factor above 1.4, compared with the 1.0 that plain
        // farmland gives below.
        h.assertTrue(hemp.growthFactor(level, at, level.getBlockState(at)) > 1.4, "prime soil is faster");

        // Loam forgives one as well; plain farmland forgives nothing.
        h.setBlock(soil, ModBlocks.SEEDBED_LOAM.get().defaultBlockState());
        h.assertTrue(hemp.stepCounts(level, at), "loam forgives the one missing condition");
        // Replacing the soil with moist farmland gives the reference case: zero forgiven
        // conditions and a factor of exactly 1.0.
        farm(h, soil);
        h.assertTrue(hemp.forgiven(level, at) == 0
                && hemp.growthFactor(level, at, level.getBlockState(at)) == 1.0,
                "farmland forgives nothing and grows at the old pace");

        // Dry and roofed: two conditions missing, which only prime soil forgives.
        h.setBlock(soil, ModBlocks.SEEDBED_PRIME.get().defaultBlockState());
        // Stone four blocks above the plant acts as a roof. Together with the missing water, the
        // plant now lacks two conditions.
        h.setBlock(plant.above(4), Blocks.STONE.defaultBlockState());   // a roof
        // The assertions wait ten ticks after the roof is placed, and the whole test only succeeds
        // inside this callback.
        h.runAfterDelay(10, () -> {
            // The missing list is expected to hold exactly two entries here, dryness and the roof.
            h.assertTrue(hemp.missing(level, at).size() == 2,
                    "dry and roofed: " + hemp.missing(level, at));
            h.assertTrue(hemp.stepCounts(level, at), "prime soil forgives two");
            // The soil is swapped under the same dry, roofed plant, so only the seedbed type
            // changes between the three stepCounts checks.
            h.setBlock(soil, ModBlocks.SEEDBED_RICH.get().defaultBlockState());
            h.assertTrue(!hemp.stepCounts(level, at), "rich soil forgives one, not two");
            h.setBlock(soil, ModBlocks.SEEDBED_LOAM.get().defaultBlockState());
            h.assertTrue(!hemp.stepCounts(level, at), "loam forgives one, not two");
            h.succeed();
        });
    }

    // --- fertilizer ----------------------------------------------------------

    /** Plant fertilizer: applied once, it lifts the grade of a plant with enough care,
     *  leaves standard plants standard, and is refused a second time. */
    @GameTest(template = "gametest_platform")
    public static void fertilizerLiftsGrade(GameTestHelper h) {
        WeedCropBlock hemp = (WeedCropBlock) ModBlocks.WEED_CROP.get();
        ServerLevel level = h.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        BlockPos at = h.absolutePos(plant);
        farm(h, soil);
        h.setBlock(plant, hemp.defaultBlockState());
        // Fertilizer is applied while the plant is still young, at age 2, to show that the FED
        // flag survives later growth.
        hemp.setAge(level, at, 2, 3);       // not yet ripe

        // The player holds two fertilizers, so the count afterwards shows whether each use spent
        // one.
        Player player = player(h, new ItemStack(ModItems.PLANT_FERTILIZER.get(), 2));
        // The hit targets the centre of the plant block on its upper face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        // The item is used on the block state directly, with the main-hand stack and this hit
        // result.
        level.getBlockState(at).useItemOn(player.getMainHandItem(), level, player,
                InteractionHand.MAIN_HAND, hit);

        h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.FED), "the plant is fertilized");
        // Two fertilizers minus one use leaves one.
        h.assertTrue(count(player, ModItems.PLANT_FERTILIZER.get()) == 1, "one fertilizer used");

        // A second use does nothing.
        level.getBlockState(at).useItemOn(player.getMainHandItem(), level, player,
                InteractionHand.MAIN_HAND, hit);
        // The count is still 1, so the second use on an already fed plant must not spend any
        // fertilizer.
        h.assertTrue(count(player, ModItems.PLANT_FERTILIZER.get()) == 1, "fertilizing twice is refused");

        // It survives growth and rides on both halves of the plant.
        hemp.setAge(level, at, 5);
        // Growing from 2 to 5 must keep FED on both the lower and the upper half.
        h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.FED)
                        && level.getBlockState(at.above()).getValue(WeedCropBlock.FED),
                "fed survives growth, on both halves");

        // Three tended steps alone give grade 1 on the ladder. With FED set, gradeOf is expected
        // to report grade 2.
        hemp.setAge(level, at, 7, 3);       // a good harvest, lifted...
        h.assertTrue(WeedCropBlock.gradeOf(level.getBlockState(at)) == 2, "good plus fertilizer is premium");
        // The lifted grade must also reach the dropped buds, not only gradeOf.
        for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
            if (d.is(ModItems.WEED_BUD.get())) {
                h.assertTrue(Grade.of(d) == 2, "the buds carry the lifted grade");
            }
        }
        // One tended step is standard, and fertilizer must not raise it to grade 1.
        hemp.setAge(level, at, 7, 1);       // ...a standard one is not,
        h.assertTrue(WeedCropBlock.gradeOf(level.getBlockState(at)) == 0, "standard stays standard");
        // Zero tended steps must also stay at grade 0 even though the plant is fed.
        hemp.setAge(level, at, 7, 0);       // and neither is an unattended one.
        h.assertTrue(WeedCropBlock.gradeOf(level.getBlockState(at)) == 0,
                "standard below the minimum stays standard");
        h.succeed();
    }

    // --- the harvest window --------------------------------------------------

    /** A ripe plant left standing loses grade one step at a time, never past standard. */
    @GameTest(template = "gametest_platform")
    public static void harvestWindowWithers(GameTestHelper h) {
        WeedCropBlock hemp = (WeedCropBlock) ModBlocks.WEED_CROP.get();
        ServerLevel level = h.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        BlockPos at = h.absolutePos(plant);

        // The rule itself.
        h.assertTrue(WeedCropBlock.witheredTended(7) == 5 && WeedCropBlock.witheredTended(5) == 3
                && WeedCropBlock.witheredTended(3) == 2 && WeedCropBlock.witheredTended(0) == 0,
                "one grade down");
        // Mapping each withered count through the ladder: 7 becomes 5, so grade 3 drops to 2, and
        // 5 becomes 3, so grade 2 drops to 1.
        h.assertTrue(Grade.fromTended(WeedCropBlock.witheredTended(7)) == 2
                && Grade.fromTended(WeedCropBlock.witheredTended(5)) == 1,
                "exactly one grade lower");

        farm(h, soil);
        h.setBlock(plant, hemp.defaultBlockState());
        // Seven tended steps on a ripe plant give the top grade, so withering has the most room to
        // run.
        hemp.setAge(level, at, 7, 7);       // a perfect plant this time
        // The configured withering chance is saved here and put back in the finally block.
        int old = Config.WITHER_ONE_IN.get();
        try {
            // Every random tick withers it.
            Config.WITHER_ONE_IN.set(1);
            // Starting from 7, three withers give 5, then 3, then 2. The remaining ticks must
            // leave TENDED at 2.
            for (int i = 0; i < 6; i++) {
                level.getBlockState(at).randomTick(level, at, level.random);
            }
            h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.TENDED) == 2,
                    "it withers down to standard, no further");
            h.assertTrue(level.getBlockState(at.above()).getValue(WeedCropBlock.TENDED) == 2,
                    "both halves agree");
            // Once the plant is at standard it must stop taking random ticks, so no later tick can
            // lower its grade further.
            h.assertTrue(!level.getBlockState(at).isRandomlyTicking(),
                    "a plant at standard stops ticking");

            // And 0 switches the feature off: the plant keeps its grade.
            Config.WITHER_ONE_IN.set(0);
            // The plant is reset to the top grade before the same six ticks are run with the
            // feature switched off.
            hemp.setAge(level, at, 7, 7);
            for (int i = 0; i < 6; i++) {
                level.getBlockState(at).randomTick(level, at, level.random);
            }
            h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.TENDED) == 7,
                    "witherOneIn 0 switches it off");
        } finally {
            // The saved value is restored even when an assertion above has thrown.
            Config.WITHER_ONE_IN.set(old);
        }
        h.succeed();
    }

    // --- plant lamps ---------------------------------------------------------

    /** A lit lamp near the plant counts like sky, a dark one does not, and a far one
     *  gives nothing; power and redstone decide whether it burns. */
    @GameTest(template = "gametest_platform")
    public static void plantLampCountsAsSky(GameTestHelper h) {
        WeedCropBlock hemp = (WeedCropBlock) ModBlocks.WEED_CROP.get();
        ServerLevel level = h.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        BlockPos at = h.absolutePos(plant);
        farm(h, soil);
        h.setBlock(plant, hemp.defaultBlockState());
        // Stone six blocks above the plant roofs it and leaves room for a lamp in between.
        h.setBlock(plant.above(6), Blocks.STONE.defaultBlockState());   // a roof

        // The roof assertions run ten ticks after the stone is placed.
        h.runAfterDelay(10, () -> {
            h.assertTrue(hemp.missing(level, at).contains("roof"), "a roof shades the plant");

            // The lamp sits between the plant and the roof.
            BlockPos lamp = plant.above(3);     // three blocks above the plant
            // The default lamp state is unlit, so it must leave "roof" in the missing list.
            h.setBlock(lamp, ModBlocks.PLANT_LAMP.get().defaultBlockState());
            h.assertTrue(hemp.missing(level, at).contains("roof"), "an unlit lamp gives nothing");

            h.setBlock(lamp, ModBlocks.PLANT_LAMP.get().defaultBlockState()
                    .setValue(PlantLampBlock.LIT, true));
            h.assertTrue(!hemp.missing(level, at).contains("roof"), "a lit lamp counts as sky");

            // Out of range it is not there at all.
            h.setBlock(lamp, Blocks.AIR);
            // A lit lamp four blocks east and three up is placed after the near lamp is removed.
            // It must count as out of range.
            h.setBlock(plant.east(4).above(3), ModBlocks.PLANT_LAMP.get().defaultBlockState()
                    .setValue(PlantLampBlock.LIT, true));
            h.assertTrue(hemp.missing(level, at).contains("roof"), "a lamp too far away gives nothing");

            // An unlit lamp is placed back at the near spot to get a block entity whose power and
            // redstone logic can be asked directly.
            h.setBlock(lamp, ModBlocks.PLANT_LAMP.get().defaultBlockState());
            PlantLampBlockEntity idle =
                    (PlantLampBlockEntity) level.getBlockEntity(h.absolutePos(lamp));
            // A null check comes before shouldBurn, since getBlockEntity may find no lamp entity.
            h.assertTrue(idle != null && idle.shouldBurn(false), "by default no power is needed");

            // With energy required it burns only once it has been filled.
            boolean old = Config.LAMP_REQUIRES_ENERGY.get();
            try {
                Config.LAMP_REQUIRES_ENERGY.set(true);
                h.assertTrue(!idle.shouldBurn(false), "without power it stays dark when power is required");
                // According to the NBT test below, fill(4000) stores 400.
                idle.fill(4000);
                h.assertTrue(idle.shouldBurn(true), "with power it burns");
                h.assertTrue(idle.energy().getEnergyStored() < 4000, "and draws energy");
                // Asking to take out 10 must return 0, so the lamp's energy store refuses
                // extraction.
                h.assertTrue(idle.energy().extractEnergy(10, false) == 0, "nothing can be taken out");
            } finally {
                // Energy is no longer required after this, so the redstone check below tests the
                // signal alone.
                Config.LAMP_REQUIRES_ENERGY.set(old);
            }

            // A redstone signal switches it off.
            h.setBlock(lamp.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
            // The redstone block stands right beside the lamp, to its north.
            h.assertTrue(!idle.shouldBurn(false), "a redstone signal switches it off");
            h.succeed();
        });
    }

    /** The lamp's once-a-second check and once-a-minute heat keep their rate wherever the
     *  lamp stands, negative coordinates included. */
    @GameTest(template = "gametest_platform")
    public static void plantLampBeatAtNegativePositions(GameTestHelper h) {
        // Packed BlockPos values, including negative ones.
        long[] positions = {
            new BlockPos(-5000, 64, 12).asLong(),
            new BlockPos(7, 64, -300).asLong(),
            new BlockPos(100, 64, 100).asLong(),
            0L,
            -1L
        };
        // Each packed position is run through two minutes of ticks. The list includes packed
        // values that are negative, as well as 0 and -1.
        for (long pos : positions) {
            int checks = 0, heat = 0;
            // At 20 ticks a second, 2400 ticks are two minutes.
            for (long now = 0; now < 2400; now++) {     // two minutes' worth
                // In Java, % on a negative operand gives a negative result. The range check
                // catches any phase that falls below 0 for these packed values.
                long phase = PlantLampBlockEntity.phase(now, pos);
                h.assertTrue(phase >= 0 && phase < 20 * 60, "phase stays inside the minute");
                // Heat is only counted on check ticks, so a heat tick that is not also a check
                // tick would go uncounted.
                if (PlantLampBlockEntity.isCheckTick(phase)) {
                    checks++;
                    if (PlantLampBlockEntity.isHeatTick(phase)) {
                        heat++;
                    }
                }
            }
            // 2400 ticks divided by 20 gives 120 checks, one each second, whatever the position.
            h.assertTrue(checks == 120, "one check a second for pos " + pos + ", got " + checks);
            // 2400 ticks divided by 1200 gives two heat ticks, one each minute.
            h.assertTrue(heat == 2, "heat once a minute for pos " + pos + ", got " + heat);
        }
        h.succeed();
    }

    /** The charge survives a round trip through NBT. */
    @GameTest(template = "gametest_platform")
    public static void plantLampKeepsItsChargeOnLoad(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // An absolute position is used, though the lamp entity built below is never placed in the
        // level.
        BlockPos pos = h.absolutePos(new BlockPos(3, 2, 3));
        BlockState state = ModBlocks.PLANT_LAMP.get().defaultBlockState();

        // Built directly from a position and state, so the test needs no real block at that spot.
        PlantLampBlockEntity lamp = new PlantLampBlockEntity(pos, state);
        lamp.fill(4000);
        // Offering 4000 stores only a tenth, 400.
        h.assertTrue(lamp.energy().getEnergyStored() == 4000 / 10, "a cable fills 400 at a time");
        // Ten more fills of 400 on top of the first 400 offer more than 4000. The next assertion
        // expects the store to end at exactly 4000.
        for (int i = 0; i < 10; i++) {
            lamp.fill(400);
        }
        h.assertTrue(lamp.energy().getEnergyStored() == 4000, "filled up");

        // Save, then load into a fresh instance.
        CompoundTag tag = lamp.saveWithoutMetadata(level.registryAccess());
        PlantLampBlockEntity reloaded = new PlantLampBlockEntity(pos, state);
        // A new instance receives the tag, so the charge it reports can only have come from the
        // saved data.
        reloaded.loadWithComponents(tag, level.registryAccess());

        h.assertTrue(reloaded.energy().getEnergyStored() == 4000,
                "loaded " + reloaded.energy().getEnergyStored() + " of 4000");
        h.succeed();
    }

    // --- strains -------------------------------------------------------------

    /** The strain rides from the seed into the block and on into the buds and returned
     *  seeds; strain 2 yields more than classic hemp. */
    @GameTest(template = "gametest_platform")
    public static void strainsRideOnTheSeed(GameTestHelper h) {
        WeedCropBlock hemp = (WeedCropBlock) ModBlocks.WEED_CROP.get();
        ServerLevel level = h.getLevel();
        // Strains 1 to 4 are looked up through the level's registries, so they must be loaded for
        // these indices to resolve.
        for (int i = 1; i <= 4; i++) {
            h.assertTrue(Strain.byIndex(level.registryAccess(), i) != null, "strain " + i + " is loaded");
        }
        // Index 0 resolves to no strain. The default STRAIN value stands for classic hemp.
        h.assertTrue(Strain.byIndex(level.registryAccess(), 0) == null, "0 is the classic hemp");

        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        BlockPos at = h.absolutePos(plant);
        farm(h, soil);

        // Planting a strained seed.
        ItemStack seed = StrainSeedItem.with(new ItemStack(ModItems.WEED_SEED.get()), 2);
        // The player holds the strained seed in the main hand. The same stack is then used
        // directly with useOn.
        Player player = player(h, seed);
        // Adding 0.5 to the centre of the soil block puts the hit point on its top face, where a
        // seed is planted.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(h.absolutePos(soil)).add(0.0, 0.5, 0.0),
                Direction.UP, h.absolutePos(soil), false);
        // Using the seed on the soil must plant hemp above it, with STRAIN 2 taken from the stack.
        seed.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        h.assertTrue(level.getBlockState(at).is(hemp)
                        && level.getBlockState(at).getValue(WeedCropBlock.STRAIN) == 2,
                "planting carries the strain into the block");
        // A seed made without StrainSeedItem.with must return null for the strain component.
        h.assertTrue(new ItemStack(ModItems.WEED_SEED.get())
                .get((DataComponentType) ModComponents.STRAIN.get()) == null, "a plain seed has no strain");

        // Compare the yield of strain 2 with classic hemp over many harvests.
        hemp.setAge(level, at, 7, 5);
        // Drops are rolled 200 times from one unchanged plant to even out chance, then compared
        // with the same count from classic hemp.
        int strained = 0;
        for (int i = 0; i < 200; i++) {
            for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
                if (d.is(ModItems.WEED_BUD.get())) {
                    strained += d.getCount();
                }
            }
        }
        // Flag 3 updates neighbours and sends the change to clients. The default state is classic
        // hemp, strain 0.
        level.setBlock(at, hemp.defaultBlockState(), 3);
        // Same age and care as the strained plant, so strain is the only difference between the
        // two totals.
        hemp.setAge(level, at, 7, 5);
        int classic = 0;
        for (int i = 0; i < 200; i++) {
            for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
                if (d.is(ModItems.WEED_BUD.get())) {
                    classic += d.getCount();
                }
            }
        }
        // With 200 rolls on each side, strain 2 must yield more than 10 percent above classic
        // hemp.
        h.assertTrue(strained > classic * 1.1, "strain 2 yields more: " + strained + " vs " + classic);

        // The buds of a strained plant carry its strain.
        level.setBlock(at, hemp.defaultBlockState().setValue(WeedCropBlock.STRAIN, 3), 3);
        hemp.setAge(level, at, 7, 5);
        // Set once any bud appears, so the test fails if the ripe plant drops no buds and the
        // per-bud assertion never runs.
        boolean budsStrained = false;
        for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
            if (d.is(ModItems.WEED_BUD.get())) {
                h.assertTrue(Strain.of(d) == 3, "the buds of a strain carry it");
                budsStrained = true;
            }
        }
        h.assertTrue(budsStrained, "a ripe plant gives buds");

        // Seed return follows the configured percentage.
        int old = Config.SEED_RETURN_PERCENT.get();
        try {
            // At 100 percent, a single roll of drops must contain a seed carrying strain 3.
            Config.SEED_RETURN_PERCENT.set(100);
            boolean back = false;
            for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
                if (d.is(ModItems.WEED_SEED.get()) && StrainSeedItem.strainOf(d) == 3) {
                    back = true;
                }
            }
            h.assertTrue(back, "a ripe plant gives a seed of its strain back");
            // At 0 percent, no dropped seed may carry strain 3. Seeds of other strains are not
            // ruled out by this check.
            Config.SEED_RETURN_PERCENT.set(0);
            for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
                h.assertTrue(!d.is(ModItems.WEED_SEED.get()) || StrainSeedItem.strainOf(d) != 3,
                        "returnPercent 0 gives none");
            }
        } finally {
            // The configured percentage is put back even when an assertion above has thrown.
            Config.SEED_RETURN_PERCENT.set(old);
        }
        h.succeed();
    }
}
