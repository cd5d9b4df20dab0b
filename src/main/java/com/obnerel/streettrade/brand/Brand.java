package com.obnerel.streettrade.brand;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModComponents;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The brand mechanic. A sale stamped with a mark pays more and builds the mark owner's reputation with the village that bought it; a cut-marked piece pays only the base price and costs reputation instead.
 *
 * Reputation itself lives in Reputation; this class reads it for prices and writes it when a sale is settled.
 */
public final class Brand {
    private Brand() {
    }

    // ---- component access ----

    /** The brand mark on a stack, or null for an ordinary, unmarked piece. */
    @Nullable
    public static BrandMark mark(ItemStack stack) {
        return stack.get(ModComponents.BRAND.get());
    }

    /** Whether the stack has had the cut mark applied. */
    public static boolean isCut(ItemStack stack) {
        return stack.has(ModComponents.CUT.get());
    }

    /** Stamps a mark onto a stack (null removes it). Returns the stack, so it chains at the creation site. */
    public static ItemStack withMark(ItemStack stack, @Nullable BrandMark mark) {
        if (mark == null) {
            stack.remove(ModComponents.BRAND.get());
        } else {
            stack.set(ModComponents.BRAND.get(), mark);
        }
        return stack;
    }

    /** Applies or clears the cut mark on a stack. Returns the stack, so it chains at the creation site. */
    public static ItemStack withCut(ItemStack stack, boolean cut) {
        if (cut) {
            stack.set(ModComponents.CUT.get(), Unit.INSTANCE);
        } else {
            stack.remove(ModComponents.CUT.get());
        }
        return stack;
    }

    // ---- price ----

    /**
     * The price in cents for a stack, given the mark and cut state the stack itself carries.
     */
    public static long price(ServerLevel level, long village, ItemStack stack, long cents) {
        return price(level, village, mark(stack), isCut(stack), cents);
    }

    /** Price in cents given an already-read mark and cut state (plus the mark owner's reputation). */
    public static long price(ServerLevel level, long village, @Nullable BrandMark mark, boolean cut, long cents) {
        // A cut piece pays base even when it carries a mark, and an unmarked piece never reads
        // reputation.
        if (cut || mark == null) {
            return cents;
        }
        // An owner with no history reads as 0, which pays exactly the base price.
        int rep = Reputation.get(level).of(mark.owner(), village);
        // Rep 0 pays base; rep at REP_MAX pays base + REP_MAX_BONUS%. Proportional in between.
        long percent = (long) rep * Config.REP_MAX_BONUS.get() / Math.max(1, Config.REP_MAX.get());
        // Integer division truncates: with REP_MAX 100 and REP_MAX_BONUS 50, rep 33 gives 16%, so
        // 1000 cents become 1160. The percentage is floored again here.
        return cents * (100 + percent) / 100;
    }

    /**
     * The price in cents for a cut stack: the base price, unchanged.
     */
    public static long cutPrice(ItemStack stack, long cents) {
        return cents;
    }

    // ---- settlement ----

    /** The signed reputation change a grade, mark and cut-state produce. Zero when there is nothing to settle. */
    public static int change(@Nullable BrandMark mark, boolean cut, int grade) {
        if (mark == null) {
            return 0;
        }
        // The cut check comes before the grade, so a cut piece always loses REP_CUT_PENALTY
        // whatever its grade.
        if (cut) {
            return -Config.REP_CUT_PENALTY.get();
        }
        // Grades are clamped first, so anything Grade.clamp maps outside 1 to 3 earns nothing.
        return switch (Grade.clamp(grade)) {
            case Grade.GOOD -> Config.REP_GAIN_GOOD.get();
            case Grade.PREMIUM -> Config.REP_GAIN_PREMIUM.get();
            case Grade.TOP -> Config.REP_GAIN_TOP.get();
            default -> 0;
        };
    }

    /**
     * Settles a sale against the mark owner's reputation with a village.
     *
     * @return the signed change actually applied, after the clamp to [0, REP_MAX]. Zero when there is nothing to settle.
     */
    public static int settle(ServerLevel level, long village, @Nullable BrandMark mark, boolean cut, int grade) {
        int delta = change(mark, cut, grade);
        // A zero delta skips the write entirely, so a grade-0 sale never marks the saved data
        // dirty.
        if (mark == null || delta == 0) {
            return 0;
        }
        Reputation rep = Reputation.get(level);
        int before = rep.of(mark.owner(), village);
        // Reputation.add clamps to [0, REP_MAX], so the applied change can be smaller than delta,
        // or zero at either bound.
        return rep.add(mark.owner(), village, delta) - before;
    }

    /**
     * A flat reputation loss with a village, clamped at 0.
     *
     * Unlike settle, there is no grade and no cut state, and it only ever takes. Zero when there is nothing to take.
     *
     * @return the signed change actually applied (negative, or zero).
     */
    public static int penalize(ServerLevel level, long village, @Nullable BrandMark mark, int points) {
        if (mark == null || points <= 0) {
            return 0;
        }
        Reputation rep = Reputation.get(level);
        int before = rep.of(mark.owner(), village);
        // At rep 2 with points 5 this returns -2, not -5, because the entry floors at 0.
        return rep.add(mark.owner(), village, -points) - before;
    }

    /** The reputation the owner holds with a village (0 for no history). */
    public static int reputation(ServerLevel level, UUID owner, long village) {
        return Reputation.get(level).of(owner, village);
    }

    // ---- presentation ----

    /** The RGB the mark's 4-bit colour stands for, through the vanilla dye palette. */
    public static int rgb(int colour) {
        // Out-of-range colours are clamped rather than rejected, so 20 renders as 15 and -3 as 0.
        return DyeColor.byId(Math.max(0, Math.min(15, colour))).getTextColor();
    }

    /** The mark's name rendered in its own colour. */
    public static MutableComponent label(BrandMark mark) {
        return Component.literal(mark.name()).withStyle(s -> s.withColor(TextColor.fromRgb(rgb(mark.colour()))));
    }

    /** The stamp lines a stack shows in its tooltip: the brand and, if it has one, the cut. */
    public static void tooltip(ItemStack stack, List<Component> tooltip) {
        BrandMark mark = mark(stack);
        if (mark != null) {
            tooltip.add(Component.translatable("tooltip.streettrade.brand", label(mark)).withStyle(ChatFormatting.GRAY));
        }
        if (isCut(stack)) {
            tooltip.add(Component.translatable("tooltip.streettrade.cut").withStyle(ChatFormatting.RED));
        }
    }
}
