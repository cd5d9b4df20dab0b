// Stand-in for Minecraft's BoneMealItem, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Bone meal: grows a bonemealable block and uses one item. */
public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (growCrop(context.getItemInHand(), level, context.getClickedPos()))
            return InteractionResult.sidedSuccess(level.isClientSide());
        return InteractionResult.PASS;
    }

    /** Applies bone meal to the block at pos when it accepts it; true when it did. */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BonemealableBlock b && b.isValidBonemealTarget(level, pos, state)) {
            if (level instanceof ServerLevel server) {
                if (b.isBonemealSuccess(level, level.random, pos, state)) b.performBonemeal(server, level.random, pos, state);
                stack.shrink(1);
            }
            return true;
        }
        return false;
    }
}
