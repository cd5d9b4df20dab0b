// Stand-in for NeoForge's IModBusEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.fml.event;

/** Marker of events that are posted on a mod's own bus. */
public interface IModBusEvent {
}
