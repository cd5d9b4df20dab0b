/*
 * A structure part block whose FORMED flag marks it as claimed by a formed controller; a formed
 * part hides its model and opens its controller's menu when used. Ownership is found in two ways.
 * One is a static per-level map that controllers fill through link and that linked and
 * ownedByOther read. The other is a scan of the 9 by 9 by 9 cube around the part for a formed
 * StructureController whose holds accepts the position. Removing a formed part makes nearby formed
 * controllers re-check, and placement and random ticks drop FORMED from parts that nothing claims.
 */
package com.obnerel.streettrade.multiblock;

import com.obnerel.streettrade.machine.MachineMenu;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A block that belongs to a controller's structure.
 *
 * Its FORMED state says whether a formed machine claims it; while formed its model is not
 * rendered. Which controller owns a part is kept in a per-level link map, or found by scanning
 * for a formed controller within reach that holds this position.
 */
public class StructurePartBlock extends Block {

public static final BooleanProperty FORMED = BooleanProperty.create("formed");

public StructurePartBlock(BlockBehaviour.Properties properties) {
super(properties);
registerDefaultState(stateDefinition.any().setValue(FORMED, false));
}

@Override
protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
builder.add(FORMED);
}

@Override
protected RenderShape getRenderShape(BlockState state) {
return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
}

/** A removed formed part makes the formed controllers within reach re-check their structure. */
@Override
protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
super.onRemove(state, level, pos, newState, movedByPiston);
// Runs only on the server and only for parts that were formed, since an unformed part belongs to
// no machine.
if (level.isClientSide || !state.getValue(FORMED)) {
return;
}
// A change between this block's own states is not a removal.
if (newState.is(this)) {
return;
}
// Every formed controller in the cube re-checks, not just the owner, because holds is not asked
// here.
for (BlockPos near : BlockPos.betweenClosed(pos.offset(-reach, -reach, -reach), pos.offset(reach, reach, reach))) {
if (!level.isLoaded(near) || !(level.getBlockEntity(near) instanceof StructureController controller)) {
continue;
}
if (controller.formed()) {
controller.checkStructure();
}
}
}

/** A part placed already formed, with no formed controller holding it, falls back to unformed. */
@Override
protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
super.onPlace(state, level, pos, oldState, movedByPiston);
// A part coming from another state of this block, or one held by a nearby formed controller, keeps
// FORMED.
if (level.isClientSide || !state.getValue(FORMED) || oldState.is(this) || controller(level, pos) != null) {
return;
}
// UPDATE_CLIENTS sends the change to clients without notifying neighbours, so the part renders again
// without triggering neighbour updates.
level.setBlock(pos, state.setValue(FORMED, false), Block.UPDATE_CLIENTS);
}

/** Only formed parts tick, so they can drop a claim that no controller backs any more. */
@Override
protected boolean isRandomlyTicking(BlockState state) {
return state.getValue(FORMED);
}

/** Clears the formed state when neither a linked nor a nearby controller claims this part. */
@Override
protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
// The link is a single map lookup, so it is tried first; the cube scan runs only when it finds
// nothing.
if (linked(level, pos, state) != null) {
return;
}
if (controller(level, pos) != null) {
return;
}
level.setBlock(pos, state.setValue(FORMED, false), Block.UPDATE_CLIENTS);
}

/**
 * Part position to controller position, per level. Weak-keyed so unloaded levels can be
 * collected; unclaimed parts are removed rather than stored.
 */
private static final Map<Level, Long2LongOpenHashMap> LINKS = Collections.synchronizedMap(new WeakHashMap<>());

/** Points the part at its controller, or removes its link when the controller is null. */
public static void link(Level level, BlockPos part, @Nullable BlockPos controller) {
if (level.isClientSide) return;
Long2LongOpenHashMap links;
// Holding LINKS's own lock keeps looking up and creating the level's map as one atomic step.
synchronized (LINKS) {
links = LINKS.computeIfAbsent(level, k -> {
// Long.MIN_VALUE marks a part without a link.
Long2LongOpenHashMap f = new Long2LongOpenHashMap();
f.defaultReturnValue(Long.MIN_VALUE);
return f;
});
}
long before;
synchronized (links) {
// Both remove and put return the previous controller, or Long.MIN_VALUE when there was none,
// through the map's default return value.
before = controller == null ? links.remove(part.asLong()) : links.put(part.asLong(), controller.asLong());
}
// Capabilities only need invalidating when the link actually changed.
if (before == (controller == null ? Long.MIN_VALUE : controller.asLong())) return;
// Example: linking a part to the controller it already has makes put return that same position, so
// this call is skipped; unlinking a part with no link returns Long.MIN_VALUE and is skipped too.
level.invalidateCapabilities(part);
}

/** Whether the part is linked to a controller other than the given one. */
public static boolean ownedByOther(Level level, BlockPos part, BlockPos controller) {
// No map for this level yet means no links, so nothing can own the part.
Long2LongOpenHashMap links = LINKS.get(level);
if (links == null) return false;
long linked;
synchronized (links) {
linked = links.get(part.asLong());
}
// Long.MIN_VALUE is the map's default: no link at all.
return linked != Long.MIN_VALUE && linked != controller.asLong();
}

/**
 * The controller this formed part is linked to, if that controller is loaded and formed;
 * null otherwise, and always null on the client.
 */
@Nullable
public static StructureController linked(Level level, BlockPos part, BlockState state) {
if (level.isClientSide || !state.hasProperty(FORMED) || !state.getValue(FORMED)) return null;
var links = LINKS.get(level);
if (links == null) return null;
long controller;
synchronized (links) {
controller = links.get(part.asLong());
}
if (controller == Long.MIN_VALUE) return null;
BlockPos pos = BlockPos.of(controller);
// A link to a controller that is unloaded, gone or no longer formed yields null; holds is not
// consulted here.
return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof StructureController found
&& found.formed() ? found : null;
}

/** The first formed controller within reach whose structure holds this position, or null. */
@Nullable
public static StructureController controller(Level level, BlockPos pos) {
for (BlockPos near : BlockPos.betweenClosed(pos.offset(-reach, -reach, -reach), pos.offset(reach, reach, reach))) {
// Unloaded positions are skipped rather than looked into; the first match in betweenClosed order
// is returned, which need not be the nearest.
if (!level.isLoaded(near)) {
continue;
}
if (level.getBlockEntity(near) instanceof StructureController controller
&& controller.formed()
&& controller.holds(pos)) {
return controller;
}
}
return null;
}

/**
 * A reach of 4 in every direction makes a cube of 9 by 9 by 9, or 729 positions, per scan.
 */
private static final int reach = 4;

@Override
protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
BlockHitResult hit) {
if (!state.getValue(FORMED)) {
return InteractionResult.PASS;
}
// The menu opens only on the server and only when the cube scan finds a holding controller; the
// link map is not used here.
if (player instanceof ServerPlayer serverPlayer) {
var controller = controller(level, pos);
if (controller != null) {
MachineMenu.open(serverPlayer,
controller.getBlockPos(), pos);
}
}
// A formed part reports success on both sides even when no controller was found, so the use is
// consumed either way.
return InteractionResult.sidedSuccess(level.isClientSide);
}

/** A formed part is not shaded. */
@Override
protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
// A value of 1.0 is full brightness, so formed parts add no ambient-occlusion darkening.
return state.getValue(FORMED) ? 1.0f : super.getShadeBrightness(state, level, pos);
}
}
