// Stand-in for Minecraft's DamageSources, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.damagesource;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Makes damage sources from the level's damage type registry. A vanilla type missing from the
 * registry falls back to a keyed holder of its vanilla value.
 */
public class DamageSources {
    /** Keyed holders for vanilla types the registry lacks (so {@code is(key)} still works). */
    private static final java.util.Map<ResourceKey<DamageType>, Holder<DamageType>> FALLBACKS = new java.util.concurrent.ConcurrentHashMap<>();

    @Nullable
    private final Registry<DamageType> damageTypes;

    /**
     * A level without the registry is allowed here and holder falls back to the vanilla values;
     * Minecraft's DamageSources uses registryOrThrow and getHolderOrThrow, so a missing registry
     * or type throws there.
     */
    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries.registry(Registries.DAMAGE_TYPE).orElse(null);
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        if (damageTypes != null) {
            Optional<? extends Holder<DamageType>> h = damageTypes.getHolder(key);
            if (h.isPresent()) return h.get();
        }
        return FALLBACKS.computeIfAbsent(key, k -> {
            DamageType fallback = DamageTypes.vanilla().get(k);
            if (fallback == null) throw new IllegalStateException("Missing damage type " + k);
            return new Holder.Reference<>(k, fallback);
        });
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(holder(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    /**
     * Each of these builds a new source per call, while Minecraft's DamageSources hands back one
     * instance created in its constructor.
     */
    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource lava() {
        return source(DamageTypes.LAVA);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource starve() {
        return source(DamageTypes.STARVE);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource wither() {
        return source(DamageTypes.WITHER);
    }

    public DamageSource drown() {
        return source(DamageTypes.DROWN);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    /**
     * Always the explosion type here; Minecraft's DamageSources picks player_explosion when both
     * direct and causing entities are given.
     */
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(DamageTypes.EXPLOSION, direct, causing);
    }
}
