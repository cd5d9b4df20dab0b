// Stand-in for Minecraft's MobEffectInstance, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.effect;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * An effect on an entity: kind, duration in ticks (-1 = infinite), amplifier, flags, and the set
 * of cures that end it (filled from the effect on first use).
 */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    @Nullable
    private Set<net.neoforged.neoforge.common.EffectCure> cures;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(amplifier, 255));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    /** A copy of another instance (cures included). */
    public MobEffectInstance(MobEffectInstance other) {
        this.effect = other.effect;
        setDetailsFrom(other);
    }

    private void setDetailsFrom(MobEffectInstance other) {
        this.duration = other.duration;
        this.amplifier = other.amplifier;
        this.ambient = other.ambient;
        this.visible = other.visible;
        this.showIcon = other.showIcon;
        this.cures = other.cures == null ? null : new HashSet<>(other.cures);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean endsWithin(int ticks) {
        return !isInfiniteDuration() && duration <= ticks;
    }

    public String getDescriptionId() {
        return effect.value().getDescriptionId();
    }

    /** The cures that end this instance; mutable (an empty set means nothing cures it). */
    public Set<net.neoforged.neoforge.common.EffectCure> getCures() {
        if (cures == null) {
            cures = new HashSet<>();
            effect.value().fillEffectCures(cures, this);
        }
        return cures;
    }

    /**
     * Merges a new instance of the same effect: a higher amplifier replaces this one, an equal one
     * extends the duration when longer; true when anything changed.
     */
    public boolean update(MobEffectInstance other) {
        // Here a different effect makes the merge return false at once, whereas Minecraft only
        // logs a warning and merges anyway.
        if (!effect.value().equals(other.effect.value())) return false;
        boolean changed = false;
        // No hidden effect is kept in this stub: a stronger effect simply replaces this one and a
        // weaker, longer one is dropped, whereas Minecraft keeps the other underneath and restores
        // it when the top one runs out.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && isShorterDurationThan(other)) {
            duration = other.duration;
            changed = true;
        }
        if (!other.ambient && ambient || changed) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !isInfiniteDuration() && (duration < other.duration || other.isInfiniteDuration());
    }

    public void onEffectStarted(LivingEntity entity) {
        effect.value().onEffectStarted(entity, amplifier);
    }

    /** One tick: applies the effect when due and counts the duration down; false once it ran out. */
    public boolean tick(LivingEntity entity, Runnable onUpdate) {
        if (duration == 0) return false;
        // Infinite effects pass Integer.MAX_VALUE here, where Minecraft passes the entity's
        // tickCount; onUpdate is never run, as no hidden effect takes over when this one ends.
        if (effect.value().shouldApplyEffectTickThisTick(isInfiniteDuration() ? Integer.MAX_VALUE : duration, amplifier)
                && !effect.value().applyEffectTick(entity, amplifier)) {
            entity.removeEffect(effect);
        }
        if (!isInfiniteDuration()) duration--;
        return duration != 0;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        tag.putString("id", id == null ? "" : id.toString());
        tag.putByte("amplifier", (byte) amplifier);
        tag.putInt("duration", duration);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        return tag;
    }

    @Nullable
    public static MobEffectInstance load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.MOB_EFFECT.containsKey(id)) return null;
        Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(BuiltInRegistries.MOB_EFFECT.get(id));
        return new MobEffectInstance(holder, tag.getInt("duration"), tag.getByte("amplifier"),
                tag.getBoolean("ambient"), !tag.contains("show_particles") || tag.getBoolean("show_particles"),
                !tag.contains("show_icon") || tag.getBoolean("show_icon"));
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // Ordering here uses only the ambient flag and the colour, whereas Minecraft's ordering
        // also compares infinite flags and durations in some cases.
        if (isAmbient() != other.isAmbient()) return isAmbient() ? 1 : -1;
        return Integer.compare(effect.value().getColor(), other.effect.value().getColor());
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof MobEffectInstance other && duration == other.duration && amplifier == other.amplifier
                && ambient == other.ambient && visible == other.visible && showIcon == other.showIcon
                && effect.value().equals(other.effect.value());
    }

    @Override
    public int hashCode() {
        return 31 * (31 * effect.value().hashCode() + duration) + amplifier;
    }

    @Override
    public String toString() {
        return getDescriptionId() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + duration;
    }
}
