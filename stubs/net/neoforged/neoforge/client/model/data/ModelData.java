// Stand-in for NeoForge's ModelData, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.model.data;

/** Extra per-block data handed to models; the stand-in only has the empty instance. */
public final class ModelData {
    /** No data. */
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
