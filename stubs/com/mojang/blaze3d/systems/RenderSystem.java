// Stand-in for Minecraft's RenderSystem, written from the mod's calls; see README.md (stubs/).
package com.mojang.blaze3d.systems;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Render-thread bookkeeping. There is no render thread here: recorded calls queue up until
 * {@link #replayQueue()} runs them.
 */
public class RenderSystem {
    private static final Queue<Runnable> RECORDED = new ArrayDeque<>();

    private RenderSystem() {}

    /** Queues a call for the render thread. */
    public static void recordRenderCall(Runnable call) {
        synchronized (RECORDED) {
            RECORDED.add(call);
        }
    }

    /** Runs every queued call, in order. */
    public static void replayQueue() {
        while (true) {
            Runnable call;
            synchronized (RECORDED) {
                call = RECORDED.poll();
            }
            if (call == null) return;
            call.run();
        }
    }

    /** Every thread counts as the render thread here. */
    public static void assertOnRenderThread() {
    }
}
