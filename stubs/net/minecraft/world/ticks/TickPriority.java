// Stand-in for Minecraft's TickPriority, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.ticks;

/** Which of the ticks due in the same game tick runs first: lower values first. */
public enum TickPriority {
    EXTREMELY_HIGH(-3),
    VERY_HIGH(-2),
    HIGH(-1),
    NORMAL(0),
    LOW(1),
    VERY_LOW(2),
    EXTREMELY_LOW(3);

    private final int value;

    TickPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
