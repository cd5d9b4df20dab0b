// Stand-in for Minecraft's DifficultyInstance, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world;

/** The local difficulty at a place and time; here a plain holder of one number. */
public class DifficultyInstance {

    private final float effectiveDifficulty;

    public DifficultyInstance(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }

    public boolean isHard() {
        return effectiveDifficulty >= 2.0f;
    }

    public boolean isHarderThan(float value) {
        return effectiveDifficulty > value;
    }

    /** The difficulty scaled to 0..1 (0 below 2, 1 above 4). */
    public float getSpecialMultiplier() {
        if (effectiveDifficulty < 2.0f) return 0.0f;
        return effectiveDifficulty > 4.0f ? 1.0f : (effectiveDifficulty - 2.0f) / 2.0f;
    }
}
