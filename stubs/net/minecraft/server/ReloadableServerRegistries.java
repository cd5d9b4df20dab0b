// Stand-in for Minecraft's ReloadableServerRegistries, written from the mod's calls; see README.md (stubs/).
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries that come with the data pack and reload with it (here: loot tables). */
public class ReloadableServerRegistries {

    /** The loaded loot tables by id; unknown ids give LootTable.EMPTY. */
    public static class Holder {

        private final Map<ResourceLocation, LootTable> lootTables = new LinkedHashMap<>();

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key.location(), LootTable.EMPTY);
        }

        /** Adds or replaces a loot table (the data loader calls this). */
        public void registerLootTable(ResourceLocation id, LootTable table) {
            lootTables.put(id, table);
        }

        public Set<ResourceLocation> getLootTableIds() {
            return lootTables.keySet();
        }
    }
}
