/*
 * Lays out where a structure's blocks go for one controller position and facing, and checks a
 * level against that layout. Structure.plan fills it with one Slot per non-controller position,
 * holding the slot's predicate and, when that predicate refuses air, a ghost block. compare then
 * sorts every loaded slot that fails into two groups: missing slots, which are empty or
 * replaceable and have a ghost, and wrong slots, which hold something else.
 */
package com.obnerel.streettrade.multiblock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Every position a structure would occupy, for one controller position and facing. */
public record BuildPlan(BlockPos controller, Direction front, int bottom, int height, List<Slot> slots) {
public BuildPlan {
// Kept immutable so a mutable position passed in cannot shift the plan later; matches compares
// against it with equals.
controller = controller.immutable();
slots = List.copyOf(slots);
}

/** One position: what it accepts, and a ghost block to show while it is missing. */
public record Slot(BlockPos pos, @Nullable BlockState ghost, Predicate<BlockState> fits, char part) {
public Slot {
pos = pos.immutable();
}

/** What to show while its real block is still missing, or null when the slot accepts air. */
public @Nullable BlockState ghost() {
return ghost;
}
}

/** Something that provides a build plan. */
public interface Source {
BuildPlan buildPlan();

boolean standing();
}

/** True for the plan at this controller and facing. */
public boolean matches(BlockPos controller, Direction front) {
return this.controller.equals(controller) && this.front == front;
}

/** How far above the bottom layer a position sits, 0 to height - 1. */
public int layer(BlockPos pos) {
// Example: with bottom 63, a slot at y 65 is layer 2.
return pos.getY() - bottom;
}

/** What still keeps the structure from being complete. */
public record Comparison(List<Slot> missing, List<BlockPos> wrong) {
public boolean done() {
return missing.isEmpty() && wrong.isEmpty();
}
}

/** Every loaded position whose block does not fit its slot. */
public Comparison compare(Level level) {
List<Slot> missing = new ArrayList<>();
List<BlockPos> wrong = new ArrayList<>();
for (Slot slot : slots) {
if (!level.isLoaded(slot.pos())) {
// Unloaded slots go into neither list, so done() can be true while parts of the structure are
// still unloaded.
continue; // unloaded positions are skipped
}
BlockState state = level.getBlockState(slot.pos());
if (slot.fits().test(state)) {
continue;
}
// An empty or replaceable spot that has a ghost is missing; anything else standing there is wrong.
if (slot.ghost() != null && (state.isAir() || state.canBeReplaced())) {
missing.add(slot);
} else {
wrong.add(slot.pos());
}
}
return new Comparison(missing, wrong);
}
}
