// Stand-in for NeoForge's IKeyConflictContext, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.settings;

/** When a key mapping is live, and which other contexts it clashes with. */
public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
