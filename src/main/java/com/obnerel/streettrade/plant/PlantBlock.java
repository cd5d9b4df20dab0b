/*
 * Makes one horizontal-facing block the controller of a plant multiblock. Its two subclasses
 * differ only in the PlantKind they return and share PlantBlockEntity, which only the server
 * ticks. A right-click re-checks the structure, then either opens MachineMenu or names the first
 * problem through explain. Using an item on the block feeds solvent canisters and water buckets
 * into the entity's tanks. Breaking the block drops the contents and the solvent rest, and this
 * relies on call order: onDestroyedByPlayer sets a harvesting flag, onRemove reads it, and
 * getDrops later puts the kept rest onto the dropped item.
 */
package com.obnerel.streettrade.plant;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Controller block of a plant multiblock. Right-click opens the machine menu when the
 * structure is complete, or reports the first structure problem in the action bar and
 * marks its position with particles.
 *
 * Both kinds share one block entity; they differ in the [PlantKind] they report. While
 * FORMED is set, the block itself is not rendered.
 */
public abstract class PlantBlock extends HorizontalDirectionalBlock implements EntityBlock, MachineHost {

    /**
     * Defaults to false in the constructor; getRenderShape and getShadeBrightness read it to hide
     * the controller's own model while formed.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    protected PlantBlock(Properties properties) {
        super(properties);
        // Both properties need defaults because createBlockStateDefinition adds both, and
        // getStateForPlacement then changes only FACING.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FORMED, false));
    }

    /** Which plant this block builds — the extraction plant, or the lab reactor. */
    public abstract PlantKind kind();

    /** The extraction plant. */
    public static class Extraction extends PlantBlock {

        /**
         * simpleCodec rebuilds the block from its Properties; codec() hands this back so each
         * subclass serialises as itself.
         */
        public static final MapCodec<Extraction> CODEC = simpleCodec(Extraction::new);

        public Extraction(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        public PlantKind kind() {
            return PlantKind.EXTRACTION;
        }
    }

    /** The lab reactor. */
    public static class Reactor extends PlantBlock {

        /**
         * Same pattern as Extraction, so the reactor serialises as its own class.
         */
        public static final MapCodec<Reactor> CODEC = simpleCodec(Reactor::new);

        public Reactor(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        public PlantKind kind() {
            return PlantKind.REACTOR;
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer. A player looking north places a controller facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Once formed, the controller draws no model of its own; unformed, it renders as an
        // ordinary block model.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Full brightness while formed, so the invisible controller does not darken its neighbours
        // through ambient occlusion.
        return state.getValue(FORMED) ? 1.0F : super.getShadeBrightness(state, level, pos);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PlantBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // Only the server ticks, and only for the plant entity type; returning null for any other
        // type also makes the cast in the lambda hold.
        if (level.isClientSide || type != ModBlockEntities.PLANT.get()) {
            return null;
        }
        return (lvl, pos, st, be) -> PlantBlockEntity.serverTick(lvl, pos, st, (PlantBlockEntity) be);
    }

    @Override
    public @Nullable MachineView machineView(ServerLevel level, BlockPos pos) {
        // Yields null when the position holds no PlantBlockEntity, for example after the block has
        // been removed.
        return level.getBlockEntity(pos) instanceof PlantBlockEntity plant
                ? new PlantView(plant, level, pos) : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Without a plant entity, the click falls through to the default interaction, which ends
        // in useWithoutItem.
        if (!(level.getBlockEntity(pos) instanceof PlantBlockEntity plant)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // A solvent canister into the solvent tank.
        if (stack.is(ModItems.SOLVENT.get())) {
            if (!level.isClientSide) {
                // The fill is simulated first, and the canister is used only if all 1000 fits;
                // with 600 room left nothing moves and the player is told the tank is full.
                if (plant.receiveSolvent(PlantBlockEntity.CAN, true) == PlantBlockEntity.CAN) {
                    plant.receiveSolvent(PlantBlockEntity.CAN, false);
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                    level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.8F, 1.3F);
                } else if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.displayClientMessage(
                            Component.translatable("message.streettrade.plant.solvent_full"), true);
                }
            }
            // Gives SUCCESS on the client and CONSUME on the server, so both sides treat the click
            // as handled even when the tank refused.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // A water bucket into a reactor's coolant tank.
        if (stack.is(Items.WATER_BUCKET) && plant.reactor()) {
            if (!level.isClientSide) {
                if (plant.receiveCoolant(1000, true) == 1000) {
                    plant.receiveCoolant(1000, false);
                    if (!player.getAbilities().instabuild) {
                        // Water buckets do not stack, so swapping the held stack for an empty
                        // bucket returns exactly one bucket.
                        player.setItemInHand(hand, new ItemStack(Items.BUCKET));
                    }
                    level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
                } else if (player instanceof ServerPlayer serverPlayer) {
                    // Both refusal messages share this branch and are told apart only by
                    // hasExtra('K'), not by how much room the tank has.
                    serverPlayer.displayClientMessage(Component.translatable(plant.hasExtra('K')
                            ? "message.streettrade.plant.coolant_full"
                            : "message.streettrade.plant.no_cooler"), true);
                }
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success so the hand swings; the structure check and menu opening
        // happen on the server alone.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof PlantBlockEntity plant)) {
            return InteractionResult.FAIL;
        }
        // The structure is checked right before problem() is read, so the answer matches the
        // blocks as they stand at this click.
        plant.checkStructure();
        Structure.Problem problem = plant.problem();
        if (problem == null) {
            MachineMenu.open(serverPlayer, pos);
        } else {
            explain(serverPlayer, (ServerLevel) level, plant.kind(), problem);
        }
        return InteractionResult.CONSUME;
    }

    /** Names the structure problem in the action bar, and points the player at it. */
    public static void explain(ServerPlayer player, ServerLevel level, PlantKind kind,
                               Structure.Problem problem) {
        BlockPos at = problem.pos();
        // An unloaded position cannot be inspected, so only its coordinates are reported and no
        // particles are sent.
        if (problem.unloaded()) {
            player.displayClientMessage(Component.translatable("message.streettrade.plant.unloaded",
                    at.getX(), at.getY(), at.getZ()), true);
            return;
        }
        BlockState there = level.getBlockState(at);
        Component wanted = kind.blockFor(problem.part()).getName();
        // Air means the part is missing, and any other block means it is the wrong one. Both
        // messages get the wanted block's name, then x, y, z, then the name of the block found
        // there.
        String key = there.isAir() ? "message.streettrade.plant.missing"
                : "message.streettrade.plant.wrong";
        player.displayClientMessage(Component.translatable(key, wanted,
                at.getX(), at.getY(), at.getZ(), there.getBlock().getName()), true);
        // Twelve END_ROD particles at the block centre, spread 0.3 on each axis with zero speed,
        // mark the spot for players near it.
        level.sendParticles(ParticleTypes.END_ROD, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                12, 0.3, 0.3, 0.3, 0.0);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block itself changes; a state-only change such as FORMED or FACING
        // keeps the entity and its contents.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof PlantBlockEntity plant) {
            if (!level.isClientSide) {
                plant.showParts(false);
                // Every stored stack drops at the block centre before the entity is cleared.
                for (ItemStack stack : plant.contents()) {
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            stack);
                }
                // When a player harvests the block, the solvent rest is kept for getDrops to put on
                // the dropped block; otherwise it drops here as a plant item carrying the rest.
                int rest = plant.solventRest();
                // With a rest of 250 and a survival harvest, the rest is kept for getDrops to put
                // on the item. Any other removal, such as a creative break or one not made through
                // onDestroyedByPlayer, drops a plant item carrying 250 right here. restGiven stops
                // either path from giving the rest twice.
                if (rest > 0 && !plant.restGiven() && plant.harvesting()) {
                    plant.keepRestForDrops(rest);
                } else if (rest > 0 && !plant.restGiven()) {
                    ItemStack item = new ItemStack(this);
                    item.set(ModComponents.SOLVENT_REST.get(), rest);
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5,
                            pos.getZ() + 0.5, item);
                }
                // Cleared last, after contents() and solventRest() have both been read.
                plant.clear();
            }
        }
        // The super call runs for every removal, including state-only changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // On the client, plant stays null, so the harvesting flag is only ever set on the server
        // entity.
        PlantBlockEntity plant = level.isClientSide || !(level.getBlockEntity(pos) instanceof PlantBlockEntity p)
                ? null : p;
        if (plant != null) {
            // Only a non-creative harvest leaves the solvent rest to the block drops.
            plant.setHarvesting(willHarvest && !player.getAbilities().instabuild);
        }
        // The finally block resets the flag even if the break throws, so a later removal that is
        // not a harvest cannot see a stale true.
        try {
            return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        } finally {
            if (plant != null) {
                plant.setHarvesting(false);
            }
        }
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The loot table's drops are gathered first; the rest is attached to them afterwards.
        List<ItemStack> drops = super.getDrops(state, params);
        // Only loot contexts that carry the removed block entity are changed; without it, the
        // drops pass through as the table made them.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof PlantBlockEntity plant) {
            int rest = plant.restForDrops();
            // restForDrops() returns what onRemove stored through keepRestForDrops; restGiven
            // prevents a second attach if drops are computed again for the same entity.
            if (rest > 0 && !plant.restGiven()) {
                // Put the rest on the dropped plant item.
                for (ItemStack stack : drops) {
                    // Only the first matching plant item gets the rest, and the break keeps any
                    // later match from claiming it too.
                    if (stack.is(asItem())) {
                        stack.set(ModComponents.SOLVENT_REST.get(), rest);
                        plant.markRestGiven();
                        break;
                    }
                }
                // No plant item among the drops: add one so the kept rest is not lost.
                if (!plant.restGiven() && plant.keptRest() > 0) {
                    ItemStack item = new ItemStack(this);
                    item.set(ModComponents.SOLVENT_REST.get(), rest);
                    drops.add(item);
                    plant.markRestGiven();
                }
            }
        }
        return drops;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // Only items that carry SOLVENT_REST, which onRemove and getDrops set, get the extra grey
        // tooltip line.
        Integer rest = stack.get(ModComponents.SOLVENT_REST.get());
        if (rest != null) {
            tooltip.add(Component.translatable("tooltip.streettrade.solvent_rest", rest)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Comparators read plant.signal(); with no plant entity at the position the output is 0.
        return level.getBlockEntity(pos) instanceof PlantBlockEntity plant ? plant.signal() : 0;
    }
}
