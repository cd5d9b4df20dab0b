/*
 * Registers three custom mob effects and a per-player consumption state attachment under the
 * streettrade namespace through two deferred registers. The holders below resolve only after
 * register has attached both registers to the mod event bus.
 */
package com.obnerel.streettrade.consume;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The consumption vertical: the high-carrying effects, the per-player state, and their registries. */
public final class ModConsume {

    public static final DeferredRegister<net.minecraft.world.effect.MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "streettrade");
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "streettrade");

    /** Has no cures, so nothing like milk clears these effects. */
    static final class StreetEffect extends MobEffect {
        StreetEffect(MobEffectCategory category, int color) {
            super(category, color);
        }

        /**
         * Leaves the given cure set empty instead of calling super, which is what keeps the
         * default cures off these effects.
         */
        @Override
        public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effect) {}
    }

    /**
     * HIGH is the only beneficial effect of the three; the int is the effect's RGB colour.
     */
    public static final DeferredHolder<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffect> HIGH =
            EFFECTS.register("high", () -> new StreetEffect(MobEffectCategory.BENEFICIAL, 0x7FBF3F));
    public static final DeferredHolder<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffect> COMEDOWN =
            EFFECTS.register("comedown", () -> new StreetEffect(MobEffectCategory.HARMFUL, 0x5A5A7A));
    public static final DeferredHolder<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffect> WITHDRAWAL =
            EFFECTS.register("withdrawal", () -> new StreetEffect(MobEffectCategory.HARMFUL, 0x6B4A2F));

    /**
     * serializable saves the ConsumeState with the player, and copyOnDeath carries it over to the
     * respawned player, so the state outlives a death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ConsumeState>> STATE =
            ATTACHMENTS.register("consumption", () -> AttachmentType
                    .serializable(ConsumeState::new)
                    .copyOnDeath()
                    .build());

    private ModConsume() {}

    public static void register(IEventBus modEventBus) {
        // The two registers do not depend on each other, so their order here does not matter.
        EFFECTS.register(modEventBus);
        ATTACHMENTS.register(modEventBus);
    }
}
