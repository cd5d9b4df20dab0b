/*
 * Defines the brand stamp item: its colour lives in a BrandMark component, and its name is read
 * from the stack's custom name. Using it on the server steps the colour through 16 values and
 * reports the new dye colour in the action bar. The client only returns success.
 */
package com.obnerel.streettrade.brand;

import com.obnerel.streettrade.registry.ModComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The brand stamp. Its own state is the colour it carries, cycled by using it; its name is
 * the stamp's custom name, capped.
 */
public class BrandStampItem extends Item {
    public BrandStampItem(Properties properties) {
        super(properties);
    }

    /** The colour this stamp carries, 0 if none was set. */
    public static int colour(ItemStack stamp) {
        BrandMark mark = stamp.get(ModComponents.BRAND.get());
        // A stack without the component reads as colour 0.
        return mark == null ? 0 : mark.colour();
    }

    /** The stamp's custom name, trimmed and capped at 24 characters. */
    public static String name(ItemStack stamp) {
        Component custom = stamp.get(DataComponents.CUSTOM_NAME);
        // A stack with no custom name yields the empty string. The name is trimmed before the
        // 24-character cut, so a 30-character name keeps its first 24.
        String name = custom == null ? "" : custom.getString().trim();
        return name.length() > BrandMark.MAX_NAME ? name.substring(0, BrandMark.MAX_NAME) : name;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stamp = player.getItemInHand(hand);
        if (!level.isClientSide) {
            // Sneak steps the colour backwards.
            int next = Math.floorMod(colour(stamp) + (player.isShiftKeyDown() ? -1 : 1), 16);
            // The mark is reset to the new colour, with no name and no owner.
            stamp.set(ModComponents.BRAND.get(), new BrandMark("", next, BrandMark.NOBODY));
            // The message names the dye colour with the same id and tints it with Brand.rgb for
            // that colour. The true flag sends it to the action bar rather than chat.
            player.displayClientMessage(Component.translatable("message.streettrade.brand.colour",
                    Component.translatable("color.minecraft." + DyeColor.byId(next).getName())
                            .withStyle(s -> s.withColor(TextColor.fromRgb(Brand.rgb(next))))), true);
        }
        // sidedSuccess reports SUCCESS on the client and CONSUME on the server, handing back the
        // same stamp stack.
        return InteractionResultHolder.sidedSuccess(stamp, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip is one fixed gray line and does not show the stamp's colour or name.
        tooltip.add(Component.translatable("tooltip.streettrade.brand_stamp").withStyle(ChatFormatting.GRAY));
    }
}
