// Stand-in for NeoForge's ModConfig, written from the mod's calls; see README.md (stubs/).
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/** One registered config: its type, spec, file name and owning mod. */
public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        /** Loaded once for the game, on both sides. */
        COMMON,
        /** Client only. */
        CLIENT,
        /** Loaded per world and synced to clients. */
        SERVER,
        /** Loaded once, on the server only. */
        STARTUP;

        /** The default file name, e.g. {@code streettrade-common.toml}. */
        public String defaultFileName(String modId) {
            return modId + "-" + name().toLowerCase(java.util.Locale.ROOT) + ".toml";
        }
    }
}
