/*
 * The one block class of the nine automatic machines. Each registration hands it the constructor of
 * its own block entity, which must implement AutoMachine. The server ticker drives that machine
 * through AutoMachine.tick, whose ACTIVE property lives here. Whoever places a machine owns it.
 * A click goes to the machine's use hook first, then is refused while the machine is locked or
 * belongs to someone else, and otherwise opens the machine screen through AutoView. A locked or
 * foreign machine cannot be mined, and a machine removed anyway drops everything it holds.
 */
package com.obnerel.streettrade.automation;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * An automatic machine: its block entity does the work, this block ticks it, guards it for its
 * owner and opens its screen.
 */
public class AutoMachineBlock extends Block implements EntityBlock, MachineHost {

    /**
     * A codec-built machine makes no block entity; real machines only come from ModBlocks, which
     * passes the entity constructor.
     */
    public static final MapCodec<AutoMachineBlock> CODEC =
            simpleCodec(p -> new AutoMachineBlock(p, (pos, state) -> null));
    /** Set while the machine's core is working; AutoMachine.tick keeps it in step. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /** Makes this machine's block entity. */
    private final BiFunction<BlockPos, BlockState, BlockEntity> entity;

    public AutoMachineBlock(Properties properties, BiFunction<BlockPos, BlockState, BlockEntity> entity) {
        super(properties);
        this.entity = entity;
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return entity.apply(pos, state);
    }

    /** Only the server ticks; AutoMachine.tick itself acts on one tick in ten. */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        if (level.isClientSide) {
            return null;
        }
        return (lvl, pos, st, be) -> {
            if (be instanceof AutoMachine machine) {
                AutoMachine.tick((ServerLevel) lvl, machine);
            }
        };
    }

    @Override
    public @Nullable MachineView machineView(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof AutoMachine machine ? new AutoView(machine, level) : null;
    }

    /** Whoever sets the machine down owns it. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof AutoMachine machine) {
            AutoView.claim(machine, player);
        }
    }

    /** Nobody mines a locked machine, and only the owner mines an unlocked one. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof AutoMachine machine
                && (machine.locked(player) || !machine.core().ownedBy(player.getUUID()))) {
            return 0;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    /** A machine removed anyway drops its inputs, its output rack and its held overflow. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AutoMachine machine) {
            for (ItemStack stack : machine.drops()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** A held item goes to the machine's use hook; one it does not take falls through to the screen. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty() || !(level instanceof ServerLevel server)
                || !(level.getBlockEntity(pos) instanceof AutoMachine machine)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return machine.use(server, stack, player)
                ? ItemInteractionResult.CONSUME : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** The use hook first, then the owner and lock checks, then the screen. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof AutoMachine machine)) {
            return InteractionResult.FAIL;
        }
        if (machine.use((ServerLevel) level, ItemStack.EMPTY, player)) {
            return InteractionResult.CONSUME;
        }
        if (!machine.core().ownedBy(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.streettrade.auto.not_yours"), true);
        } else if (machine.locked(player)) {
            player.displayClientMessage(Component.translatable("message.streettrade.auto.locked"), true);
        } else {
            MachineMenu.open(serverPlayer, pos);
        }
        return InteractionResult.CONSUME;
    }
}
