/*
 * Game tests that set each multiblock controller in all four horizontal facings and check its
 * BuildPlan against the controller's own structure check. check runs one pass per facing: it reads
 * the plan from the controller's BuildPlan.Source and checks its slots, clears the site, fills in
 * every ghost, then spoils one slot at a time, asking plan.compare and source.standing for the
 * expected answer each time. The recheck consumer triggers the controller's structure check, since
 * the cellar lab's check takes the level as an argument. It must run before standing() is read, so
 * that standing reflects the blocks just changed.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.streettrade.cellar.CellarLabBlockEntity;
import com.obnerel.streettrade.multiblock.BuildPlan;
import com.obnerel.streettrade.multiblock.StructureController;
import com.obnerel.streettrade.registry.ModBlocks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks each controller's build plan against its structure check in all
 * four facings: with the ghosts put in the structure stands and the preview
 * is done, and a wrong block or a gap at one slot shows up at exactly that
 * slot.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("streettrade")
public class PreviewGameTests {
    private static final String PLATFORM = "gametest_platform";
    private static final BlockPos AT = new BlockPos(16, 1, 8);
    /**
     * The controller is set facing each of these in turn, so every rotation of the plan is
     * checked.
     */
    private static final Direction[] FRONTS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };
    /**
     * For each slot the first of these that the slot's fits rejects becomes its wrong block; a
     * slot that accepts all three gets no wrong-block check.
     */
    private static final Block[] WRONG = {Blocks.STONE, Blocks.MELON, Blocks.GLOWSTONE};

    @GameTest(template = PLATFORM)
    public static void dryRoomPreviewMatchesTheStructure(GameTestHelper helper) {
        check(helper, ModBlocks.DRY_ROOM::get, entity -> ((StructureController) entity).checkStructure());
    }

    @GameTest(template = PLATFORM)
    public static void greenhousePreviewMatchesTheStructure(GameTestHelper helper) {
        check(helper, ModBlocks.GREENHOUSE::get, entity -> ((StructureController) entity).checkStructure());
    }

    @GameTest(template = PLATFORM)
    public static void extractionPlantPreviewMatchesTheStructure(GameTestHelper helper) {
        check(helper, ModBlocks.EXTRACTION_PLANT::get, entity -> ((StructureController) entity).checkStructure());
    }

    @GameTest(template = PLATFORM)
    public static void labReactorPreviewMatchesTheStructure(GameTestHelper helper) {
        check(helper, ModBlocks.LAB_REACTOR::get, entity -> ((StructureController) entity).checkStructure());
    }

    @GameTest(template = PLATFORM)
    public static void cellarLabPreviewMatchesTheStructure(GameTestHelper helper) {
        check(helper, ModBlocks.CELLAR_LAB::get,
                entity -> ((CellarLabBlockEntity) entity).checkStructure(entity.getLevel()));
    }

    private static void check(GameTestHelper helper, Supplier<Block> controllerBlock, Consumer<BlockEntity> recheck) {
        // World position, because plan positions and direct level calls use world coordinates.
        BlockPos controller = helper.absolutePos(AT);
        for (Direction front : FRONTS) {
            BlockState state = controllerBlock.get().defaultBlockState();
            helper.assertTrue(state.hasProperty(BlockStateProperties.HORIZONTAL_FACING),
                    "controller without facing");
            helper.setBlock(AT, state.setValue(BlockStateProperties.HORIZONTAL_FACING, front));
            BuildPlan.Source source = source(helper, controller);
            BuildPlan plan = source.buildPlan();
            helper.assertTrue(plan.matches(controller, front), "plan for another place or facing (" + front + ")");
            // Identity comparison: asking again with nothing changed must return the same cached
            // plan object.
            helper.assertTrue(source.buildPlan() == plan, "plan made again although nothing changed");
            // Layers run from 0 up to but not including height.
            helper.assertTrue(plan.layer(controller) >= 0 && plan.layer(controller) < plan.height(),
                    "controller outside the layers");
            Set<BlockPos> seen = new HashSet<>();
            int ghosts = 0;
            for (BuildPlan.Slot slot : plan.slots()) {
                // Set.add returns false for a position already seen, catching duplicate slots.
                helper.assertTrue(seen.add(slot.pos()), "place twice in the plan: " + slot.pos());
                helper.assertFalse(slot.pos().equals(controller), "controller in the plan");
                helper.assertTrue(plan.layer(slot.pos()) >= 0 && plan.layer(slot.pos()) < plan.height(),
                        "place outside the layers: " + slot.pos());
                // Slots with a null ghost are not counted; only ghost slots must be reported
                // missing on an empty site.
                if (slot.ghost() != null) {
                    ghosts++;
                    helper.assertTrue(slot.fits().test(slot.ghost()),
                            "ghost the structure does not take: " + slot.part());
                }
                // Every slot is cleared, ghost or not, so the comparison below starts from bare
                // air.
                helper.getLevel().setBlock(slot.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            helper.assertTrue(ghosts > 0, "no ghosts");

            // Empty site: exactly the ghosts are lacking, and nothing is in the way
            BuildPlan.Comparison empty = plan.compare(helper.getLevel());
            // Missing must equal the ghost count exactly: with 18 ghosts among 20 slots, the two
            // slots without a ghost must not be reported missing when they hold air.
            helper.assertTrue(empty.missing().size() == ghosts && empty.wrong().isEmpty(),
                    "empty site: " + empty.missing().size() + " missing of " + ghosts + ", "
                    + empty.wrong().size() + " wrong");

            // Runs the structure check before standing() is read, so the cleared site is what it
            // sees.
            recheck.accept(entity(helper, controller));
            helper.assertFalse(source.standing(), "stands without its blocks (" + front + ")");

            // With ghosts placed the structure stands and the preview reports done
            for (BuildPlan.Slot slot : plan.slots()) {
                if (slot.ghost() != null) {
                    helper.getLevel().setBlock(slot.pos(), slot.ghost(), Block.UPDATE_ALL);
                }
            }
            recheck.accept(entity(helper, controller));
            helper.assertTrue(source(helper, controller).standing(),
                    "does not stand with all ghosts put in (" + front + ")");
            // The same plan object must report done once the structure stands.
            helper.assertTrue(plan.compare(helper.getLevel()).done(), "preview not done on a standing device");

            // A wrong block or a gap at one slot shows up at exactly that slot
            for (BuildPlan.Slot slot : plan.slots()) {
                // Saved so the slot can be restored after the spoil checks, leaving the other
                // slots complete for the next one.
                BlockState was = helper.getLevel().getBlockState(slot.pos());
                Block wrong = null;
                for (Block candidate : WRONG) {
                    if (!slot.fits().test(candidate.defaultBlockState())) {
                        wrong = candidate;
                        break;
                    }
                }
                if (wrong != null) {
                    // UPDATE_CLIENTS leaves out the neighbour-update flag; compare reads the level
                    // directly, so it sees the change anyway.
                    helper.getLevel().setBlock(slot.pos(), wrong.defaultBlockState(), Block.UPDATE_CLIENTS);
                    BuildPlan.Comparison found = plan.compare(helper.getLevel());
                    // Exactly one wrong position, this slot's, and nothing missing.
                    helper.assertTrue(found.missing().isEmpty() && found.wrong().equals(List.of(slot.pos())),
                            "wrong block at " + slot.part() + " " + slot.pos() + " not the one red place");
                }
                if (slot.ghost() != null) {
                    // Runs after the wrong-block check on the same slot; air replaces the wrong
                    // block, so exactly this one ghost must be missing.
                    helper.getLevel().setBlock(slot.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    BuildPlan.Comparison found = plan.compare(helper.getLevel());
                    helper.assertTrue(found.wrong().isEmpty() && found.missing().size() == 1
                                    && found.missing().get(0).pos().equals(slot.pos()),
                            "gap at " + slot.part() + " " + slot.pos() + " not the one ghost");
                }
                helper.getLevel().setBlock(slot.pos(), was, Block.UPDATE_CLIENTS);
            }

            // One gap and the structure no longer stands; then the site is cleared
            BuildPlan.Slot first = plan.slots().get(0);
            BlockState was = helper.getLevel().getBlockState(first.pos());
            helper.getLevel().setBlock(first.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // The structure check runs again so standing() reflects the single gap.
            recheck.accept(entity(helper, controller));
            helper.assertFalse(source(helper, controller).standing(), "stands with a gap (" + front + ")");

            helper.getLevel().setBlock(first.pos(), was, Block.UPDATE_ALL);
            // Every slot is cleared so the next facing starts from an empty site.
            for (BuildPlan.Slot slot : plan.slots()) {
                helper.getLevel().setBlock(slot.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            // The controller goes too; the next facing sets it again with its new facing.
            helper.setBlock(AT, Blocks.AIR);
        }
        helper.succeed();
    }

    private static BlockEntity entity(GameTestHelper helper, BlockPos controller) {
        BlockEntity entity = helper.getLevel().getBlockEntity(controller);
        // helper.fail throws, so this method returns only a non-null entity.
        if (entity == null) helper.fail("no controller at " + controller);
        return entity;
    }

    private static BuildPlan.Source source(GameTestHelper helper, BlockPos controller) {
        if (entity(helper, controller) instanceof BuildPlan.Source source) return source;
        helper.fail("controller without a build plan");
        // Never reached, because helper.fail throws; the throw satisfies the compiler, which needs
        // the method to end in a return or a throw.
        throw new IllegalStateException();
    }
}
