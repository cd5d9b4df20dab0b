package com.obnerel.streettrade.drying;

import net.minecraft.util.StringRepresentable;

/**
 * Position of a block within the rack's two-by-two footprint. {@link #BOTTOM_0} is the master part.
 */
public enum RackPart implements StringRepresentable {
    BOTTOM_0(0, 0), BOTTOM_1(1, 0), TOP_0(0, 1), TOP_1(1, 1);

    /** Horizontal position, 0 or 1. */
    public final int bx;
    /** Vertical position, 0 for the bottom or 1 for the top. */
    public final int by;

    RackPart(int bx, int by) {
        this.bx = bx;
        this.by = by;
    }

    /**
     * Any nonzero value counts as 1 for either coordinate.
     */
    public static RackPart at(int bx, int by) {
        return by == 0 ? (bx == 0 ? BOTTOM_0 : BOTTOM_1) : (bx == 0 ? TOP_0 : TOP_1);
    }

    /** Whether this is the rack's master part. */
    public boolean isMaster() {
        return this == BOTTOM_0;
    }

    @Override
    public String getSerializedName() {
        // Names are "bottom_0", "bottom_1", "top_0" and "top_1", built from the two coordinates.
        return (by == 0 ? "bottom_" : "top_") + bx;
    }
}
