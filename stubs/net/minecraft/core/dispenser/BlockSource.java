// Stand-in for Minecraft's BlockSource, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The dispenser that is dispensing: level, position, block state and block entity. */
public record BlockSource(ServerLevel level, BlockPos pos, BlockState state, DispenserBlockEntity blockEntity) {

    public Vec3 center() {
        return Vec3.atCenterOf(pos);
    }
}
