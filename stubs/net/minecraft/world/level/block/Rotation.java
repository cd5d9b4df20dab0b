// Stand-in for Minecraft's Rotation, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A quarter-turn rotation about the vertical axis. */
public enum Rotation implements net.minecraft.util.StringRepresentable {
    NONE("none"),
    CLOCKWISE_90("clockwise_90"),
    CLOCKWISE_180("180"),
    COUNTERCLOCKWISE_90("counterclockwise_90");

    private final String id;

    Rotation(String id) {
        this.id = id;
    }

    /** This rotation followed by another. */
    public Rotation getRotated(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    /** Turns a horizontal direction by this rotation; vertical directions stay. */
    public Direction rotate(Direction direction) {
        if (direction == Direction.UP || direction == Direction.DOWN) return direction;
        Direction d = direction;
        for (int i = 0; i < ordinal(); i++) d = d.getClockWise();
        return d;
    }

    public String getSerializedName() {
        return id;
    }
}
