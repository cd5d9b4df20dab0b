// Stand-in for NeoForge's EventBusSubscriber, written from the mod's calls; see README.md (stubs/).
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Marks a class whose static {@code @SubscribeEvent} methods a launcher registers; a listener goes
 * to the mod bus when its event is a mod-bus event, else to the game bus.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides on which the class is registered. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** The mod id the class belongs to. */
    String modid() default "";

    /** The bus the listeners go to. */
    Bus bus() default Bus.GAME;

    enum Bus {
        /** The game bus (NeoForge.EVENT_BUS). */
        GAME,
        /** The mod's own bus. */
        MOD
    }
}
