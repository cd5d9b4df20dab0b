// Stand-in for Minecraft's MobEffect, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * A kind of status effect: category, colour and attribute modifiers. Per-tick work is done by
 * overriding {@link #applyEffectTick}; the base does nothing.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new LinkedHashMap<>();
    @Nullable
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public boolean isInstantenous() {
        return false;
    }

    /** One tick of the effect; false removes it. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    public void applyInstantenousEffect(@Nullable net.minecraft.world.entity.Entity source, @Nullable net.minecraft.world.entity.Entity indirect,
                                        LivingEntity entity, int amplifier, double health) {
        applyEffectTick(entity, amplifier);
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    public void onEffectStarted(LivingEntity entity, int amplifier) {
    }

    public void onEffectAdded(LivingEntity entity, int amplifier) {
    }

    /** NeoForge: the cures that end this effect; milk and the totem by default. */
    public void fillEffectCures(Set<net.neoforged.neoforge.common.EffectCure> cures, MobEffectInstance instance) {
        cures.add(net.neoforged.neoforge.common.EffectCures.MILK);
        cures.add(net.neoforged.neoforge.common.EffectCures.PROTECTED_BY_TOTEM);
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
                                          AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, operation));
        return this;
    }

    /** Adds this effect's modifiers (scaled by amplifier + 1) to the entity's attributes. */
    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        for (Map.Entry<Holder<Attribute>, AttributeTemplate> e : attributeModifiers.entrySet()) {
            AttributeInstance inst = attributes.getInstance(e.getKey());
            if (inst != null) {
                AttributeTemplate t = e.getValue();
                inst.removeModifier(t.id());
                inst.addPermanentModifier(new AttributeModifier(t.id(), t.amount() * (amplifier + 1), t.operation()));
            }
        }
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        for (Map.Entry<Holder<Attribute>, AttributeTemplate> e : attributeModifiers.entrySet()) {
            AttributeInstance inst = attributes.getInstance(e.getKey());
            if (inst != null) inst.removeModifier(e.getValue().id());
        }
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            // An unregistered effect gives "effect.unregistered" here, where Minecraft gives
            // "effect.unregistered_sadface"; slashes in a registered path also stay as they are,
            // where Minecraft turns them into dots.
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
            if (id == null) return "effect.unregistered";
            descriptionId = "effect." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }

    public Component getDisplayName() {
        return Component.translatable(getDescriptionId());
    }

    private record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
    }
}
