package com.obnerel.streettrade.quality;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.registry.ModComponents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Quality grades for produce.
 *
 * Grades are derived from tending via {@link #fromSteps} / {@link #fromTended}, stored on
 * stacks with {@link #with}, and raise prices by a configurable percentage.
 */
public final class Grade {
    public static final int STANDARD = 0;
    public static final int GOOD = 1;
    public static final int PREMIUM = 2;
    public static final int TOP = 3;

    /** Tended steps needed for each grade in {@link #fromTended}. */
    public static final int STEPS_GOOD = 3;
    public static final int STEPS_PREMIUM = 5;
    public static final int STEPS_TOP = 7;

    private static final String[] KEYS = {"standard", "good", "premium", "top"};
    private static final ChatFormatting[] COLOURS = {
            ChatFormatting.GRAY, ChatFormatting.GREEN, ChatFormatting.AQUA, ChatFormatting.GOLD};

    private Grade() {}

    /**
     * Any out-of-range value, including a corrupt stack component, falls to standard or top.
     */
    public static int clamp(int grade) {
        return Math.max(STANDARD, Math.min(TOP, grade));
    }

    /** Grade earned by a number of tended steps. */
    public static int fromTended(int tended) {
        if (tended >= STEPS_TOP) {
            return TOP;
        }
        if (tended >= STEPS_PREMIUM) {
            return PREMIUM;
        }
        if (tended >= STEPS_GOOD) {
            return GOOD;
        }
        return STANDARD;
    }

    /**
     * Grade from the share of growth steps that were tended: all of them is top, at least
     * 5/7 premium, at least 3/7 good. Nothing tended or no steps grades standard.
     *
     * @param tended steps that were tended
     * @param steps  steps in total
     */
    public static int fromSteps(int tended, int steps) {
        // A negative tended count or zero steps grades standard rather than dividing or comparing.
        if (steps <= 0 || tended <= 0) {
            return STANDARD;
        }
        if (tended >= steps) {
            return TOP;
        }
        // Cross-multiplied to stay in integers: 5 of 7 steps gives 35 >= 35, premium; 4 of 7 gives
        // 28 < 35.
        if (tended * 7 >= steps * 5) {
            return PREMIUM;
        }
        if (tended * 7 >= steps * 3) {
            // 3 of 7 gives 21 >= 21, good; 2 of 7 gives 14 < 21, standard.
            return GOOD;
        }
        return STANDARD;
    }

    /** The grade carried by a stack, or standard when it carries none. */
    public static int of(ItemStack stack) {
        Integer grade = stack.get(ModComponents.GRADE.get());
        return grade == null ? STANDARD : clamp(grade);
    }

    /**
     * Stamp a grade onto a stack, returning it. Standard removes the component outright.
     */
    public static ItemStack with(ItemStack stack, int grade) {
        int clamped = clamp(grade);
        if (clamped == STANDARD) {
            // Removing instead of storing zero keeps graded standard stacks equal to, and
            // stackable with, ungraded ones.
            stack.remove(ModComponents.GRADE.get());
        } else {
            stack.set(ModComponents.GRADE.get(), clamped);
        }
        return stack;
    }

    /** The percentage bonus a grade adds to a price. */
    public static int bonusPercent(int grade) {
        return switch (clamp(grade)) {
            case GOOD -> Config.QUALITY_BONUS_GOOD.getAsInt();
            case PREMIUM -> Config.QUALITY_BONUS_PREMIUM.getAsInt();
            case TOP -> Config.QUALITY_BONUS_TOP.getAsInt();
            default -> 0;
        };
    }

    /** Apply a grade's bonus to a price, in whole cents. Standard leaves the price untouched. */
    public static long price(long cents, int grade) {
        // Integer division truncates: 199 cents with a 10% bonus gives 199 × 110 / 100 = 218, not
        // 218.9.
        return cents * (100L + bonusPercent(grade)) / 100L;
    }

    /** The grade's name, coloured by grade. */
    public static MutableComponent name(int grade) {
        int clamped = clamp(grade);
        // The clamp keeps the index inside the four-entry KEYS and COLOURS arrays.
        return Component.translatable("quality.streettrade." + KEYS[clamped])
                .withStyle(COLOURS[clamped]);
    }
}
