// Stand-in for Minecraft's DamageTypes, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla damage types, with the values a registry of them should hold. */
public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> WITHER = key("wither");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** The vanilla damage types by key (message id and exhaustion), for filling the registry. */
    static Map<ResourceKey<DamageType>, DamageType> vanilla() {
        // Every entry uses the two-argument constructor, so all share the same scaling, hurt
        // effects and default death message. In Minecraft's bootstrap, explosion always scales,
        // fall uses fall variants, the fire and lava types burn and drown has drowning effects.
        Map<ResourceKey<DamageType>, DamageType> m = new LinkedHashMap<>();
        m.put(IN_FIRE, new DamageType("inFire", 0.1F));
        m.put(ON_FIRE, new DamageType("onFire", 0.0F));
        m.put(LAVA, new DamageType("lava", 0.1F));
        m.put(FALL, new DamageType("fall", 0.0F));
        m.put(STARVE, new DamageType("starve", 0.0F));
        m.put(GENERIC, new DamageType("generic", 0.0F));
        m.put(GENERIC_KILL, new DamageType("genericKill", 0.0F));
        m.put(MAGIC, new DamageType("magic", 0.0F));
        m.put(MOB_ATTACK, new DamageType("mob", 0.1F));
        m.put(PLAYER_ATTACK, new DamageType("player", 0.1F));
        m.put(EXPLOSION, new DamageType("explosion", 0.1F));
        m.put(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F));
        m.put(DROWN, new DamageType("drown", 0.0F));
        m.put(WITHER, new DamageType("wither", 0.0F));
        return m;
    }
}
