// Stand-in for NeoForge's ParallelDispatchEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** A setup event whose listeners may queue work for the main thread; a launcher runs the queue. */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> queue = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queue.add(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        CompletableFuture<T> done = new CompletableFuture<>();
        queue.add(() -> {
            try {
                done.complete(work.get());
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    /** Runs and clears the queued work, in the order it was queued. */
    public void runQueuedWork() {
        List<Runnable> work = new ArrayList<>(queue);
        queue.clear();
        for (Runnable r : work) r.run();
    }

    /** How many pieces of work wait in the queue. */
    public int queuedWork() {
        return queue.size();
    }
}
