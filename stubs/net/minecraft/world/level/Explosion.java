// Stand-in for Minecraft's Explosion, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * An explosion at a point with a radius. Blocks in the sphere are broken when the blast left at
 * their distance beats their explosion resistance; entities are not hurt here.
 */
public class Explosion {

    /** What the explosion does to blocks. */
    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }

    private final Level level;
    @Nullable
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    public float radius() {
        return radius;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != BlockInteraction.KEEP;
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    @Nullable
    public Entity getIndirectSourceEntity() {
        return source;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public void clearToBlow() {
        toBlow.clear();
    }

    /**
     * Picks the blocks to break: non-air blocks in the sphere where radius * (0.7..1.3) less
     * 0.75 per block of distance less (resistance + 0.3) * 0.3 is still above zero.
     */
    public void explode() {
        toBlow.clear();
        if (!interactsWithBlocks()) return;
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = centre.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(p);
                    if (state.isAir()) continue;
                    double d = Math.sqrt(Vec3.atCenterOf(p).distanceToSqr(x, y, z));
                    if (d > radius) continue;
                    float resistance = state.getBlock().getExplosionResistance();
                    double left = radius * (0.7f + level.getRandom().nextFloat() * 0.6f) - d * 0.75 - (resistance + 0.3f) * 0.3f;
                    if (left > 0) toBlow.add(p);
                }
            }
        }
    }

    /**
     * Breaks the chosen blocks: rolls their drops (with the radius, so drops decay, when the
     * interaction says so), then calls onBlockExploded. Entities are not hurt here.
     */
    public void finalizeExplosion(boolean spawnParticles) {
        if (!interactsWithBlocks() || !(level instanceof ServerLevel server)) return;
        for (BlockPos p : toBlow) {
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            if (blockInteraction != BlockInteraction.TRIGGER_BLOCK) {
                LootParams.Builder params = new LootParams.Builder(server)
                        .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(p))
                        .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                        .withOptionalParameter(LootContextParams.BLOCK_ENTITY, level.getBlockEntity(p))
                        .withOptionalParameter(LootContextParams.THIS_ENTITY, source);
                if (blockInteraction == BlockInteraction.DESTROY_WITH_DECAY) {
                    params.withParameter(LootContextParams.EXPLOSION_RADIUS, radius);
                }
                for (ItemStack drop : state.getDrops(params)) {
                    Block.popResource(level, p, drop);
                }
                state.spawnAfterBreak(server, p, ItemStack.EMPTY, false);
            }
            state.getBlock().onBlockExploded(state, level, p, this);
        }
    }
}
