/*
 * Makes a swallowable graded item: a right-click starts an eating use, and on finish a server
 * player takes either a pill dose or a calmex. One unit is removed only when that consumption call
 * reports success. The tooltip shows either the configured calmex length or the graded item's
 * usual lines.
 */
package com.obnerel.streettrade.consume;

import com.obnerel.streettrade.ServerConfig;
import com.obnerel.streettrade.quality.GradedItem;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** A swallowed item: a pill dose, or calmex when flagged. */
public class SwallowItem extends GradedItem {

    /**
     * Fixed at construction; it selects both the finish action and the tooltip.
     */
    private final boolean calmex;

    public SwallowItem(Properties properties, boolean calmex) {
        super(properties);
        this.calmex = calmex;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // With consumption off, pass lets the click fall through and no use starts.
        if (!Consumption.enabled()) return InteractionResultHolder.pass(player.getItemInHand(hand));
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 24;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only a server-side player consumes; on the client, or for other entities, the stack
        // comes back unchanged.
        if (entity instanceof ServerPlayer player) {
            boolean used = calmex
                    ? Consumption.calmex(player, level.getGameTime())
                    : Consumption.consume(player, Ware.PILLS, stack.copyWithCount(1));
            if (used) stack.consume(1, player);
        }
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (calmex) {
            double days = ServerConfig.get(ServerConfig.CONSUMPTION_CALMEX_DAYS);
            // Whole values drop their decimals, so 3.0 shows as 3; other values get two decimals
            // with trailing zeros cut, so 1.5 becomes 1.50 and then 1.5.
            String shown = days == Math.rint(days)
                    ? Long.toString(Math.round(days))
                    : String.format(Locale.ROOT, "%.2f", days).replaceAll("0+$", "");
            tooltip.add(Component.translatable("tooltip.streettrade.calmex", shown)
                    .withStyle(ChatFormatting.GRAY));
        } else {
            super.appendHoverText(stack, context, tooltip, flag);
        }
    }
}
