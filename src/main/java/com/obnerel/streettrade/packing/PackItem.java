/*
 * An item for a pack of one product in one pack size, which keeps the product as a key and the
 * size. Its tooltip shows the pack's grams first, then either the grading lines from the parent
 * item or, for the "crystal" key, the brand lines.
 */
package com.obnerel.streettrade.packing;

import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.quality.GradedItem;
import com.obnerel.streettrade.trade.Product;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * A pack of a product in one {@link PackSize}.
 */
public class PackItem extends GradedItem {

	private final String productKey;
	private final PackSize size;

	public PackItem(Properties properties, String productKey, PackSize size) {
		super(properties);
		this.productKey = productKey;
		this.size = size;
	}

	public PackSize size() {
		return size;
	}

	public @Nullable Product product() {
		// The product is looked up from the key on each call, so this returns null when no product
		// has that key.
		return Product.byKey(productKey);
	}

	@Override
	public void appendHoverText(
		ItemStack stack,
		TooltipContext context,
		List<Component> tooltip,
		TooltipFlag flag
	) {
		// This line is added before the grade or brand lines, so the weight shows above them.
		tooltip.add(Component.translatable("tooltip.streettrade.pack", size.grams())
			.withStyle(ChatFormatting.GRAY));

		// Crystal packs show the brand tooltip instead of the graded one
		if (!productKey.equals("crystal")) {
			super.appendHoverText(stack, context, tooltip, flag);
		} else {
			com.obnerel.streettrade.brand.Brand.tooltip(stack, tooltip);
		}
	}
}
