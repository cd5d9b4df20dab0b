/*
 * Runs the counter scale block: it keeps a weighed pile in a ScaleBlockEntity and turns held items
 * into calls on that entity. useItemOn sends a stamp to stampScale and a cutting agent to
 * cutScale. Packs go to unpack, loose product goes to add, and empty bags go to packUp. Each
 * call's int or stack result becomes a chat message, an item taken from the hand and a sound.
 * useWithoutItem opens the machine menu, or hands back up to 64 items of the pile. The block needs
 * support from below, and when the block goes the whole pile is dropped as one graded, cut-marked
 * stack.
 */
package com.obnerel.streettrade.packing;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.brand.BrandMark;
import com.obnerel.streettrade.brand.BrandStampItem;
import com.obnerel.streettrade.machine.HandViews;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.Product;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The little counter scale. Weigh a pile of product, then fill empty bags off the pile.
 *
 * Interaction: product in hand adds to the pile, a pack in hand is opened onto the pile, an empty
 * bag is filled from the pile, a brand stamp marks the pile (or clears the mark when sneaking),
 * and a cutting agent cuts the whole pile. Empty-handed opens the screen, which takes product back off the pile.
 *
 * It needs a solid surface below and breaks off when that goes.
 */
public class ScaleBlock extends HorizontalDirectionalBlock implements EntityBlock, MachineHost {

    /**
     * Gives the machine system a hand view of this scale, or null when the block entity at pos is
     * not a ScaleBlockEntity.
     */
    @Override
    @Nullable
    public MachineView machineView(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ScaleBlockEntity device ? new HandViews.Scale(device, level, pos)
                : null;
    }

    /**
     * Builds the block from its properties alone; codec() returns it.
     */
    public static final MapCodec<ScaleBlock> CODEC = simpleCodec(ScaleBlock::new);

    /** The plate's outline, turned with the facing. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Sizes are in sixteenths of a block: north and south make a plate 8 wide on x (4 to 12),
        // 10 deep on z (3 to 13) and 2 high, and east and west swap the x and z spans.
        SHAPES.put(Direction.NORTH, Block.box(4, 0, 3, 12, 2, 13));
        SHAPES.put(Direction.SOUTH, Block.box(4, 0, 3, 12, 2, 13));
        SHAPES.put(Direction.EAST, Block.box(3, 0, 4, 13, 2, 12));
        SHAPES.put(Direction.WEST, Block.box(3, 0, 4, 13, 2, 12));
    }

    public ScaleBlock(Properties props) {
        super(props);
        // A new scale faces north until placement sets the facing from the player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every horizontal facing has an entry, so this lookup finds a shape for any state with
        // FACING.
        return SHAPES.get(state.getValue(FACING));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the player's look direction, so the scale's front faces whoever
        // placed it.
        BlockState state = defaultBlockState().setValue(FACING,
                context.getHorizontalDirection().getOpposite());
        // Returning null refuses the placement when the block below cannot hold it.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Needs the centre of the top face of the block below to give support.
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction facing, BlockState neighbourState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change from below is checked; turning into air breaks the scale off, and the pile
        // then drops through onRemove.
        return facing == Direction.DOWN && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState() : super.updateShape(state, facing, neighbourState, level, pos, neighbourPos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The block-type check skips state changes that keep the same block, such as a new facing,
        // so the pile drops only when the scale itself goes.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof ScaleBlockEntity scale
                && scale.buds() > 0) {
            // Drops the pile as one stack of the weighed item, counted by buds and carrying the
            // pile's grade and cut mark, from the block's centre, 0.3 up.
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5,
                    Brand.withCut(Grade.with(new ItemStack(scale.material().weighedItem(), scale.buds()), scale.grade()), scale.isCut()));
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Each flag is worked out once, and the branches below run in a fixed order: stamp, agent,
        // pack, loose product, then bag.
        Product loose = Product.weighed(stack);
        boolean bag = stack.is(ModItems.EMPTY_BAG.get());
        boolean pack = Product.pack(stack) != null;
        boolean stamp = stack.is(ModItems.BRAND_STAMP.get());
        boolean agent = stack.is(ModItems.CUTTING_AGENT.get());
        // Nothing the scale handles: let the default interaction run.
        if (loose == null && !bag && !pack && !stamp && !agent) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            // The client reports success at once; the server does the real work.
            return ItemInteractionResult.SUCCESS;
        }
        if (!(level.getBlockEntity(pos) instanceof ScaleBlockEntity scale)) {
            return ItemInteractionResult.FAIL;
        }
        // A brand stamp marks or clears the pile.
        if (stamp) {
            stampScale(scale, stack, player, level, pos);
            return ItemInteractionResult.CONSUME;
        }
        // A cutting agent cuts the whole pile.
        if (agent) {
            cutScale(scale, stack, player, level, pos);
            return ItemInteractionResult.CONSUME;
        }
        // One item at a time unless sneaking, which uses the whole held stack.
        int wanted = player.isShiftKeyDown() ? stack.getCount() : 1;
        // Packs are opened onto the pile and their empty bags handed back.
        if (pack) {
            // A negative result picks the refusal message: -4 mixed, -3 another cut, -2 another
            // grade, and any other negative another material; 0 means the pile is full.
            int opened = scale.unpack(stack, wanted);
            if (opened == -4) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.scale.mixed"), true);
            } else if (opened == -3) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.scale.other_cut"), true);
            } else if (opened == -2) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.scale.other_grade", Grade.name(scale.grade())), true);
            } else if (opened < 0) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.scale.other", scale.material().displayName()), true);
            } else if (opened == 0) {
                player.displayClientMessage(Component.translatable("message.streettrade.scale.full"), true);
            } else {
                // Each opened pack leaves the hand and comes back as one empty bag; if unpack
                // returns 3 out of 12, 3 packs go and 3 bags are given, dropped at the player when
                // the inventory is full.
                stack.consume(opened, player);
                ItemStack bags = new ItemStack(ModItems.EMPTY_BAG.get(), opened);
                if (!player.addItem(bags)) {
                    player.drop(bags, false);
                }
                level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.BLOCKS, 0.6f, 1.3f);
            }
            return ItemInteractionResult.CONSUME;
        }
        if (loose != null) {
            // The grade and cut go along: one pile holds one grade.
            int added = scale.add(loose, Grade.of(stack), wanted, com.obnerel.streettrade.brand.Brand.isCut(stack));
            if (added == -3) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.scale.other_cut"), true);
            } else if (added == -2) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.scale.other_grade", Grade.name(scale.grade())), true);
            } else if (added < 0) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.scale.other", scale.material().displayName()), true);
            } else if (added == 0) {
                player.displayClientMessage(Component.translatable("message.streettrade.scale.full"), true);
            } else {
                stack.consume(added, player);
                level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.BLOCKS, 0.6f, 1.3f);
            }
            return ItemInteractionResult.CONSUME;
        }
        // Empty bags in hand: bags are filled off the pile.
        ItemStack out = scale.packUp(wanted);
        if (out.isEmpty()) {
            // An empty result shows too_little while some buds remain and empty otherwise, passing
            // the bag size in grams.
            player.displayClientMessage(Component.translatable(
                    scale.buds() > 0 ? "message.streettrade.scale.too_little" : "message.streettrade.scale.empty",
                    scale.size().grams()), true);
            return ItemInteractionResult.CONSUME;
        }
        // One empty bag is used for each filled item returned.
        stack.consume(out.getCount(), player);
        if (!player.addItem(out)) {
            player.drop(out, false);
        }
        level.playSound(null, pos, SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.8f, 1.2f);
        return ItemInteractionResult.CONSUME;
    }

    /** Marks the pile with the stamp's brand, or removes the mark when sneaking. */
    public static void stampScale(ScaleBlockEntity scale, ItemStack stamp, Player player, Level level, BlockPos pos) {
        if (player.isShiftKeyDown()) {
            if (scale.brand() != null) {
                scale.setBrand(null);
                player.displayClientMessage(Component.translatable("message.streettrade.brand.removed"), true);
            }
            return;
        }
        String name = BrandStampItem.name(stamp);
        if (name.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.streettrade.brand.no_name"), true);
            return;
        }
        com.obnerel.streettrade.brand.BrandMark mark = new com.obnerel.streettrade.brand.BrandMark(
                name, BrandStampItem.colour(stamp), player.getUUID());
        scale.setBrand(mark);
        level.playSound(null, pos, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.5f, 1.6f);
        player.displayClientMessage(Component.translatable(
                "message.streettrade.brand.set", com.obnerel.streettrade.brand.Brand.label(mark)), true);
    }

    /**
     * Asks the pile to be cut. -1 means it is empty, -3 means it is already cut and 0 means it is
     * full, and in none of these is the agent used. Any other result uses one agent and shows that
     * result in the done message.
     */
    private static void cutScale(ScaleBlockEntity scale, ItemStack agent, Player player, Level level, BlockPos pos) {
        int added = scale.cutPile();
        if (added == -1) {
            player.displayClientMessage(Component.translatable("message.streettrade.cut.empty"), true);
        } else if (added == -3) {
            player.displayClientMessage(Component.translatable("message.streettrade.cut.already"), true);
        } else if (added == 0) {
            player.displayClientMessage(Component.translatable("message.streettrade.scale.full"), true);
        } else {
            agent.consume(1, player);
            level.playSound(null, pos, SoundEvents.SAND_PLACE, SoundSource.BLOCKS, 0.8f, 1.1f);
            player.displayClientMessage(Component.translatable("message.streettrade.cut.done", added), true);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Empty-handed opens the screen, or else takes back up to a stack from the pile.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // A player opens the screen, whose pan field gives the pile back.
        if (player instanceof ServerPlayer serverPlayer && MachineMenu.open(serverPlayer, pos)) return InteractionResult.CONSUME;
        if (level.getBlockEntity(pos) instanceof ScaleBlockEntity scale) {
            // Material, grade and cut are read before take(64), so the returned stack is built
            // from the pile's values as they stood before the take.
            Product material = scale.material();
            int grade = scale.grade();
            boolean wasCut = scale.isCut();
            // Takes at most 64; if nothing comes back, the hint message is shown.
            int taken = scale.take(64);
            if (taken > 0) {
                ItemStack back = com.obnerel.streettrade.brand.Brand.withCut(
                        Grade.with(new ItemStack(material.weighedItem(), taken), grade), wasCut);
                if (!player.addItem(back)) {
                    player.drop(back, false);
                }
            } else {
                player.displayClientMessage(Component.translatable("message.streettrade.scale.hint"), true);
            }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Each scale block makes a fresh ScaleBlockEntity to hold its pile.
     */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ScaleBlockEntity(pos, state);
    }
}
