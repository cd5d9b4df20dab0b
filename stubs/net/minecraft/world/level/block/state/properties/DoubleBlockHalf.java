// Stand-in for Minecraft's DoubleBlockHalf, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block.state.properties;

/** Which half of a two-block-tall block a state is. */
public enum DoubleBlockHalf implements net.minecraft.util.StringRepresentable {
    UPPER("upper"),
    LOWER("lower");

    private final String name;

    DoubleBlockHalf(String name) {
        this.name = name;
    }

    /** The other half. */
    public DoubleBlockHalf getOtherHalf() {
        return this == UPPER ? LOWER : UPPER;
    }

    public String getSerializedName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
