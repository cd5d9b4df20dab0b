/*
 * Turns a character-grid shape into world positions around a controller, checks a level against it
 * and builds a BuildPlan from it. The constructor finds the controller cell once. position maps
 * any [layer][row][column] cell to a world position measured from that cell and the facing.
 * forEachPart, firstProblem and plan all walk the grid in the same layer, row, column order
 * through position. Part characters are looked up in the parts map, and a character with no
 * predicate can never be satisfied.
 */
package com.obnerel.streettrade.multiblock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A multiblock shape written out as characters.
 *
 * The shape is a stack of layers, each layer an array of strings with one character per block.
 * The character 'C' marks the controller; every other character names a part, checked by its
 * predicate in {@code parts}.
 *
 * Coordinates inside the layers follow the arrays: {@code [layer][row][column]}. Layers go up,
 * rows go towards the back of the controller and columns towards its counter-clockwise side.
 */
public final class Structure {

/** The controller's symbol in the layers. */
public static final char CONTROLLER = 'C';

private final String[][] layers;
private final Map<Character, Predicate<BlockState>> parts;
private final int controllerLayer;
private final int controllerRow;
private final int controllerColumn;

public Structure(String[][] layers, Map<Character, Predicate<BlockState>> parts) {
this.layers = layers;
this.parts = parts;
// If the grid holds several 'C' cells, the first in its row wins, and a later row overwrites an
// earlier row's find.
int layer = -1, row = -1, column = -1;
for (int y = 0; y < layers.length; y++) {
for (int r = 0; r < layers[y].length; r++) {
int c = layers[y][r].indexOf(CONTROLLER);
if (c >= 0) {
layer = y;
row = r;
column = c;
}
}
}
// A grid without any 'C' is refused, since every position is measured from the controller cell.
if (layer < 0) {
throw new IllegalArgumentException("A structure needs its controller");
}
this.controllerLayer = layer;
this.controllerRow = row;
this.controllerColumn = column;
}

public String[][] layers() {
return layers;
}

public int width() {
// Taken from the first row of the first layer; the walks below use each row's own length instead.
return layers[0][0].length();
}

public int depth() {
return layers[0].length;
}

public int height() {
return layers.length;
}

public int controllerLayer() {
return controllerLayer;
}

public int controllerRow() {
return controllerRow;
}

public int controllerColumn() {
return controllerColumn;
}

public char at(int layer, int row, int column) {
return layers[layer][row].charAt(column);
}

/** Walks every non-controller position, layer by layer. */
public void forEachPart(BlockPos controller, Direction front, Consumer<BlockPos> action) {
for (int y = 0; y < layers.length; y++) {
for (int r = 0; r < layers[y].length; r++) {
String line = layers[y][r];
for (int c = 0; c < line.length(); c++) {
if (line.charAt(c) == CONTROLLER) {
continue;
}
action.accept(position(controller, front, y, r, c));
}
}
}
}

/** World position of a layer coordinate, given where the controller stands and faces. */
public BlockPos position(BlockPos controller, Direction front, int layer, int row, int column) {
Direction back = front.getOpposite();
Direction right = front.getCounterClockWise();
// Example: the controller is at (0, 64, 0) facing north, in layer 1, row 0, column 1. The cell at
// layer 0, row 2, column 3 moves 2 west (counter-clockwise of north), 2 south (the back) and 1
// down, giving (-2, 63, 2).
return controller.relative(right, column - controllerColumn)
.relative(back, row - controllerRow)
.above(layer - controllerLayer);
}

/** A position that keeps the shape from forming, and whether it is only unloaded. */
public record Problem(BlockPos pos, char part, boolean unloaded) {}

/**
 * The first position that keeps this shape from forming, or null when every part is in place.
 * An unloaded position or a part without a predicate counts as a problem.
 */
public @Nullable Problem firstProblem(Level level, BlockPos controller, Direction front) {
for (int y = 0; y < layers.length; y++) {
for (int r = 0; r < layers[y].length; r++) {
String line = layers[y][r];
for (int c = 0; c < line.length(); c++) {
char part = line.charAt(c);
if (part == CONTROLLER) {
continue;
}
BlockPos pos = position(controller, front, y, r, c);
// Unloaded is reported before any predicate runs, and the flag lets a caller tell waiting for
// chunks apart from a wrong block.
if (!level.isLoaded(pos)) {
return new Problem(pos, part, true);
}
Predicate<BlockState> wanted = parts.get(part);
// A character missing from parts fails here, whatever block stands at the position.
if (wanted == null || !wanted.test(level.getBlockState(pos))) {
return new Problem(pos, part, false);
}
}
}
}
return null;
}

/**
 * The whole shape laid out for one controller position and facing.
 *
 * A slot gets a ghost block exactly when its predicate refuses air; the ghost is the default
 * state of the block {@code blockFor} gives for the part's character.
 */
public BuildPlan plan(BlockPos controller, Direction front, Function<Character, Block> blockFor) {
List<BuildPlan.Slot> slots = new ArrayList<>();
BlockState air = Blocks.AIR.defaultBlockState();
for (int y = 0; y < layers.length; y++) {
for (int r = 0; r < layers[y].length; r++) {
String line = layers[y][r];
for (int c = 0; c < line.length(); c++) {
char part = line.charAt(c);
if (part == CONTROLLER) {
continue;
}
Predicate<BlockState> wanted = parts.get(part);
// An unknown character gets a predicate that refuses everything, so it always gets a ghost and can
// never fit.
Predicate<BlockState> fits = wanted != null ? wanted : s -> false;
// blockFor is called only for parts that refuse air, so it need not handle parts meant to stay
// empty.
BlockState ghost = fits.test(air) ? null : blockFor.apply(part).defaultBlockState();
slots.add(new BuildPlan.Slot(position(controller, front, y, r, c), ghost, fits, part));
}
}
}
// bottom is the world Y of layer 0; for example, a controller at y 64 in layer 1 gives 63.
return new BuildPlan(controller, front, controller.getY() - controllerLayer, layers.length, slots);
}
}
