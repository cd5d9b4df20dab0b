package com.obnerel.streettrade.village;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Places a structure template on level, clear ground near a point of interest,
 * turned to face it, with its floor one block below the surface.
 */
public final class StructurePlacer {

    /** Slope a footprint may run before the spot is rejected. */
    private static final int MAX_SLOPE = 1;

    private StructurePlacer() {
    }

    /**
     * A template placed somewhere: where it sits, and the settings it was placed
     * with, so that template-local spots can be turned into world positions.
     */
    public record Placed(BlockPos origin, StructurePlaceSettings settings, StructureTemplate template) {

        /** The world position of a template-local one, under this rotation. */
        public BlockPos local(BlockPos inTemplate) {
            // The rotation is applied around the template's own origin first, then the result is
            // moved to the world origin.
            return StructureTemplate.calculateRelativePosition(settings, inTemplate).offset(origin);
        }

        /**
         * The middle of the template's front (south) row, one block above its
         * floor, in world coordinates.
         */
        public BlockPos frontSpot() {
            Vec3i size = template.getSize();
            // The front row is the last Z row. Integer halving favours the lower middle: a width
            // of 6 gives column 3.
            return local(new BlockPos(size.getX() / 2, 1, size.getZ() - 1));
        }
    }

    /**
     * Find level ground near a point of interest and place the template there.
     * Returns empty when the template is unknown or no spot in {@code attempts}
     * tries fits.
     */
    public static Optional<Placed> placeNear(ServerLevel level, ResourceLocation id,
            BlockPos anchor, int minRange, int maxRange, int attempts) {
        Optional<StructureTemplate> found = level.getServer().getStructureManager().get(id);
        if (found.isEmpty()) {
            return Optional.empty();
        }
        StructureTemplate template = found.get();
        RandomSource rand = level.getRandom();
        for (int attempt = 0; attempt < attempts; attempt++) {
            // A random direction and distance from the anchor; the template's
            // front is turned toward the anchor.
            double angle = rand.nextDouble() * Math.PI * 2.0;
            // maxRange must be at least minRange, or nextInt gets a bound of zero or less.
            int range = minRange + rand.nextInt(maxRange - minRange + 1);
            int cx = anchor.getX() + (int) Math.round(Math.cos(angle) * range);
            int cz = anchor.getZ() + (int) Math.round(Math.sin(angle) * range);
            // The direction points from the candidate spot back to the anchor. Only the larger of
            // the two offsets decides which way it faces.
            Rotation rotation = facing(Direction.getNearest(anchor.getX() - cx, 0, anchor.getZ() - cz));

            // The footprint once oriented: a quarter turn swaps width and depth.
            Vec3i size = template.getSize();
            boolean turned = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
            int width = turned ? size.getZ() : size.getX();
            int depth = turned ? size.getX() : size.getZ();

            // The footprint is centred on the spot: a width of 7 puts the corner 3 blocks west of
            // cx. The Y here is a placeholder until the ground height is known.
            BlockPos corner = new BlockPos(cx - width / 2, level.getMinBuildHeight(), cz - depth / 2);
            int ground = fits(level, corner, width, depth, size.getY());
            // Integer.MIN_VALUE is the "does not fit" answer from fits, never a real height.
            if (ground == Integer.MIN_VALUE) {
                continue;
            }

            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setRotation(rotation)
                    .setIgnoreEntities(true);

            // Shift the origin so the rotated bounds start at the checked corner,
            // one block below the surface.
            BlockPos origin = alignTo(template, settings, corner.atY(ground - 1));
            // Only UPDATE_CLIENTS is passed, so blocks are sent to clients without the
            // neighbour-update flag.
            template.placeInWorld(level, origin, origin, settings, rand, Block.UPDATE_CLIENTS);
            return Optional.of(new Placed(origin, settings, template));
        }
        return Optional.empty();
    }

    /**
     * The rotation that turns a template's front (south) to face a direction,
     * found by asking each rotation; {@link Rotation#NONE} if none matches.
     */
    public static Rotation facing(Direction want) {
        for (Rotation rotation : Rotation.values()) {
            // South counts as the template's front, so the rotation that carries South onto the
            // wanted direction is the answer.
            if (rotation.rotate(Direction.SOUTH) == want) {
                return rotation;
            }
        }
        return Rotation.NONE;
    }

    /**
     * The origin under which the template's horizontal bounds start at
     * {@code want}; the height is left as given.
     */
    public static BlockPos alignTo(StructureTemplate template, StructurePlaceSettings settings, BlockPos want) {
        BoundingBox box = template.getBoundingBox(settings, want);
        // The box is measured with the origin at want, and then shifted by how far its minimum
        // lies from want. If want has X 10 and box.minX is 5, the origin becomes 15, so the box
        // starts at 10.
        return want.offset(want.getX() - box.minX(), 0, want.getZ() - box.minZ());
    }

    /**
     * The ground height the footprint sits at when it fits: every column loaded,
     * level within {@link #MAX_SLOPE}, on a sturdy dry floor, with replaceable
     * dry space above for {@code height} blocks. Returns the first column's
     * surface height, or {@code Integer.MIN_VALUE} when it does not fit.
     */
    public static int fits(ServerLevel level, BlockPos corner, int width, int depth, int height) {
        int base = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < depth; dz++) {
                int x = corner.getX() + dx;
                int z = corner.getZ() + dz;
                // Only judge columns whose chunk is loaded.
                if (!level.hasChunkAt(new BlockPos(x, level.getSeaLevel(), z))) {
                    return Integer.MIN_VALUE;
                }
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (base == Integer.MIN_VALUE) {
                    // Every column is compared with the first one, not with its neighbour. Heights
                    // may therefore spread from base - 1 to base + 1, two blocks in all.
                    base = surface;
                } else if (Math.abs(surface - base) > MAX_SLOPE) {
                    return Integer.MIN_VALUE;
                }
                // The floor needs a sturdy top face and no fluid.
                BlockState below = level.getBlockState(cursor.set(x, surface - 1, z));
                if (!below.isFaceSturdy(level, cursor, Direction.UP) || !below.getFluidState().isEmpty()) {
                    return Integer.MIN_VALUE;
                }
                for (int dy = 0; dy < height; dy++) {
                    BlockState state = level.getBlockState(cursor.set(x, surface + dy, z));
                    // Replaceable blocks such as plants may be built over, but not if they hold
                    // fluid.
                    if (!state.isAir() && !(state.canBeReplaced() && state.getFluidState().isEmpty())) {
                        return Integer.MIN_VALUE;
                    }
                }
            }
        }
        return base;
    }

    /**
     * A spot a person can stand in near a point: loaded ground within
     * {@code maxTrend} blocks of the anchor's height, air above it, and no player
     * within {@code clear} blocks. Null after twelve failed tries.
     */
    @Nullable
    public static BlockPos standingSpot(ServerLevel level, BlockPos anchor, int radius, int maxTrend, int clear) {
        RandomSource rand = level.getRandom();
        for (int attempt = 0; attempt < 12; attempt++) {
            // Samples a square of side 2 × radius + 1 around the anchor. A radius of 0 tries only
            // the anchor's own column.
            int x = anchor.getX() + rand.nextInt(radius * 2 + 1) - radius;
            int z = anchor.getZ() + rand.nextInt(radius * 2 + 1) - radius;
            if (!level.hasChunkAt(new BlockPos(x, anchor.getY(), z))) {
                continue;
            }
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - anchor.getY()) > maxTrend) {
                continue;
            }
            BlockPos pos = new BlockPos(x, y, z);
            // y is the first open block above ground, so it is where the feet would go.
            if (standable(level, pos) && level.getNearestPlayer(x + 0.5D, y, z + 0.5D, clear, false) == null) {
                return pos;
            }
        }
        return null;
    }

    /** Air over a sturdy, dry floor: a spot a body could stand in, not just a column. */
    public static boolean standable(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                && level.getBlockState(pos).isAir()
                && level.getBlockState(pos.above()).isAir()
                && level.getFluidState(pos.below()).isEmpty();
    }
}
