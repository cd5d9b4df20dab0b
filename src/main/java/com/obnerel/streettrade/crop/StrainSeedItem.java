/*
 * Wraps the strain index helpers for weed seed items and carries the index into the placed block
 * when that block has a strain property. Its tooltip names the strain when one is set, then adds
 * the gene lines.
 */
package com.obnerel.streettrade.crop;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A weed seed carrying its strain index in a data component (0 when unset).
 */
public class StrainSeedItem extends ItemNameBlockItem {
    public StrainSeedItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /** Strain index on the stack, or 0. */
    public static int strainOf(ItemStack stack) {
        // Delegates to Strain.of, so the result is always within 0 to 127.
        return Strain.of(stack);
    }

    /** Sets the component; anything below 1 clears it instead of writing 0. */
    public static ItemStack with(ItemStack stack, int strain) {
        return Strain.with(stack, strain);
    }

    @Override
    protected @Nullable BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = super.getPlacementState(context);
        // Blocks without the STRAIN property place unchanged; for example, a seed with index 5
        // places as 5, while one with index 12 places as 0.
        if (state != null && state.hasProperty(WeedCropBlock.STRAIN)) {
            int strain = strainOf(context.getItemInHand());
            // Indices above 7 do not fit the blockstate property and place as 0.
            state = state.setValue(WeedCropBlock.STRAIN, strain <= WeedCropBlock.MAX_STRAIN ? strain : 0);
        }
        return state;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        int strain = strainOf(stack);
        // Index 0 means no strain, so unset seeds get no strain line; the gene lines are added in
        // every case.
        if (strain > 0) {
            tooltip.add(Component.translatable("tooltip.streettrade.strain", Strain.name(strain))
                    .withStyle(ChatFormatting.GRAY));
        }
        GenesText.tooltip(stack, context, tooltip, flag);
    }
}
