/*
 * Defines a block that stands on farmland or a seedbed, removes itself when that support goes, and
 * turns a weed seed used on it into a weed crop at its own position. Placement needs a replaceable
 * space above. Once the frame is placed, it clears plants such as grass out of that space. A
 * static queue lets other code ask for a frame to be put back later at a position. Each server
 * tick drains the queue: it restores the block when the spot is loaded, young enough, air and on
 * soil, otherwise it drops the frame as an item or keeps waiting for an unloaded chunk. The queue
 * is shared by every level and is emptied when the server stops.
 */
package com.obnerel.streettrade.crop;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The grow frame: four posts standing on farmland or a seedbed. Weed seeds used
 * on it plant a crop.
 */
public class GrowFrameBlock extends Block {
    /**
     * Builds instances from block properties alone, since the block has no other constructor
     * arguments; codec() hands this out to the game.
     */
    public static final MapCodec<GrowFrameBlock> CODEC = simpleCodec(GrowFrameBlock::new);

    // The outline covers the whole frame; only the four corner posts collide.
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 16, 14);
    /**
     * Each post is 2 by 2 pixels at x and z 2 to 4 or 12 to 14, rising the full 16 pixels, so the
     * collision corners match the corners of SHAPE.
     */
    private static final VoxelShape POSTS = Shapes.or(
            Block.box(2, 0, 2, 4, 16, 4),
            Block.box(12, 0, 2, 14, 16, 4),
            Block.box(2, 0, 12, 4, 16, 14),
            Block.box(12, 0, 12, 14, 16, 14));

    /** How long a queued frame may still be put back as a block. */
    private static final long PENDING_PLACE_TICKS = 1200L;

    /** How long a queued frame waits for its chunk to load before it is given up. */
    private static final long PENDING_DROP_TICKS = 72000L;

    public GrowFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** What the frame needs under it: farmland or a seedbed. */
    public static boolean isSoil(BlockState state) {
        return state.is(Blocks.FARMLAND) || SeedbedBlock.is(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return POSTS;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Looks only at the block directly below; updateShape relies on this to remove the frame
        // when that soil changes, for example farmland trampled to dirt.
        return isSoil(level.getBlockState(pos.below()));
    }

    /** Places only when the block above the placement spot can be replaced. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos above = context.getClickedPos().above();
        // Passing the context lets each block decide whether it can be replaced, so air or grass
        // above passes, while a solid block makes this return null and cancels the placement.
        if (!context.getLevel().getBlockState(above).canBeReplaced(context)) {
            return null;
        }
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Clears replaceable, non-fluid blocks such as grass out of the space above the frame.
        BlockPos above = pos.above();
        BlockState up = level.getBlockState(above);
        // Runs only on the server; air is skipped to avoid a needless update, and blocks holding
        // fluid are left alone so water above the frame is not removed.
        if (!level.isClientSide && !up.isAir() && up.canBeReplaced() && up.getFluidState().isEmpty()) {
            level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change from below can take away the soil, so other directions skip the survival
        // check; returning air makes the game remove the frame.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item falls through to the block's default interaction, so the frame behaves
        // like an ordinary block for everything but weed seeds.
        if (!stack.is(ModItems.WEED_SEED.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Players who may not build can plant only when the seed stack allows placing on this
        // block; otherwise the click is used up without planting.
        if (!player.mayBuild() && !stack.canPlaceOnBlockInAdventureMode(new BlockInWorld(level, pos, false))) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // All effects happen on the server, and the client only reports success. The stack's
        // strain and genes are carried into the crop, and creative players keep their seed.
        if (!level.isClientSide) {
            plant(level, pos, Strain.of(stack), Genes.of(stack));
            level.playSound(null, pos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1.0F, 1.0F);
            level.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
            player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
            if (player instanceof ServerPlayer server) {
                CriteriaTriggers.PLACED_BLOCK.trigger(server, pos, stack);
            }
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Plants a weed crop of the given strain and genes at the frame. */
    public static void plant(Level level, BlockPos pos, int strain, Genes genes) {
        // Delegates to the weed crop block at the frame's own position, so code other than
        // useItemOn can plant the same way.
        ModBlocks.WEED_CROP.get().plant(level, pos, strain, genes, true);
    }

    /**
     * A frame owed back at a position. It is put back as a block if the spot is
     * still free soil within a minute of game time, otherwise dropped as an item.
     */
    private record Pending(ServerLevel level, BlockPos pos, long since) {
    }

    /**
     * Filled only by restoreLater and drained only by the Restore handlers; entries hold their own
     * level, so one list serves every dimension.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** Queues a frame to be put back at {@code pos}. */
    public static void restoreLater(ServerLevel level, BlockPos pos) {
        // The position is made immutable so a mutable position the caller reuses cannot move the
        // entry; the level's current game time starts its age clock.
        PENDING.add(new Pending(level, pos.immutable(), level.getGameTime()));
    }

    /**
     * Picked up by annotation under the streettrade mod id, so its static handlers run without
     * being registered by hand.
     */
    @EventBusSubscriber(modid = "streettrade")
    public static final class Restore {
        private Restore() {
        }

        // The queue is not saved: it ends with the server it was filled on.
        @SubscribeEvent
        static void onServerStopped(ServerStoppedEvent event) {
            PENDING.clear();
        }

        @SubscribeEvent
        static void onServerTick(ServerTickEvent.Post event) {
            if (PENDING.isEmpty()) {
                return;
            }
            // The queue is copied and cleared before the loop so that entries kept for later can
            // be added back to PENDING while the copy is walked, and any restoreLater made during
            // the loop lands in the next tick's batch.
            List<Pending> now = new ArrayList<>(PENDING);
            PENDING.clear();
            for (Pending pending : now) {
                // Such entries are not re-queued, so they disappear on this tick.
                if (pending.level().getServer() != event.getServer()) {
                    continue; // a dead level, or another server's
                }
                ServerLevel level = pending.level();
                BlockPos pos = pending.pos();
                // Age is measured in the entry's own level time; for example, queued at 5000 and
                // seen at 6100 gives 1100, still inside the 1200-tick window.
                long age = level.getGameTime() - pending.since();
                // An unloaded spot keeps its entry while younger than 72000 ticks; after that the
                // entry is dropped without spawning any item.
                if (!level.isLoaded(pos)) {
                    if (age < PENDING_DROP_TICKS) { // the chunk is not loaded: keep waiting for it
                        PENDING.add(pending);
                    }
                    continue;
                }
                // A loaded spot gets the block back only if the entry is at most 1200 ticks old,
                // the spot is air and the block below is soil; otherwise the frame item is spawned
                // there. For example, an entry aged 1500 at a free spot still pops as an item.
                if (age <= PENDING_PLACE_TICKS && level.getBlockState(pos).isAir()
                        && isSoil(level.getBlockState(pos.below()))) {
                    level.setBlock(pos, ModBlocks.GROW_FRAME.get().defaultBlockState(), Block.UPDATE_ALL);
                } else {
                    popResource(level, pos, new ItemStack(ModBlocks.GROW_FRAME_ITEM.get()));
                }
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The configured grow frame speed is read when the tooltip is built and passed as the
        // translation's argument.
        tooltip.add(Component.translatable("tooltip.streettrade.grow_frame", Config.GROW_FRAME_SPEED.get())
                .withStyle(ChatFormatting.GRAY));
    }
}
