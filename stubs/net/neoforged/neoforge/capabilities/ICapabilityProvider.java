// Stand-in for NeoForge's ICapabilityProvider, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.capabilities;

/** Answers a capability for an object (such as a block entity); null means none. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
