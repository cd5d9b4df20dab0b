// Stand-in for Minecraft's BlockPlaceContext, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item.context;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Placing a block: the target is the clicked block when it can be replaced (grass), else the
 * block next to the clicked face.
 */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this(player.level(), player, hand, stack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(level, player, hand, stack, hitResult);
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced(this);
    }

    /** A context placing at pos as if clicked on its face {@code direction}. */
    public static BlockPlaceContext at(BlockPlaceContext context, BlockPos pos, Direction direction) {
        return new BlockPlaceContext(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                new BlockHitResult(new Vec3(pos.getX() + 0.5 + direction.getStepX() * 0.5,
                        pos.getY() + 0.5 + direction.getStepY() * 0.5,
                        pos.getZ() + 0.5 + direction.getStepZ() * 0.5), direction, pos, false));
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    /** Whether the target block can be replaced by the placed one. */
    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }

    /** The direction the player looks along most (DOWN without a player). */
    public Direction getNearestLookingDirection() {
        return getNearestLookingDirections()[0];
    }

    public Direction getNearestLookingVerticalDirection() {
        Player p = getPlayer();
        return p != null && p.getXRot() < 0 ? Direction.UP : Direction.DOWN;
    }

    /** Directions ordered by how closely the player looks along them. */
    public Direction[] getNearestLookingDirections() {
        Player p = getPlayer();
        if (p == null) return new Direction[]{Direction.DOWN, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP};
        Vec3 look = p.getLookAngle();
        Direction[] all = Direction.values().clone();
        java.util.Arrays.sort(all, (a, b) -> Double.compare(
                b.getStepX() * look.x + b.getStepY() * look.y + b.getStepZ() * look.z,
                a.getStepX() * look.x + a.getStepY() * look.y + a.getStepZ() * look.z));
        return all;
    }
}
