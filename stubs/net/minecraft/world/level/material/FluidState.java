// Stand-in for Minecraft's FluidState, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** The fluid at a position: its type, whether it is a source, and its amount (0..8). */
public final class FluidState {

    private final Fluid type;
    private final boolean source;
    private final int amount;

    public FluidState(Fluid type, boolean source, int amount) {
        this.type = type;
        this.source = source;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public int getAmount() {
        return amount;
    }

    /** Height of the fluid surface within the block, 0..1. */
    public float getOwnHeight() {
        return amount / 9.0f;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean isSourceOfType(Fluid fluid) {
        return source && type == fluid;
    }

    /** The block that stands for this fluid state in the world. */
    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState f && f.type == type && f.source == source && f.amount == amount;
    }

    @Override
    public int hashCode() {
        return (System.identityHashCode(type) * 31 + (source ? 1 : 0)) * 31 + amount;
    }

    @Override
    public String toString() {
        return "FluidState{" + type + (source ? ", source" : ", amount=" + amount) + "}";
    }
}
