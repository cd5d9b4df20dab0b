// Stand-in for the money mod's PurseItem, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money.cash;

import com.obnerel.money.registry.ModComponents;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A purse: holds clean and dirty cents on its own stack (component
 * {@link ModComponents#PURSE_CONTENTS}), up to {@link #CAPACITY} in all.
 */
public class PurseItem extends Item {

    /** Most cents one purse holds, clean and dirty together ($100,000). */
    public static final long CAPACITY = 10_000_000L;

    public PurseItem(Properties properties) {
        super(properties);
    }

    /** The purse's contents; empty for a stack that is not a purse. */
    public static PurseContents contents(ItemStack purse) {
        if (!(purse.getItem() instanceof PurseItem)) return PurseContents.EMPTY;
        PurseContents c = purse.get(ModComponents.PURSE_CONTENTS);
        return c == null ? PurseContents.EMPTY : c;
    }

    private static void set(ItemStack purse, long clean, long dirty) {
        if (clean == 0 && dirty == 0) purse.remove(ModComponents.PURSE_CONTENTS);
        else purse.set(ModComponents.PURSE_CONTENTS, new PurseContents(clean, dirty));
    }

    /** Room left in cents (0 for a non-purse). */
    public static long headroom(ItemStack purse) {
        if (!(purse.getItem() instanceof PurseItem)) return 0L;
        return Math.max(0L, CAPACITY - contents(purse).total());
    }

    public static long balance(ItemStack purse) {
        return contents(purse).total();
    }

    public static long cleanBalance(ItemStack purse) {
        return contents(purse).clean();
    }

    public static long dirtyBalance(ItemStack purse) {
        return contents(purse).dirty();
    }

    /** Puts up to {@code cents} in, as clean or dirty money; returns what fit. */
    public static long deposit(ItemStack purse, long cents, boolean dirty) {
        long in = Math.min(Math.max(0L, cents), headroom(purse));
        if (in > 0) {
            PurseContents c = contents(purse);
            set(purse, c.clean() + (dirty ? 0 : in), c.dirty() + (dirty ? in : 0));
        }
        return in;
    }

    /** Takes up to {@code cents} of dirty money out; returns what came out. */
    public static long withdrawDirty(ItemStack purse, long cents) {
        PurseContents c = contents(purse);
        long out = Math.min(Math.max(0L, cents), c.dirty());
        if (out > 0) set(purse, c.clean(), c.dirty() - out);
        return out;
    }

    /** Takes up to {@code cents} of clean money out; returns what came out. */
    public static long withdrawClean(ItemStack purse, long cents) {
        PurseContents c = contents(purse);
        long out = Math.min(Math.max(0L, cents), c.clean());
        if (out > 0) set(purse, c.clean() - out, c.dirty());
        return out;
    }
}
