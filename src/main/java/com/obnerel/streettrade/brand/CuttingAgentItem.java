/*
 * Defines the cutting agent item. The cutting itself happens where the agent is used: the scale
 * stretches its pile with it by hand, and the auto scale takes it as an input.
 */
package com.obnerel.streettrade.brand;

import net.minecraft.world.item.Item;

/** The cutting agent; used up one at a time on the scale. */
public class CuttingAgentItem extends Item {
    public CuttingAgentItem(Properties properties) {
        super(properties);
    }
}
