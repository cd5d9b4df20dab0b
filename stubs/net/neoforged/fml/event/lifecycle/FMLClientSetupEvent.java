// Stand-in for NeoForge's FMLClientSetupEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.fml.event.lifecycle;

/** Client setup; queued work runs when a launcher calls {@link #runQueuedWork()}. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
