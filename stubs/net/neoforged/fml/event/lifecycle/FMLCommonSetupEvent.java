// Stand-in for NeoForge's FMLCommonSetupEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.fml.event.lifecycle;

/** Common setup, after registration; queued work runs when a launcher calls {@link #runQueuedWork()}. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
