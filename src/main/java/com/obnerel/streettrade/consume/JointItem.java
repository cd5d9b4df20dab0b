/*
 * Makes the joint a timed smoke: a right-click starts the use when consumption is enabled, it puffs
 * smoke while in use, and on finish a server player takes the joint's ware, weed or hash by its
 * filling. One joint is used up only when that consumption call reports success. smoke is shared
 * with the glass pipe.
 */
package com.obnerel.streettrade.consume;

import com.obnerel.streettrade.quality.GradedItem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** A rolled joint of weed or hash, carrying the grade and strain of its filling. */
public class JointItem extends GradedItem {

    public JointItem(Properties properties) {
        super(properties);
    }

    /** Puffs {@code count} bits of smoke in front of the entity's face. */
    public static void smoke(Level level, LivingEntity entity, int count) {
        double x = entity.getX() + entity.getLookAngle().x * 0.4;
        double y = entity.getEyeY() - 0.1;
        double z = entity.getZ() + entity.getLookAngle().z * 0.4;
        if (level instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.SMOKE, x, y, z, count, 0.05, 0.05, 0.05, 0.01);
        } else {
            for (int i = 0; i < count; i++) level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0.02, 0);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // With consumption off, pass lets the click fall through and no use starts.
        if (!Consumption.enabled()) return InteractionResultHolder.pass(player.getItemInHand(hand));
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 32;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.TOOT_HORN;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // A little smoke every 8 ticks while in use, like the pipe.
        if (remaining % 8 == 0) smoke(level, entity, 1);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            Ware ware = Ware.of(stack);
            if (ware != null && Consumption.consume(player, ware, stack.copyWithCount(1))) {
                stack.consume(1, player);
                smoke(level, entity, 6);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.CAMPFIRE_CRACKLE, SoundSource.PLAYERS, 0.5f, 1.2f);
            }
        }
        return stack;
    }
}
