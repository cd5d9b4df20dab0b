// Stand-in for NeoForge's EffectCures, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.common;

/** The cures NeoForge defines. */
public class EffectCures {
    /** Drinking milk. */
    public static final EffectCure MILK = EffectCure.get("milk");
    /** Drinking honey (cures poison). */
    public static final EffectCure HONEY = EffectCure.get("honey");
    /** A totem of undying saving its holder. */
    public static final EffectCure PROTECTED_BY_TOTEM = EffectCure.get("protected_by_totem");

    private EffectCures() {
    }
}
