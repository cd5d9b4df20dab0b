// Stand-in for Minecraft's ResourceManagerReloadListener, written from the mod's calls; see README.md (stubs/).
package net.minecraft.server.packs.resources;

/** A listener told when resources reload. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
