/*
 * Runs a mushroom grow cycle held entirely in block state. STAGE moves from empty through
 * substrate, colonizing and pinning to ripe, SECOND records which of two flushes is growing, and
 * TENDED counts the care steps that set the harvest grade. Using substrate or a spore syringe
 * advances the early stages. Random ticks advance the two growing stages only while light is at or
 * under the configured limit. An empty-hand use either reports status or harvests 3 to 5 graded
 * mushrooms, then regrows for a second flush or resets the box.
 */
package com.obnerel.streettrade.shrooms;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.station.StationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A box that grows mushrooms: substrate, spores, then two flushes in the dark. */
public class GrowBoxBlock extends Block {

    public static final MapCodec<GrowBoxBlock> CODEC = simpleCodec(GrowBoxBlock::new);

    /**
     * STAGE spans 0 to 4, one value per stage constant below; TENDED spans 0 to 2, enough to hold
     * up to STEPS care steps.
     */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 4);
    public static final IntegerProperty TENDED = IntegerProperty.create("tended", 0, 2);

    // Most care steps counted toward the grade
    public static final int STEPS = 2;

    /** Set by the first harvest; the next harvest empties the box. */
    public static final BooleanProperty SECOND = BooleanProperty.create("second");

    /** Nothing in the box. */
    public static final int EMPTY = 0;
    /** Substrate in; waits for a spore syringe. */
    public static final int SUBSTRATE = 1;
    /** Mycelium spreading; grows only in the dark. */
    public static final int COLONIZING = 2;
    /** Pins forming; grows only in the dark. */
    public static final int PINNING = 3;
    /** Ready to harvest. */
    public static final int RIPE = 4;

    /** One in this many random ticks advances the stage. */
    private static final int GROW_CHANCE = 6;

    /**
     * Fourteen sixteenths wide with a one-unit inset, nine high.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 9, 15);

    public GrowBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new box starts empty, on its first flush, with no care steps.
        registerDefaultState(
                stateDefinition.any()
                        .setValue(STAGE, EMPTY)
                        .setValue(SECOND, false)
                        .setValue(TENDED, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be added here, or setValue on any of them fails at runtime.
        builder.add(STAGE, SECOND, TENDED);
    }

    @Override
    protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** Raw light with no sky darkening, so the time of day does not matter. */
    public static boolean darkEnough(Level level, BlockPos pos) {
        // The limit is inclusive: with a configured limit of 3, light 3 passes and light 4 does
        // not.
        return level.getRawBrightness(pos, 0) <= Config.SHROOM_MAX_LIGHT.get();
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Only the two growing stages take random ticks, so empty, substrate and ripe boxes are
        // never ticked.
        int stage = state.getValue(STAGE);
        return stage == COLONIZING || stage == PINNING;
    }

    @Override
    protected void randomTick(
            BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A box that is too bright neither grows nor loses progress; it keeps its stage and care
        // count until it gets dark enough.
        if (!isRandomlyTicking(state) || !darkEnough(level, pos)) return;
        // Each dark-enough tick has a 1 in 6 chance to grow, so each growing stage waits about 6
        // such ticks on average.
        if (random.nextInt(GROW_CHANCE) != 0) return;

        // Total darkness counts as a care step
        int tended = state.getValue(TENDED) + (level.getRawBrightness(pos, 0) == 0 ? 1 : 0);

        // UPDATE_ALL updates neighbours and sends the new state to clients.
        level.setBlock(pos, state
                .setValue(STAGE, state.getValue(STAGE) + 1)
                .setValue(TENDED, Math.min(STEPS, tended)), Block.UPDATE_ALL);
    }

    // Grade from the care steps taken
    public static int gradeOf(BlockState state) {
        // TENDED gains one for each growth step taken at light 0, capped at 2. A flush that both
        // moved colonizing to pinning and pinning to ripe at light 0 reaches 2 of 2.
        return Grade.fromSteps(state.getValue(TENDED), STEPS);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        int stage = state.getValue(STAGE);
        // Each item applies only at its own stage: substrate into an empty box, spores onto
        // substrate. Anything else falls through to the empty-hand use.
        boolean substrate = stack.is(ModItems.GROW_SUBSTRATE.get()) && stage == EMPTY;
        boolean spores = stack.is(ModItems.SPORE_SYRINGE.get()) && stage == SUBSTRATE;

        if (!substrate && !spores) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client only reports success so the hand swings; the item use and state change happen
        // on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;

        // ItemStack.consume skips the shrink for players with infinite materials, such as creative
        // mode.
        stack.consume(1, player);

        if (substrate) {
            // Fresh substrate starts on its first flush
            level.setBlock(pos, state.setValue(STAGE, SUBSTRATE).setValue(SECOND, false), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.ROOTED_DIRT_PLACE, SoundSource.BLOCKS, 0.8f, 1f);
        } else {
            // Spores go straight to colonizing
            level.setBlock(pos, state.setValue(STAGE, COLONIZING), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.HONEY_DRINK, SoundSource.BLOCKS, 0.5f, 1.6f);

            // Spores are accepted in bright light, but colonizing will not advance there. The
            // player is therefore warned with the current light and the limit.
            if (!darkEnough(level, pos)) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.grow_box.too_bright",
                        level.getRawBrightness(pos, 0), Config.SHROOM_MAX_LIGHT.get()), true);
            }
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Status messages and harvesting run only on the server, which keeps the random pick count
        // and the reset from being applied twice.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        int stage = state.getValue(STAGE);
        switch (stage) {
            // Substrate without spores only prompts for a spore syringe.
            case SUBSTRATE -> player.displayClientMessage(
                    Component.translatable("message.streettrade.grow_box.needs_spores"), true);
            case COLONIZING, PINNING -> {
                // A growing box names its stage when dark enough; otherwise it shows the same
                // too-bright message as spore use, with current light and limit.
                if (darkEnough(level, pos)) {
                    player.displayClientMessage(Component.translatable(stage == COLONIZING
                            ? "message.streettrade.grow_box.colonizing"
                            : "message.streettrade.grow_box.pinning"), true);
                } else {
                    player.displayClientMessage(Component.translatable(
                            "message.streettrade.grow_box.too_bright",
                            level.getRawBrightness(pos, 0), Config.SHROOM_MAX_LIGHT.get()), true);
                }
            }
            case RIPE -> {
                // nextInt(3) gives 0 to 2, so each harvest picks 3, 4 or 5 mushrooms.
                int picked = 3 + level.getRandom().nextInt(3);
                // The grade is read from the state being harvested, before TENDED is cleared
                // below.
                StationBlock.give(player, Grade.with(
                        new ItemStack(ModItems.FRESH_MUSHROOM.get(), picked), gradeOf(state)));

                // Two flushes per substrate; after the second the box is emptied
                boolean spent = state.getValue(SECOND);
                // After the first flush the box returns to colonizing with SECOND set and TENDED
                // cleared, so the second flush is graded on its own care. Harvesting with SECOND
                // already set resets to the empty default state, and new substrate is needed.
                level.setBlock(pos, spent
                        ? defaultBlockState()
                        : state.setValue(STAGE, COLONIZING).setValue(SECOND, true).setValue(TENDED, 0), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.CAVE_VINES_PICK_BERRIES, SoundSource.BLOCKS, 0.8f, 1.2f);

                // The picked count is the message argument for both the spent and first-flush
                // messages.
                player.displayClientMessage(Component.translatable(spent
                        ? "message.streettrade.grow_box.spent"
                        : "message.streettrade.grow_box.first_flush", picked), true);
            }
            // An empty box falls to this branch and shows the hint.
            default -> player.displayClientMessage(
                    Component.translatable("message.streettrade.grow_box.hint"), true);
        }
        return InteractionResult.CONSUME;
    }
}
