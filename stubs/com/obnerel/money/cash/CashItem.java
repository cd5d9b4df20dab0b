// Stand-in for the money mod's cash note item, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money.cash;

import net.minecraft.world.item.Item;

/** A note or coin of a fixed value in cents, clean or dirty. */
public class CashItem extends Item {

    private final long value;
    private final boolean dirty;

    public CashItem(long value, boolean dirty, Properties properties) {
        super(properties);
        this.value = value;
        this.dirty = dirty;
    }

    /** Value of one piece, in cents. */
    public long value() {
        return value;
    }

    /** Whether this is dirty money. */
    public boolean dirty() {
        return dirty;
    }
}
