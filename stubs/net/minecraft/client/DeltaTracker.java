// Stand-in for Minecraft's DeltaTracker, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client;

/** How far the current frame is between game ticks. */
public interface DeltaTracker {
    /** A tracker fixed at the start of a tick. */
    DeltaTracker ZERO = new DefaultValue(0.0F);
    /** A tracker fixed at the end of a tick. */
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaTicks();

    /** The partial tick; {@code runsNormally} false asks for the value frozen while paused. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A tracker that always reports one value. */
    record DefaultValue(float value) implements DeltaTracker {
        @Override
        public float getGameTimeDeltaTicks() {
            return value;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return value;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return value;
        }
    }
}
