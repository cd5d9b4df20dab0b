/*
 * Gives graded goods their item behavior: every stack's tooltip shows its grade, an optional
 * strain, its genes and its brand, and shroom stacks can be eaten. Edibility is checked again in
 * use, duration, animation and finish, so turning consumption off makes the item fall back to
 * plain item behavior at once.
 */
package com.obnerel.streettrade.quality;

import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.consume.Consumption;
import com.obnerel.streettrade.consume.Doses;
import com.obnerel.streettrade.consume.Ware;
import com.obnerel.streettrade.crop.GenesText;
import com.obnerel.streettrade.crop.Strain;

import java.util.List;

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

/**
 * Item carrying a quality grade on its stack. Shrooms can be eaten while consumption is enabled.
 */
public class GradedItem extends Item {

    public GradedItem(Properties properties) {
        super(properties);
    }

    /** Only shrooms are edible, and only while consumption is enabled. */
    private static boolean edible(ItemStack stack) {
        // The ware and the global switch are read on every call and never cached, so a stack that
        // was edible when use began may not be edible when it finishes.
        return Ware.of(stack) == Ware.SHROOMS && Consumption.enabled();
    }

    /** Using an edible stack starts the eating animation. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (edible(player.getItemInHand(hand)))
            return ItemUtils.startUsingInstantly(level, player, hand);
        return super.use(level, player, hand);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Edible stacks take 32 ticks to eat, and other stacks keep the default duration.
        return edible(stack) ? 32 : super.getUseDuration(stack, entity);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return edible(stack) ? UseAnim.EAT : super.getUseAnimation(stack);
    }

    /** Finishing eating applies one dose and takes it from the stack if it was consumed. */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only a server player eats; on the client, or for any other entity, the plain item
        // behavior runs.
        if (edible(stack) && entity instanceof ServerPlayer player) {
            ItemStack dose = stack.copyWithCount(1); // read before anything can drain the stack
            // The stack is reduced only when Consumption.consume accepts the dose, and the same
            // stack is returned either way.
            if (Consumption.consume(player, Ware.SHROOMS, dose))
                Doses.take(player, stack);
            return stack;
        }
        return super.finishUsingItem(stack, level, entity);
    }

    /** Quality, the strain if any, genes and brand. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.streettrade.quality", Grade.name(Grade.of(stack)))
                .withStyle(ChatFormatting.GRAY));
        // A strain of 0 or less counts as none and adds no line.
        int strain = Strain.of(stack);
        if (strain > 0)
            tooltip.add(Component.translatable("tooltip.streettrade.strain", Strain.name(strain))
                    .withStyle(ChatFormatting.GRAY));
        GenesText.tooltip(stack, context, tooltip, flag);
        Brand.tooltip(stack, tooltip);
    }
}
