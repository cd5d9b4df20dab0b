// Stand-in for Minecraft's Biome, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.biome;

/** A biome's climate: a base temperature and whether it rains. */
public class Biome {

    private final float baseTemperature;
    private final boolean hasPrecipitation;

    public Biome(float baseTemperature, boolean hasPrecipitation) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }
}
