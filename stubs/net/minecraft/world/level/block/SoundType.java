// Stand-in for Minecraft's SoundType, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block;

/** The sound set of a block. Only the volume, pitch and a name are kept here; nothing plays. */
public class SoundType {

    /**
     * Unlike Minecraft's SoundType, these carry no sound events for breaking, stepping, placing,
     * hitting or falling, only a name. The volumes and pitches match, including METAL's 1.5 pitch.
     */
    public static final SoundType EMPTY = new SoundType("empty", 1.0f, 1.0f);
    public static final SoundType WOOD = new SoundType("wood", 1.0f, 1.0f);
    public static final SoundType GRAVEL = new SoundType("gravel", 1.0f, 1.0f);
    public static final SoundType GRASS = new SoundType("grass", 1.0f, 1.0f);
    public static final SoundType STONE = new SoundType("stone", 1.0f, 1.0f);
    public static final SoundType METAL = new SoundType("metal", 1.0f, 1.5f);
    public static final SoundType GLASS = new SoundType("glass", 1.0f, 1.0f);
    public static final SoundType WOOL = new SoundType("wool", 1.0f, 1.0f);
    public static final SoundType SAND = new SoundType("sand", 1.0f, 1.0f);
    public static final SoundType CROP = new SoundType("crop", 1.0f, 1.0f);
    public static final SoundType SWEET_BERRY_BUSH = new SoundType("sweet_berry_bush", 1.0f, 1.0f);
    public static final SoundType BAMBOO_WOOD = new SoundType("bamboo_wood", 1.0f, 1.0f);

    private final String name;
    public final float volume;
    public final float pitch;

    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    @Override
    public String toString() {
        return "SoundType{" + name + "}";
    }
}
