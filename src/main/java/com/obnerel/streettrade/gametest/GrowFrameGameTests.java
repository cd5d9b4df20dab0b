/*
 * Game tests that place a grow frame on soil and drive it through real block calls: item use,
 * survival and creative breaks, soil changes, pistons, explosions and plain destroyBlock. They
 * then check the resulting block states and the item entities lying nearby. The helpers at the top
 * fake a right-click and both kinds of break with mock players, and count or remove dropped items
 * in a box around a position. SOIL and PLANT are relative to the test structure, so they go
 * through absolutePos before any direct level call, while helper.setBlock and the helper asserts
 * take them as they are. Several tests reuse one spot in sequence, so drops are cleared between
 * steps, and effects that need ticks are checked inside runAfterDelay.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.GrowFrameBlock;
import com.obnerel.streettrade.crop.StrainSeedItem;
import com.obnerel.streettrade.crop.WeedCropBlock;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** In-game tests for the grow frame: what it stands on, planting a seed into it, its growth
 *  speed, and when the frame item drops (harvest, sneaking, lost soil, pistons, explosions,
 *  creative mode). */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public class GrowFrameGameTests {

    /**
     * Structure template shared by every test here; with prefixing turned off below, this name is
     * used exactly as written.
     */
    private static final String PLATFORM = "gametest_platform";
    /**
     * Soil cell in structure-relative coordinates; each test turns it into farmland or swaps it
     * for another block.
     */
    private static final BlockPos SOIL = new BlockPos(3, 1, 3);
    /**
     * The frame and the plant's lower half sit here; a two-block plant's upper half is at
     * PLANT.above().
     */
    private static final BlockPos PLANT = SOIL.above();

    /**
     * Takes a relative position, since helper.setBlock converts it. Moisture starts at 7, the top
     * of FarmBlock.MOISTURE, so the farmland needs several dry random ticks before it could turn
     * back to dirt during a test.
     */
    private static void farm(GameTestHelper helper, BlockPos soil) {
        helper.setBlock(soil, Blocks.FARMLAND.defaultBlockState()
                .setValue(FarmBlock.MOISTURE, FarmBlock.MAX_MOISTURE));
    }

    private static WeedCropBlock hemp() {
        return ModBlocks.WEED_CROP.get();
    }

    /** One right-click on the block at {@code at} with the given stack in the main hand. */
    private static Player click(GameTestHelper helper, BlockPos at, ItemStack stack) {
        // `at` must already be absolute, because it goes straight to level calls below.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        ServerLevel level = helper.getLevel();
        // Hit at the block centre on the top face, not inside the block.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        // Calls BlockState.useItemOn directly rather than the full interaction path, so there is
        // no reach check and no empty-hand fallback. The result is ignored; callers read the
        // effect from the level and from the returned player's stack.
        level.getBlockState(at).useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit);
        return player;
    }

    /** A complete survival break, block entity included. */
    private static void breakAsPlayer(GameTestHelper helper, BlockPos at, boolean sneaking) {
        // Mirrors the survival break order: playerWillDestroy, then removal via
        // onDestroyedByPlayer, then destroy, then playerDestroy to spawn drops.
        ServerLevel level = helper.getLevel();
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Set before any block call so that the block can tell a sneaking break from a normal one.
        player.setShiftKeyDown(sneaking);
        BlockState state = level.getBlockState(at);
        // Captured before removal, because after onDestroyedByPlayer the block entity is gone and
        // playerDestroy needs it to build drops that carry its data.
        BlockEntity be = level.getBlockEntity(at);
        state.getBlock().playerWillDestroy(level, at, state, player);
        // willHarvest is true, as for a survival player able to harvest; the drop steps run only
        // if the block was actually removed.
        if (state.onDestroyedByPlayer(level, at, player, true, level.getFluidState(at))) {
            state.getBlock().destroy(level, at, state);
            // An empty tool, so no enchantment changes the drops.
            state.getBlock().playerDestroy(level, player, at, state, be, ItemStack.EMPTY);
        }
    }

    /** A creative break: the block is removed without the player-destroy drop step. */
    private static void breakAsCreative(GameTestHelper helper, BlockPos at, boolean sneaking) {
        ServerLevel level = helper.getLevel();
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Set explicitly so that checks reading the abilities see an instant-build player, not
        // only the creative game type.
        player.getAbilities().instabuild = true;
        player.setShiftKeyDown(sneaking);
        BlockState state = level.getBlockState(at);
        state.getBlock().playerWillDestroy(level, at, state, player);
        // willHarvest is false and playerDestroy is never called, so no drop spawns from the
        // player path; any drop must come from elsewhere.
        if (state.onDestroyedByPlayer(level, at, player, false, level.getFluidState(at))) {
            state.getBlock().destroy(level, at, state);
        }
    }

    /** The total count of the given item lying as item entities near {@code at}. */
    private static int dropped(GameTestHelper helper, BlockPos at, Item item) {
        // Sums stack sizes, not entities. For example, one entity holding 2 buds plus another
        // holding 1 gives 3.
        int count = 0;
        for (ItemEntity entity : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(at).inflate(2.0))) {
            if (entity.getItem().is(item)) count += entity.getItem().getCount();
        }
        return count;
    }

    private static void clearDrops(GameTestHelper helper, BlockPos at) {
        // Grown by 3, one more than in dropped, so everything dropped could count is removed.
        helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(3))
                .forEach(Entity::discard);
    }

    // =============================================================================================
    // Standing: farmland and seedbed, nothing else — and a frame is never solid
    // =============================================================================================

    @GameTest(template = PLATFORM)
    public static void growFrameStandsOnlyOnSoil(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockState frame = ModBlocks.GROW_FRAME.get().defaultBlockState();
        // Absolute position for the direct canSurvive and level calls. PLANT itself stays relative
        // for the helper methods.
        BlockPos at = helper.absolutePos(PLANT);

        farm(helper, SOIL);
        // canSurvive is asked of an unplaced default state; only the block below `at` decides the
        // answer.
        helper.assertTrue(frame.canSurvive(level, at), "the frame stands on farmland");
        helper.setBlock(SOIL, ModBlocks.SEEDBED_RICH.get().defaultBlockState());
        helper.assertTrue(frame.canSurvive(level, at), "the frame stands on seedbed soil");
        helper.setBlock(SOIL, Blocks.GRASS_BLOCK.defaultBlockState());
        helper.assertTrue(!frame.canSurvive(level, at), "not on grass");
        helper.setBlock(SOIL, Blocks.STONE.defaultBlockState());
        helper.assertTrue(!frame.canSurvive(level, at), "not on stone");

        // Placed on farmland: the frame is not solid, so the farmland under it stays.
        farm(helper, SOIL);
        // Farmland is set again first, because the checks above left stone in SOIL.
        helper.setBlock(PLANT, frame);
        // Checks the state's solidity flag itself, not the farmland below.
        helper.assertTrue(!frame.isSolid(), "the frame is not solid, farmland under it stays");
        // Soil replaced under it: the frame breaks and drops itself.
        helper.setBlock(SOIL, Blocks.STONE.defaultBlockState());
        helper.assertBlockNotPresent(ModBlocks.GROW_FRAME.get(), PLANT);
        // Exactly one: a second copy would mean the item was dropped twice.
        helper.assertTrue(dropped(helper, at, ModBlocks.GROW_FRAME_ITEM.get()) == 1,
                "a frame without soil drops itself");
        helper.succeed();
    }

    // =============================================================================================
    // The seed: planted into the frame, keeps strain and genes, and grows faster
    // =============================================================================================

    @GameTest(template = PLATFORM)
    public static void growFrameTakesASeedAndGrowsFaster(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(PLANT);
        farm(helper, SOIL);
        helper.setBlock(PLANT, ModBlocks.GROW_FRAME.get().defaultBlockState());

        // The argument values are used only as a fixed gene set to compare against after planting.
        Genes genes = Genes.of(4, 2, 1, 1, 1);
        // Three seeds tagged with strain 2 and then with the genes, so the check below can tell a
        // consumed seed from a stack that was left alone.
        ItemStack seeds = Genes.with(
                StrainSeedItem.with(new ItemStack(ModItems.WEED_SEED.get(), 3), 2), genes);
        // Using a seed on the frame turns the frame's cell into a framed crop at the same
        // position.
        Player player = click(helper, at, seeds);

        BlockState planted = level.getBlockState(at);
        helper.assertTrue(planted.is(ModBlocks.WEED_CROP.get()), "the seed went into the frame: " + planted);
        helper.assertTrue(planted.getValue(WeedCropBlock.FRAMED), "the plant stands in the frame");
        helper.assertTrue(planted.getValue(WeedCropBlock.AGE) == 0, "it starts as a seedling");
        helper.assertTrue(WeedCropBlock.strainAt(level, at, planted) == 2, "it keeps the seed's strain");
        helper.assertTrue(WeedCropBlock.genesAt(level, at).equals(genes), "it keeps the seed's genes");
        // Three seeds minus the one planted leaves 2.
        helper.assertTrue(player.getMainHandItem().getCount() == 2, "one seed used");

        // Frame x strain x genes: the framed factor is the unframed one times the frame speed.
        double framed = hemp().growthFactor(level, at, planted);
        BlockState bare = planted.setValue(WeedCropBlock.FRAMED, false);
        double plain = hemp().growthFactor(level, at, bare);
        // The config holds a percentage; the default 125 gives 1.25.
        double frame = Config.GROW_FRAME_SPEED.get() / 100.0;
        // A small tolerance absorbs floating-point rounding in the product.
        helper.assertTrue(Math.abs(framed - plain * frame) < 1.0e-9,
                "frame x strain x genes: " + framed + " vs " + plain);
        // Holds only while the config is at its default.
        helper.assertTrue(frame == 1.25, "the default is +25 %: " + frame);

        // And with the seedbed: both multipliers on the one plant.
        helper.setBlock(SOIL, ModBlocks.SEEDBED_RICH.get().defaultBlockState());
        double onBed = hemp().growthFactor(level, at, level.getBlockState(at));
        double bedPlain = hemp().growthFactor(level, at,
                level.getBlockState(at).setValue(WeedCropBlock.FRAMED, false));
        // onBed > framed shows that the seedbed adds speed on top of the frame.
        helper.assertTrue(Math.abs(onBed - bedPlain * frame) < 1.0e-9 && onBed > framed,
                "and with the seedbed's speed");

        // Both halves carry the frame; a default plant does not.
        hemp().setAge(level, at, 5);
        helper.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.FRAMED)
                && level.getBlockState(at.above()).getValue(WeedCropBlock.FRAMED),
                "both halves keep the frame");
        helper.assertTrue(!hemp().defaultBlockState().getValue(WeedCropBlock.FRAMED),
                "plants from before are unframed");
        helper.succeed();
    }

    // =============================================================================================
    // The drops
    // =============================================================================================

    @GameTest(template = PLATFORM)
    public static void growFrameStaysAfterTheHarvest(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(PLANT);
        farm(helper, SOIL);
        helper.setBlock(PLANT, ModBlocks.GROW_FRAME.get().defaultBlockState());
        // The static GrowFrameBlock.plant puts a framed crop into the frame. Compare hemp().plant
        // further down, which plants without one.
        GrowFrameBlock.plant(level, at, 0, Genes.NONE);

        // Broken at the bottom: buds drop, the top goes, the frame stays and does not drop.
        hemp().setAge(level, at, WeedCropBlock.MAX_AGE, 5);
        breakAsPlayer(helper, at, false);
        helper.assertBlockPresent(ModBlocks.GROW_FRAME.get(), PLANT);
        helper.assertTrue(level.getBlockState(at.above()).isAir(), "the top is gone");
        helper.assertTrue(dropped(helper, at, ModItems.WEED_BUD.get()) > 0, "the harvest drops buds");
        // Zero, because the harvest puts the frame back instead of dropping it.
        helper.assertTrue(dropped(helper, at, ModBlocks.GROW_FRAME_ITEM.get()) == 0, "the frame does not drop");

        // Replanted and broken at the top: buds drop, the frame stays.
        clearDrops(helper, at);          // this block's drops, not the next one's
        // A single seed replants into the frame left standing by the previous harvest.
        click(helper, at, new ItemStack(ModItems.WEED_SEED.get()));
        hemp().setAge(level, at, WeedCropBlock.MAX_AGE, 5);
        breakAsPlayer(helper, at.above(), false);    // cut at the top drops buds as well
        helper.assertBlockPresent(ModBlocks.GROW_FRAME.get(), PLANT);
        helper.assertTrue(dropped(helper, at, ModItems.WEED_BUD.get()) > 0, "cut at the top, it still drops buds");
        helper.assertTrue(dropped(helper, at, ModBlocks.GROW_FRAME_ITEM.get()) == 0, "and keeps the frame standing");

        // A plant without a frame leaves air and drops no frame item.
        clearDrops(helper, at);
        // Removing the frame first puts the next plant straight on the farmland.
        helper.setBlock(PLANT, Blocks.AIR.defaultBlockState());
        hemp().plant(level, at, 0, Genes.NONE);
        hemp().setAge(level, at, WeedCropBlock.MAX_AGE, 5);
        breakAsPlayer(helper, at, false);
        helper.assertTrue(level.getBlockState(at).isAir(), "an unframed plant leaves air");
        helper.assertTrue(dropped(helper, at, ModBlocks.GROW_FRAME_ITEM.get()) == 0, "and no frame");

        // A harvester (a plain destroyBlock) leaves the frame standing as well.
        helper.setBlock(PLANT, ModBlocks.GROW_FRAME.get().defaultBlockState());
        GrowFrameBlock.plant(level, at, 0, Genes.NONE);
        hemp().setAge(level, at, WeedCropBlock.MAX_AGE, 5);
        // A plain destroyBlock with drops and no player skips playerWillDestroy and playerDestroy,
        // which is the path a machine would take.
        level.destroyBlock(at.above(), true);
        // The checks wait two ticks so that anything the break scheduled has run.
        helper.runAfterDelay(2, () -> {
            helper.assertBlockPresent(ModBlocks.GROW_FRAME.get(), PLANT);
            helper.assertTrue(dropped(helper, at, ModBlocks.GROW_FRAME_ITEM.get()) == 0,
                    "a harvester leaves it standing");
            helper.succeed();
        });
    }

    @GameTest(template = PLATFORM)
    public static void breakingGivesTheFrameBack(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(PLANT);
        farm(helper, SOIL);

        // Empty: the frame drops one of its own item.
        BlockState frame = ModBlocks.GROW_FRAME.get().defaultBlockState();
        boolean itself = false;
        // Drops come straight from the loot for the default state, with no block entity and
        // nothing placed.
        for (ItemStack drop : Block.getDrops(frame, level, at, null)) {
            // |= keeps a match from any stack in the list. Only a stack of exactly one frame item
            // counts.
            itself |= drop.is(ModBlocks.GROW_FRAME_ITEM.get()) && drop.getCount() == 1;
        }
        helper.assertTrue(itself, "an empty frame breaks into itself");

        // With a plant, sneaking: plant and frame both go, the frame drops once, the buds too.
        helper.setBlock(PLANT, frame);
        GrowFrameBlock.plant(level, at, 0, Genes.NONE);
        hemp().setAge(level, at, WeedCropBlock.MAX_AGE, 5);
        // Breaking at the bottom while sneaking removes the frame as well as the plant.
        breakAsPlayer(helper, at, true);
        helper.assertTrue(level.getBlockState(at).isAir(), "sneaking leaves nothing standing");
        helper.assertTrue(dropped(helper, at, ModBlocks.GROW_FRAME_ITEM.get()) == 1, "the frame drops once");
        helper.assertTrue(dropped(helper, at, ModItems.WEED_BUD.get()) > 0, "and the buds");

        // The soil under a framed plant replaced: the frame still drops.
        clearDrops(helper, at);
        helper.setBlock(PLANT, frame);
        GrowFrameBlock.plant(level, at, 0, Genes.NONE);
        // The stone under a framed plant triggers the survival check, which removes the plant and
        // gives back the frame.
        helper.setBlock(SOIL, Blocks.STONE.defaultBlockState());
        helper.assertTrue(level.getBlockState(at).isAir(), "without soil nothing stays");
        helper.assertTrue(dropped(helper, at, ModBlocks.GROW_FRAME_ITEM.get()) == 1, "the frame drops");
        // isAir short-circuits first; getValue(HALF) throws if the cell holds a non-crop block
        // that lacks that property.
        helper.assertTrue(level.getBlockState(at.above()).isAir() ||
                level.getBlockState(at.above()).getValue(WeedCropBlock.HALF) != DoubleBlockHalf.UPPER,
                "no top left");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void pistonDropsTheFrame(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(PLANT);
        farm(helper, SOIL);
        helper.setBlock(PLANT, ModBlocks.GROW_FRAME.get().defaultBlockState());
        GrowFrameBlock.plant(level, at, 0, Genes.NONE);

        // West of the frame, a piston pushing east, powered by a redstone block behind it.
        BlockPos piston = PLANT.west();
        // Faces east, so its head extends into PLANT.
        helper.setBlock(piston, Blocks.PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, Direction.EAST));
        // Power source right behind the piston, so it extends once the level processes it.
        helper.setBlock(piston.west(), Blocks.REDSTONE_BLOCK);
        // Six ticks give the piston time to extend and the pushed-out frame time to break.
        helper.runAfterDelay(6, () -> {
            helper.assertBlockNotPresent(ModBlocks.GROW_FRAME.get(), PLANT);
            helper.assertBlockNotPresent(ModBlocks.WEED_CROP.get(), PLANT);
            int frames = dropped(helper, at, ModBlocks.GROW_FRAME_ITEM.get());
            // Exactly once: the frame and the crop together must not each produce a frame item.
            helper.assertTrue(frames == 1, "the pushed-out frame drops once: " + frames);
            helper.succeed();
        });
    }

    @GameTest(template = PLATFORM)
    public static void explosionDropsTheFrame(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(PLANT);
        farm(helper, SOIL);
        helper.setBlock(PLANT, ModBlocks.GROW_FRAME.get().defaultBlockState());
        GrowFrameBlock.plant(level, at, 0, Genes.NONE);
        hemp().setAge(level, at, WeedCropBlock.MAX_AGE, 5);

        // A small explosion at the plant destroys both halves; the frame drops exactly once.
        Vec3 centre = Vec3.atCenterOf(at);
        // Power 1.0, no source entity, and BLOCK interaction so that blocks break and their drops
        // follow the usual rules.
        level.explode(null, centre.x, centre.y, centre.z, 1.0f, Level.ExplosionInteraction.BLOCK);
        helper.runAfterDelay(2, () -> {
            helper.assertBlockNotPresent(ModBlocks.GROW_FRAME.get(), PLANT);
            helper.assertBlockNotPresent(ModBlocks.WEED_CROP.get(), PLANT);
            int frames = dropped(helper, at, ModBlocks.GROW_FRAME_ITEM.get());
            helper.assertTrue(frames == 1, "the frame drops once: " + frames);
            helper.succeed();
        });
    }

    @GameTest(template = PLATFORM)
    public static void creativeBreaksDropNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(PLANT);
        farm(helper, SOIL);

        // No frame: the plant is gone and dropped nothing.
        hemp().plant(level, at, 0, Genes.NONE);
        hemp().setAge(level, at, WeedCropBlock.MAX_AGE, 5);
        // Breaking the upper half in creative must also take the lower half, as the air check at
        // `at` shows.
        breakAsCreative(helper, at.above(), false);
        helper.assertTrue(level.getBlockState(at).isAir(), "the plant is gone");
        helper.assertTrue(dropped(helper, at, ModItems.WEED_BUD.get()) == 0, "no buds in creative");

        // With frame: the harvest drops nothing and the frame stays standing.
        helper.setBlock(PLANT, ModBlocks.GROW_FRAME.get().defaultBlockState());
        // A fresh frame with a framed crop in the cell just cleared.
        GrowFrameBlock.plant(level, at, 0, Genes.NONE);
        hemp().setAge(level, at, WeedCropBlock.MAX_AGE, 5);
        breakAsCreative(helper, at.above(), false);
        // A creative break at the top still restores the frame rather than removing it.
        helper.assertBlockPresent(ModBlocks.GROW_FRAME.get(), PLANT);
        helper.assertTrue(dropped(helper, at, ModItems.WEED_BUD.get()) == 0, "no buds from the frame either");

        // Sneaking at the bottom: plant and frame both go, nothing dropped.
        GrowFrameBlock.plant(level, at, 0, Genes.NONE);
        hemp().setAge(level, at, WeedCropBlock.MAX_AGE, 5);
        // Sneaking at the bottom removes plant and frame together, as it does in survival.
        breakAsCreative(helper, at, true);
        helper.runAfterDelay(2, () -> {
            helper.assertTrue(level.getBlockState(at).isAir(), "nothing stays standing");
            helper.assertTrue(dropped(helper, at, ModBlocks.GROW_FRAME_ITEM.get()) == 0, "no frame item in creative");
            helper.assertTrue(dropped(helper, at, ModItems.WEED_BUD.get()) == 0, "and no buds");
            helper.succeed();
        });
    }

    @GameTest(template = PLATFORM)
    public static void growFrameBlockedOnTop(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(PLANT);
        farm(helper, SOIL);

        // Placing the frame clears the grass standing above its spot.
        helper.setBlock(PLANT.above(), Blocks.SHORT_GRASS.defaultBlockState());
        Player placer = helper.makeMockPlayer(GameType.SURVIVAL);
        placer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.GROW_FRAME_ITEM.get()));
        BlockPos soil = helper.absolutePos(SOIL);
        // The hit is on the soil's top face at its top surface, so the placement lands in PLANT.
        // useOn goes through the item's own placement logic.
        placer.getMainHandItem().useOn(new UseOnContext(placer, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(soil).add(0, 0.5, 0), Direction.UP, soil, false)));
        helper.assertBlockPresent(ModBlocks.GROW_FRAME.get(), PLANT);
        helper.assertTrue(level.getBlockState(at.above()).isAir(), "the grass above is gone");

        // Adventure mode: the frame block survives and no seed is planted.
        Player adventurer = helper.makeMockPlayer(GameType.ADVENTURE);
        // mayBuild false is what stops building, set together with the adventure game type.
        adventurer.getAbilities().mayBuild = false;
        adventurer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WEED_SEED.get(), 2));
        // Used directly on the frame, as in click, but with the adventure player.
        level.getBlockState(at).useItemOn(adventurer.getMainHandItem(), level, adventurer,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        helper.assertBlockPresent(ModBlocks.GROW_FRAME.get(), PLANT);
        // Still 2, so the stack was left untouched.
        helper.assertTrue(adventurer.getMainHandItem().getCount() == 2, "no seed used in adventure mode");

        // A block above the plant blocks it; the reason says how to clear it.
        click(helper, at, new ItemStack(ModItems.WEED_SEED.get()));
        hemp().setAge(level, at, 3);
        // Stone directly above the lower half, where the plant would grow.
        helper.setBlock(PLANT.above(), Blocks.STONE.defaultBlockState());
        // Read after the stone is placed, for the bone meal check.
        BlockState plant = level.getBlockState(at);
        helper.assertTrue(hemp().missing(level, at).contains("blocked"), "blocked: " + hemp().missing(level, at));
        helper.assertTrue(hemp().todo(level, at).contains("clear_top"), "to do: " + hemp().todo(level, at));
        helper.assertTrue(!hemp().isValidBonemealTarget(level, at, plant), "bone meal cannot push it on");

        // Clearing the top must lift the block and make bone meal valid again.
        helper.setBlock(PLANT.above(), Blocks.AIR.defaultBlockState());
        helper.assertTrue(!hemp().missing(level, at).contains("blocked"), "free again");
        // The state is read again, because the one from before may no longer match.
        helper.assertTrue(hemp().isValidBonemealTarget(level, at, level.getBlockState(at)), "and it can grow on");

        // Both keep the farmland they stand on.
        helper.assertTrue(ModBlocks.GROW_FRAME.get().defaultBlockState()
                        .is(BlockTags.MAINTAINS_FARMLAND)
                && hemp().defaultBlockState().is(BlockTags.MAINTAINS_FARMLAND),
                "both keep farmland");
        helper.succeed();
    }
}
