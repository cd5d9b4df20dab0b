// Stand-in for the money mod's ModItems, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money.registry;

import com.obnerel.money.cash.CashItem;
import com.obnerel.money.cash.PurseItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The money mod's items: clean and dirty cash in every denomination, and the purse. */
public final class ModItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("money");

    /** Denominations in cents, largest first: $100 down to one cent. */
    public static final long[] DENOMINATIONS = {10_000, 5_000, 2_000, 1_000, 500, 100, 50, 25, 10, 5, 1};

    private static final Map<Long, DeferredItem<CashItem>> CLEAN = new HashMap<>();
    private static final Map<Long, DeferredItem<CashItem>> DIRTY = new HashMap<>();

    static {
        for (long cents : DENOMINATIONS) {
            CLEAN.put(cents, ITEMS.register("cash_" + cents,
                    () -> new CashItem(cents, false, new Item.Properties())));
            DIRTY.put(cents, ITEMS.register("dirty_cash_" + cents,
                    () -> new CashItem(cents, true, new Item.Properties())));
        }
    }

    public static final DeferredItem<PurseItem> PURSE = ITEMS.register("purse",
            () -> new PurseItem(new Item.Properties().stacksTo(1)));

    private ModItems() {
    }

    /** The cash item of a denomination (one of {@link #DENOMINATIONS}). */
    public static CashItem note(long cents, boolean dirty) {
        DeferredItem<CashItem> item = (dirty ? DIRTY : CLEAN).get(cents);
        if (item == null) throw new IllegalArgumentException("no note of " + cents + " cents");
        return item.get();
    }
}
