// Stand-in for Minecraft's GameTestAssertException, written from the mod's calls; see README.md (stubs/).
package net.minecraft.gametest.framework;

/** A failed gametest assertion. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
