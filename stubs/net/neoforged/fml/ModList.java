// Stand-in for NeoForge's ModList, written from the mod's calls; see README.md (stubs/).
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The loaded mods by id; a launcher adds each mod it loads. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    /** Records a loaded mod. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** Records a loaded mod that has no container of its own. */
    public void add(String modId) {
        mods.computeIfAbsent(modId, ModContainer::new);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public Set<String> getModIds() {
        return Collections.unmodifiableSet(mods.keySet());
    }

    public int size() {
        return mods.size();
    }
}
