/*
 * Runs in-world game tests for the mod's crop genetics. Each static @GameTest method gets a helper
 * tied to the gametest_platform structure, builds its own setup (soil, greenhouse, sieve or bare
 * Genes values), calls the mod's code directly, asserts on the results and ends with succeed.
 * Tests that need a certain seed return set Config.SEED_RETURN_PERCENT for a while and restore the
 * old value in a finally block, because the config is shared server state and a failed assertion
 * would otherwise leave it changed for later tests. Checks on random outcomes loop hundreds of
 * times and accept a band rather than an exact count.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.crop.BreedingRules;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.crop.StrainSeedItem;
import com.obnerel.streettrade.crop.WeedCropBlock;
import com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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

@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    /**
     * Position relative to the test structure, handed to buildGreenhouse together with a NORTH
     * facing.
     */
    private static final BlockPos GREENHOUSE_AT = new BlockPos(8, 1, 3);

    /**
     * A seed with genes is planted, the genes ride along into the crop, and
     * the buds and seeds that come off carry strain and genes together.
     */
    @GameTest(template = "gametest_platform")
    public static void genesRideFromSeedToPlantToHarvest(GameTestHelper helper) {
        WeedCropBlock hemp = (WeedCropBlock) ModBlocks.WEED_CROP.get();
        ServerLevel level = helper.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3);
        // Helper positions are relative to the structure, while the level calls below need
        // absolute ones, so the crop position one block above the soil is converted once here.
        BlockPos at = helper.absolutePos(soil.above());

        farm(helper, soil);
        // The constructor order is growth, yield, potency, stability, hardiness, as the accessors
        // in the breeding test confirm; the yield of 10 is what the gene-less comparison at the
        // end depends on.
        Genes genes = new Genes(3, 10, 1, 4, 2);
        // Strain 9 is written onto the stack first and the genes are layered on top, so the seed
        // carries both.
        ItemStack seed = Genes.with(StrainSeedItem.with(
                new ItemStack(ModItems.WEED_SEED.get()), 9), genes);

        Player player = player(helper, seed);
        // The hit lands half a block above the soil's centre on its UP face, which is the top of
        // the farmland, the same click a player would make to plant.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(helper.absolutePos(soil)).add(0, 0.5, 0),
                Direction.UP, helper.absolutePos(soil), false);
        seed.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));

        helper.assertTrue(level.getBlockState(at).is(hemp), "planted");
        // The STRAIN state property reads 0 while strainAt returns 9, so strainAt must read beyond
        // the block state; this fails if the strain is ever stored in the property instead.
        helper.assertTrue(WeedCropBlock.strainAt(level, at, level.getBlockState(at)) == 9
                        && level.getBlockState(at).getValue(WeedCropBlock.STRAIN) == 0,
                "strain 9 sits in the block entity");
        helper.assertTrue(WeedCropBlock.genesAt(level, at).equals(genes),
                "the plant has the seed's genes");

        hemp.setAge(level, at, 7, 5);
        helper.assertTrue(WeedCropBlock.genesAt(level, at).equals(genes),
                "growing keeps the genes");

        boolean buds = false;
        // Drops are computed from state, position and block entity without breaking the block, so
        // the same ripe plant can be rolled again below and in budsOver.
        for (ItemStack drop : Block.getDrops(level.getBlockState(at), level, at,
                level.getBlockEntity(at))) {
            if (drop.is(ModItems.WEED_BUD.get())) {
                helper.assertTrue(Strain.of(drop) == 9 && Genes.of(drop).equals(genes),
                        "fresh buds carry strain and genes");
                buds = true;
            }
        }
        helper.assertTrue(buds, "a ripe plant gives buds");

        // Seed return is a chance, so pinning it at 100 makes a returned seed certain and lets the
        // back flag be asserted.
        int old = Config.SEED_RETURN_PERCENT.get();
        try {
            Config.SEED_RETURN_PERCENT.set(100);
            boolean back = false;
            for (ItemStack drop : Block.getDrops(level.getBlockState(at), level, at,
                    level.getBlockEntity(at))) {
                if (drop.is(ModItems.WEED_SEED.get())) {
                    helper.assertTrue(Strain.of(drop) == 9 && Genes.of(drop).equals(genes),
                            "the seed back carries strain and genes");
                    back = true;
                }
            }
            helper.assertTrue(back, "a seed comes back");
        } finally {
            Config.SEED_RETURN_PERCENT.set(old);
        }

        // The same strain without genes gives less: the yield gene counts.
        int rich = budsOver(level, at, 200);
        // Replanting at the same spot keeps strain 9 and swaps in Genes.NONE, so the genes are the
        // only difference between rich and plain.
        hemp.plant(level, at, 9, Genes.NONE);
        hemp.setAge(level, at, 7, 5);
        helper.assertTrue(WeedCropBlock.genesAt(level, at).isNone(),
                "replanted without genes");
        int plain = budsOver(level, at, 200);
        // A 30 % margin over 200 rolls each: with plain at 200, rich must exceed 260, so 300
        // passes and 250 fails.
        helper.assertTrue(rich > plain * 1.3,
                "the yield gene gives more: " + rich + " vs " + plain);
        helper.succeed();
    }

    /** Growth, hardiness and potency genes: growth 10 grows much faster, hardiness 10 ignores climate and rain. */
    @GameTest(template = "gametest_platform")
    public static void growthAndHardinessGenesWork(GameTestHelper helper) {
        // Growth and hardiness are at 10 while the rest stay at 1, so only those two genes decide
        // these checks.
        Genes fast = new Genes(10, 1, 1, 1, 10);
        helper.assertTrue(BreedingRules.growthFactor(fast) > 1.4,
                "growth 10 is much faster");
        helper.assertTrue(BreedingRules.ignoresClimate(fast) && BreedingRules.ignoresRain(fast),
                "hardiness 10 grows anywhere");
        // At hardiness 5 the temperature range must widen by more than 0.5 while rain still
        // matters, so ignoring rain starts somewhere above 5.
        Genes mid = new Genes(1, 1, 1, 1, 5);
        helper.assertTrue(BreedingRules.temperatureWidening(mid) > 0.5
                        && !BreedingRules.ignoresRain(mid),
                "hardiness 5 only widens the range");

        // Potency lifts the grade now and then, and never above top shelf.
        Genes potent = new Genes(1, 1, 10, 1, 1);
        // Counts how often potency lifts grade 0 to anything higher.
        int better = 0;
        for (int i = 0; i < 400; i++) {
            if (BreedingRules.potencyGrade(0, potent, helper.getLevel().random) > 0) {
                better++;
            }
            // Grade 3 is the top grade and must come back unchanged on every one of the 400 rolls.
            helper.assertTrue(BreedingRules.potencyGrade(3, potent,
                    helper.getLevel().random) == 3, "never above top shelf");
        }
        // Out of 400 rolls the band 80 to 240 is 20 % to 60 %, loose around an expected third of
        // about 133, so the check seldom fails by chance.
        helper.assertTrue(better > 80 && better < 240,
                "potency 10 lifts about a third: " + better);
        helper.succeed();
    }

    /** Genes are inherited, improved now and then, and never fall below the mean of the parents. */
    @GameTest(template = "gametest_platform")
    public static void breedingInheritsImprovesAndCrosses(GameTestHelper helper) {
        RegistryAccess access = helper.getLevel().registryAccess();
        // The level's own random is not seeded per test, which is why every statistical check
        // accepts a range.
        RandomSource random = helper.getLevel().random;

        // The parent means are growth 3, yield 4, potency 4, stability 2 and hardiness 8, summing
        // to 21; each child gene must sit at or above its mean.
        Genes a = new Genes(2, 4, 6, 1, 8);
        Genes b = new Genes(4, 4, 2, 3, 8);
        int improved = 0;
        for (int i = 0; i < 300; i++) {
            Genes child = BreedingRules.breed(a, b, random);
            // Only growth also has an upper bound, from its mean of 3 to 5.
            helper.assertTrue(child.growth() >= 3 && child.growth() <= 5
                            && child.yield() >= 4 && child.potency() >= 4
                            && child.stability() >= 2 && child.hardiness() >= 8,
                    "never below the mean: " + child);
            // The floors sum to 21, so a total above 21 means at least one gene rose over its
            // mean.
            if (child.total() > 21) {
                improved++;
            }
        }
        // More than 30 in 300, that is above 10 %, must show an improvement.
        helper.assertTrue(improved > 30, "genes rise now and then: " + improved);

        Genes top = new Genes(10, 10, 10, 10, 10);
        // With every gene at 10, breeding must return an equal record, so no gene passes 10.
        helper.assertTrue(BreedingRules.breed(top, top, random).equals(top),
                "10 is the ceiling");

        // The cross chance rises with stability, from its own base.
        Strain cloud = Strain.cross(access, 1, 2);
        // At stability 1 the chance must equal the crossed strain's own base exactly, and
        // stability 10 must give more.
        int low = BreedingRules.crossChance(cloud, 1);
        int high = BreedingRules.crossChance(cloud, 10);
        helper.assertTrue(low == cloud.crossChance() && high > low,
                "stability raises the cross chance: " + low + " -> " + high);

        // Between different strains the child is sometimes the cross.
        int crossed = 0;
        for (int i = 0; i < 1000; i++) {
            // Strains 1 and 2 at stability 1; the child may only be a parent or strain 9, the
            // cross of 1 and 2.
            int strain = BreedingRules.childStrain(access, 1, 2, 1, random);
            helper.assertTrue(strain == 1 || strain == 2 || strain == 9,
                    "a parent or the cross: " + strain);
            if (strain == 9) {
                crossed++;
            }
        }
        // crossChance is a percentage, so 1000 tries expect about low times 10 crosses; the band
        // runs from half to double, e.g. low 10 gives 100 expected and accepts 51 to 199.
        helper.assertTrue(crossed > low * 10 / 2 && crossed < low * 10 * 2,
                "about " + low + " % cross: " + crossed);
        // One strain with itself stays itself.
        for (int i = 0; i < 100; i++) {
            // Even at stability 10, the same strain on both sides never turns into anything else.
            helper.assertTrue(BreedingRules.childStrain(access, 3, 3, 10, random) == 3,
                    "one strain with itself stays");
        }

        // The shown chance is a floor taken at the mean stability of the parents:
        // 9 and 1 give 5.
        Genes steady = new Genes(1, 1, 1, 9, 1);
        // Genes.NONE enters the mean as stability 1, as the 9-and-1 arithmetic in the comment
        // above requires.
        Genes plain = Genes.NONE;
        // Takes each parent's strain with its genes; strains 1 and 2 give the same cross as cloud,
        // so the value can be compared with crossChance on cloud.
        int shown = BreedingRules.minCrossChance(access, 1, steady, 2, plain);
        helper.assertTrue(shown == BreedingRules.crossChance(cloud, 5),
                "the mean of 9 and 1 is the floor: " + shown);
        // The same strain on both sides has no cross, which is reported as -1 rather than 0.
        helper.assertTrue(BreedingRules.minCrossChance(access, 3, steady, 3, plain) == -1,
                "no cross, no chance");
        // The floor holds: no child of these parents has less than shown.
        for (int i = 0; i < 300; i++) {
            Genes child = BreedingRules.breed(steady, plain, random);
            // Because the cross chance rises with stability, this holds only if breed never drops
            // a child's stability below the parents' mean of 5.
            helper.assertTrue(BreedingRules.crossChance(cloud, child.stability()) >= shown,
                    "a child never has less than shown: " + child);
        }
        helper.succeed();
    }

    /** Genes ride through the grow cycle, and only the strain's own seeds carry them over. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseKeepsTheGenes(GameTestHelper helper) {
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT,
                Direction.NORTH, false, false);
        Genes genes = new Genes(5, 6, 1, 2, 3);

        // Both calls must succeed; the bred seed fills plot 0 and the plain strain-0 seed plot 1,
        // the order the plot checks below rely on.
        helper.assertTrue(house.plant(12, genes) && house.plant(0),
                "a bred seed and a plain one are planted");
        helper.assertTrue(house.plot(0).genes().equals(genes)
                        && house.plot(0).strain() == 12,
                "the bed keeps genes and strain 12");

        // Saving in the middle of the cycle and loading into a fresh entity at BlockPos.ZERO with
        // the same state tests the round trip without placing a second block; the copy is only
        // read, and growing goes on in house.
        CompoundTag mid = house.saveWithoutMetadata(helper.getLevel().registryAccess());
        GreenhouseBlockEntity copy = new GreenhouseBlockEntity(BlockPos.ZERO, house.getBlockState());
        copy.loadWithComponents(mid, helper.getLevel().registryAccess());
        helper.assertTrue(copy.plot(0).genes().equals(genes)
                        && copy.plot(1).genes().isNone(),
                "the beds survive a reload");

        int old = Config.SEED_RETURN_PERCENT.get();
        try {
            Config.SEED_RETURN_PERCENT.set(100);
            growThrough(house, true, true);
        } finally {
            Config.SEED_RETURN_PERCENT.set(old);
        }
        // No planted beds remain, so both plants went through the harvest.
        helper.assertTrue(house.planted() == 0, "both are harvested");

        boolean geneBuds = false;
        for (ItemStack stack : house.takeAllBuds()) {
            // Strain 12 marks the bred plant's buds; any other strain comes from the strain-0 bed
            // and must carry no genes.
            if (Strain.of(stack) == 12) {
                helper.assertTrue(Genes.of(stack).equals(genes), "the bred buds keep the genes");
                geneBuds = true;
            } else {
                helper.assertTrue(Genes.of(stack).isNone(), "the plain buds stay plain");
            }
        }
        helper.assertTrue(geneBuds, "buds of the bred plant");

        boolean geneSeeds = false;
        for (ItemStack stack : house.takeAllSeeds()) {
            if (Strain.of(stack) == 12) {
                helper.assertTrue(Genes.of(stack).equals(genes), "its seeds keep the genes");
                geneSeeds = true;
            }
        }
        helper.assertTrue(geneSeeds, "a seed of the bred plant");

        // With no seed return, only the bred plant still gives its seed back.
        helper.assertTrue(house.plant(12, genes) && house.plant(0),
                "planted again");
        try {
            // At 0 % seed return the strain-0 bed gives no seed, so any seed that comes back must
            // come from the bred bed.
            Config.SEED_RETURN_PERCENT.set(0);
            growThrough(house, true, true);
        } finally {
            Config.SEED_RETURN_PERCENT.set(old);
        }
        List<ItemStack> back = house.takeAllSeeds();
        // Exactly one stack holding one seed, of strain 12 and with the planted genes.
        helper.assertTrue(back.size() == 1 && back.get(0).getCount() == 1
                        && Strain.of(back.get(0)) == 12
                        && Genes.of(back.get(0)).equals(genes),
                "only the bred seed comes back: " + back);

        // A cross strain gives its seed back even without genes; strain 1 does not.
        helper.assertTrue(!Strain.byIndex(helper.getLevel().registryAccess(), 12)
                        .parents().isEmpty()
                        && Strain.byIndex(helper.getLevel().registryAccess(), 1)
                        .parents().isEmpty(),
                "12 is a cross, 1 is not");
        // Strain 12 has parents and strain 1 has none, both without genes, so a single returned
        // strain-12 seed shows that being a cross alone brings the seed back.
        helper.assertTrue(house.plant(12, Genes.NONE) && house.plant(1), "planted a third time");
        try {
            Config.SEED_RETURN_PERCENT.set(0);
            growThrough(house, true, true);
        } finally {
            Config.SEED_RETURN_PERCENT.set(old);
        }
        back = house.takeAllSeeds();
        helper.assertTrue(back.size() == 1 && back.get(0).getCount() == 1
                        && Strain.of(back.get(0)) == 12
                        && Genes.of(back.get(0)).isNone(),
                "the cross seed with genes all 1 comes back: " + back);
        helper.succeed();
    }

    /** A sieve pressed from genetic buds produces seeds with the same genes. */
    @GameTest(template = "gametest_platform")
    public static void sieveKeepsTheGenes(GameTestHelper helper) {
        RegistryAccess access = helper.getLevel().registryAccess();
        // budsPerSeed buds make one seed; each kind is filled to per minus one so both sit one bud
        // short of a seed.
        int per = SieveBlockEntity.budsPerSeed();
        Genes genes = new Genes(2, 2, 2, 2, 2);

        // Built at BlockPos.ZERO and used only through its methods and saved NBT.
        SieveBlockEntity sieve = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // Less than one batch of each kind: no seed yet, but the counts are kept.
        sieve.addStack(Genes.with(Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), per - 1), 20), genes), per - 1);
        // Plain strain-2 buds without genes go in beside the bred strain-20 buds, so both
        // bookkeeping paths are exercised at once.
        sieve.addStack(Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), per - 1), 2), per - 1);

        CompoundTag saved = sieve.saveWithoutMetadata(access);
        helper.assertTrue(saved.contains("GeneFresh") && saved.contains("FreshBuds"),
                "bred buds in their own list, plain ones as before");

        SieveBlockEntity loaded = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        loaded.loadWithComponents(saved, access);
        // Each kind must be restored with its per minus one count after the load.
        helper.assertTrue(loaded.fresh(20, 0) == per - 1
                        && loaded.fresh(2, 0) == per - 1, "both survive");

        // With every kind one bud short, shaking yields no seed, but the partial progress is kept.
        SieveBlockEntity.Shaken first = loaded.shake(64);
        helper.assertTrue(first.seedCount() == 0, "one bud short of each seed");

        CompoundTag counting = loaded.saveWithoutMetadata(access);
        // The separate keys keep progress toward a bred seed from merging with the plain count.
        helper.assertTrue(counting.contains("GeneSeedCount")
                        && counting.contains("SeedCount"),
                "the counts are saved apart");
        SieveBlockEntity again = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // The counts go through a second save and load before topping up, so the seed made below
        // proves they survived.
        again.loadWithComponents(counting, access);
        // One more bud of each: the pressing that completes them.
        again.addStack(Genes.with(Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), 1), 20), genes), 1);
        again.addStack(Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), 1), 2), 1);
        SieveBlockEntity.Shaken shaken = again.shake(64);
        // One more bud brings each kind to per buds, so exactly one seed of each, two in all.
        helper.assertTrue(shaken.seedCount() == 2, "two seeds, got " + shaken.seedCount());
        boolean bred = false;
        boolean plain = false;
        for (ItemStack stack : shaken.seedStacks()) {
            // Each flag is set from the seed of its strain, so a seed with the wrong genes leaves
            // its flag false.
            if (Strain.of(stack) == 20) {
                bred = Genes.of(stack).equals(genes);
            } else if (Strain.of(stack) == 2) {
                plain = Genes.of(stack).isNone();
            }
        }
        helper.assertTrue(bred && plain, "each seed with the genes of its buds");
        helper.succeed();
    }

    /** The probe tells what the plant needs, and what it does not. */
    @GameTest(template = "gametest_platform")
    public static void plantTellsWhatToDo(GameTestHelper helper) {
        WeedCropBlock hemp = (WeedCropBlock) ModBlocks.WEED_CROP.get();
        ServerLevel level = helper.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3);
        BlockPos at = helper.absolutePos(soil.above());

        farm(helper, soil);
        // The crop is set in its default state rather than planted from an item, so age and grade
        // start at their defaults.
        helper.setBlock(soil.above(), hemp.defaultBlockState());
        List<String> todo = hemp.todo(level, at);
        helper.assertTrue(!todo.contains("water")
                && !todo.contains("harvest"), "moist and young: " + todo);
        // The expectation comes from fertilizerLifts and the config, so the test holds whatever
        // FERTILIZER_MIN_GRADE and FERTILIZER_BONUS are set to.
        helper.assertTrue(todo.contains("fertilize")
                        == WeedCropBlock.fertilizerLifts(0)
                        && (Config.FERTILIZER_MIN_GRADE.get() <= 0
                        || !todo.contains("fertilize")),
                "plain care, fertilizer would not help: " + todo);

        // After setAge the expected presence of fertilize is again worked out from the config
        // rather than fixed.
        hemp.setAge(level, at, 3, 3);
        helper.assertTrue(hemp.todo(level, at).contains("fertilize")
                        == (Config.FERTILIZER_BONUS.get() > 0
                        && Config.FERTILIZER_MIN_GRADE.get() <= 1),
                "good care, fertilizer helps: " + hemp.todo(level, at));
        helper.assertTrue(!WeedCropBlock.fertilizerLifts(3),
                "top shelf, nothing to lift");

        // A dry plot asks for water.
        helper.setBlock(soil, Blocks.FARMLAND.defaultBlockState()
                .setValue(FarmBlock.MOISTURE, 0));
        // Farmland at moisture 0 must bring water into the list.
        helper.assertTrue(hemp.todo(level, at).contains("water"), "dry soil wants water");

        // A ripe plant only asks for the harvest.
        hemp.setAge(level, at, 7, 5);
        // The soil is still dry, yet the ripe plant's list must be exactly harvest, so ripeness
        // hides every other request.
        helper.assertTrue(hemp.todo(level, at).equals(List.of("harvest")),
                "ripe: only harvest, " + hemp.todo(level, at));
        helper.succeed();
    }

    /** The drying rack counts as an axe-mineable block. */
    @GameTest(template = "gametest_platform")
    public static void dryingRackBreaksWithAnAxe(GameTestHelper helper) {
        helper.assertTrue(ModBlocks.DRYING_RACK.get().defaultBlockState()
                        .is(BlockTags.MINEABLE_WITH_AXE),
                "drying rack is mineable with an axe");
        // A block that is not mineable with a tool breaks at the bare speed of 1.0, so more than
        // 1.0 shows the axe counts as the right tool.
        helper.assertTrue(new ItemStack(Items.IRON_AXE)
                        .getDestroySpeed(ModBlocks.DRYING_RACK.get().defaultBlockState()) > 1.0F,
                "an axe is faster than the hand");
        helper.succeed();
    }
}
