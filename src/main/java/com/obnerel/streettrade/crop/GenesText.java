/*
 * Builds chat text for genes from translation keys made out of each Stat key: stat names, a
 * one-line summary and item tooltip lines. tooltip adds a strain tier line only when the strain is
 * found with a tier above 1, then lists the gene total and each stat unless the genes are the
 * baseline.
 */
package com.obnerel.streettrade.crop;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Text for genes: stat names, the compact one-line form, and the item
 * tooltip.
 */
public final class GenesText {

    private GenesText() {}

    public static MutableComponent statName(Genes.Stat stat) {
        return Component.translatable("genes.streettrade." + stat.key());
    }

    /** All stats on one line: each stat's short name followed by its value. */
    public static MutableComponent compact(Genes genes) {
        MutableComponent out = Component.empty();
        for (Genes.Stat stat : Genes.Stat.values()) {
            // The separator goes only between stats, so there is no leading or trailing space.
            if (stat.ordinal() > 0) {
                out.append(" ");
            }
            // Each stat gives its short translated name followed directly by its value, for
            // example the short growth name and then 3.
            out.append(Component.translatable("genes.streettrade.short." + stat.key()))
                    .append(String.valueOf(genes.get(stat)));
        }
        return out;
    }

    /** One tooltip line: the stat name, its value and the maximum. */
    public static MutableComponent line(Genes.Stat stat, int value) {
        // The translation gets three arguments: the stat name, the value and Genes.MAX.
        return Component.translatable("tooltip.streettrade.gene", statName(stat), value, Genes.MAX);
    }

    /** The strain tier line, or null when there is no strain or its tier is
     *  1 or lower. */
    public static MutableComponent tier(HolderLookup.Provider registries, int strain) {
        // Tooltips can be built without registries; a strain index of 0 or less means the stack
        // has no strain.
        if (registries == null || strain <= 0) {
            return null;
        }
        Strain found = Strain.byIndex(registries, strain);
        // A strain that is not found, or one of tier 1 or below, shows no line.
        if (found == null || found.tier() <= 1) {
            return null;
        }
        return Component.translatable("tooltip.streettrade.strain_tier", found.tier());
    }

    /**
     * Append the plant's lines to an item's tooltip: the strain tier if any,
     * then — unless the genes are the baseline — their total and each stat.
     */
    public static void tooltip(ItemStack stack,
                               Item.TooltipContext context,
                               List<Component> tooltip, TooltipFlag flag) {
        HolderLookup.Provider registries = context.registries();
        MutableComponent strain = tier(registries, Strain.of(stack));
        if (strain != null) {
            tooltip.add(strain.withStyle(ChatFormatting.GRAY));
        }
        Genes genes = Genes.of(stack);
        // Baseline genes add nothing beyond the tier line.
        if (genes.isNone()) {
            return;
        }
        tooltip.add(Component.translatable("tooltip.streettrade.genes", genes.total())
                .withStyle(ChatFormatting.DARK_GREEN));
        for (Genes.Stat stat : Genes.Stat.values()) {
            int value = genes.get(stat);
            // Each stat is indented two spaces and shown green only when it is above 1.
            tooltip.add(Component.literal("  ").append(line(stat, value))
                    .withStyle(value > Genes.MIN ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
    }
}
