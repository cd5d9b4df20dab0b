/*
 * Turns a pipe or snort tube into a timed use that consumes a dose from elsewhere in the player's
 * inventory, never the tool itself. use starts only when consumption is enabled and Doses.find
 * locates one of the tool's wares. finishUsingItem looks the ware up again, takes one dose through
 * Doses.take, hands it to Consumption.consume and plays the tool's sound. The pipe also puffs
 * smoke and loses one durability per use.
 */
package com.obnerel.streettrade.consume;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * Consumption gear: a glass pipe smokes crystal and crack, a snort tube snorts cocaine. Using it
 * draws one dose from the player's inventory.
 */
public class ToolItem extends Item {

    /**
     * True for the glass pipe; it picks the wares, use length, smoke, sound and wear.
     */
    private final boolean pipe;

    public ToolItem(Properties properties, boolean pipe) {
        super(properties);
        this.pipe = pipe;
    }

    public Ware[] wares() {
        return pipe ? new Ware[]{Ware.CRYSTAL, Ware.CRACK} : new Ware[]{Ware.COCAINE};
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!Consumption.enabled()) return InteractionResultHolder.fail(stack);
        if (Doses.find(player, wares()) == null) {
            // The message is sent only from the server side and shown on the action bar; both
            // sides still return fail, so neither starts the use.
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable(pipe
                        ? "message.streettrade.consume.no_ware.pipe"
                        : "message.streettrade.consume.no_ware.tube"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return pipe ? 32 : 20;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.TOOT_HORN;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // The pipe puffs a little smoke every 8 ticks while in use.
        if (pipe && remaining % 8 == 0) JointItem.smoke(level, entity, 1);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // The lookup is repeated because the inventory may have changed during the use; if no
            // ware is found now, or consumption was turned off, nothing is taken and the tool is
            // returned untouched.
            ItemStack source = Doses.find(player, wares());
            Ware ware = source == null ? null : Ware.of(source);
            if (ware != null && Consumption.enabled()) {
                // Unlike SwallowItem, the result of consume is not checked here: take has already
                // removed the dose.
                ItemStack dose = Doses.take(player, source);
                Consumption.consume(player, ware, dose);
                if (pipe) {
                    JointItem.smoke(level, entity, 6);
                    level.playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.3f, 1.6f);
                    // Wears the pipe in whichever hand is using it; the tube never takes damage.
                    stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
                } else {
                    level.playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.FOX_SNIFF, SoundSource.PLAYERS, 1f, 0.8f);
                }
            }
        }
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(pipe ? "tooltip.streettrade.glass_pipe" : "tooltip.streettrade.snort_tube")
                .withStyle(ChatFormatting.GRAY));
    }
}
