/*
 * Lists every consumable ware and binds each to a sold Product, a Group, three server config
 * values, a Looks mask and two lists of vanilla effects, one for the high and one for the
 * comedown. The duration and addiction getters read their config values on every call rather than
 * caching them. The static lookups map a product key, a Product or an ItemStack back to a ware,
 * and return null when none matches.
 */
package com.obnerel.streettrade.consume;

import com.obnerel.streettrade.ServerConfig;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.Product;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/** Everything that can be consumed, each tied to a sold product. */
public enum Ware {

    /**
     * Each constant reads in this order: product, group, high seconds, comedown seconds, addiction
     * config, looks mask, high parts, comedown parts.
     */
    WEED(Product.WEED, Group.CANNABIS,
            ServerConfig.CONSUMPTION_WEED_HIGH, ServerConfig.CONSUMPTION_WEED_COMEDOWN, ServerConfig.CONSUMPTION_WEED_ADDICTION, Looks.RED_EYES,
            List.of(part(MobEffects.REGENERATION, 0), part(MobEffects.DAMAGE_RESISTANCE, 0)),
            List.of(part(MobEffects.HUNGER, 0), part(MobEffects.MOVEMENT_SLOWDOWN, 0))),

    /**
     * Identical to WEED except that regeneration runs at amplifier 1, which is level II.
     */
    HASH(Product.HASH, Group.CANNABIS,
            ServerConfig.CONSUMPTION_HASH_HIGH, ServerConfig.CONSUMPTION_HASH_COMEDOWN, ServerConfig.CONSUMPTION_HASH_ADDICTION, Looks.RED_EYES,
            List.of(part(MobEffects.REGENERATION, 1), part(MobEffects.DAMAGE_RESISTANCE, 0)),
            List.of(part(MobEffects.HUNGER, 0), part(MobEffects.MOVEMENT_SLOWDOWN, 0))),

    /**
     * Its mask combines two flags, so looks() may hold more than one bit.
     */
    SHROOMS(Product.SHROOMS, Group.PSYCHEDELICS,
            ServerConfig.CONSUMPTION_SHROOMS_HIGH, ServerConfig.CONSUMPTION_SHROOMS_COMEDOWN, ServerConfig.CONSUMPTION_SHROOMS_ADDICTION, Looks.PUPILS | Looks.TRIP,
            List.of(part(MobEffects.NIGHT_VISION, 0), part(MobEffects.LUCK, 0)),
            List.of(part(MobEffects.CONFUSION, 0))),

    PILLS(Product.PILLS, Group.SYNTHETICS,
            ServerConfig.CONSUMPTION_PILLS_HIGH, ServerConfig.CONSUMPTION_PILLS_COMEDOWN, ServerConfig.CONSUMPTION_PILLS_ADDICTION, Looks.PUPILS,
            List.of(part(MobEffects.MOVEMENT_SPEED, 0), part(MobEffects.JUMP, 0)),
            List.of(part(MobEffects.WEAKNESS, 0))),

    CRYSTAL(Product.CRYSTAL, Group.SYNTHETICS,
            ServerConfig.CONSUMPTION_CRYSTAL_HIGH, ServerConfig.CONSUMPTION_CRYSTAL_COMEDOWN, ServerConfig.CONSUMPTION_CRYSTAL_ADDICTION, Looks.SWEAT,
            List.of(part(MobEffects.DIG_SPEED, 1), part(MobEffects.MOVEMENT_SPEED, 0)),
            List.of(part(MobEffects.DIG_SLOWDOWN, 0))),

    COCAINE(Product.COCAINE, Group.COCAINE,
            ServerConfig.CONSUMPTION_COCAINE_HIGH, ServerConfig.CONSUMPTION_COCAINE_COMEDOWN, ServerConfig.CONSUMPTION_COCAINE_ADDICTION, Looks.NOSE,
            List.of(part(MobEffects.DAMAGE_BOOST, 0), part(MobEffects.MOVEMENT_SPEED, 1), part(MobEffects.DIG_SPEED, 0)),
            List.of(part(MobEffects.WEAKNESS, 0), part(MobEffects.MOVEMENT_SLOWDOWN, 0))),

    /**
     * Carries the heaviest comedown here: weakness and slowness at level II, plus mining fatigue.
     */
    CRACK(Product.CRACK, Group.COCAINE,
            ServerConfig.CONSUMPTION_CRACK_HIGH, ServerConfig.CONSUMPTION_CRACK_COMEDOWN, ServerConfig.CONSUMPTION_CRACK_ADDICTION, Looks.SWEAT,
            List.of(part(MobEffects.DAMAGE_BOOST, 1), part(MobEffects.MOVEMENT_SPEED, 1)),
            List.of(part(MobEffects.WEAKNESS, 1), part(MobEffects.MOVEMENT_SLOWDOWN, 1), part(MobEffects.DIG_SLOWDOWN, 0)));

    /** One part of a curve: a vanilla effect at an amplifier (0 = level 1). */
    public record Part(Holder<MobEffect> effect, int amplifier) {}

    private final Product product;
    private final Group group;
    /**
     * These are config handles, not values; the getters below call get() on them.
     */
    private final ModConfigSpec.IntValue high;
    private final ModConfigSpec.IntValue comedown;
    private final ModConfigSpec.DoubleValue addiction;
    private final int looks;
    /**
     * Built with List.of, so these lists are unmodifiable and are handed out as is.
     */
    private final List<Part> highParts;
    private final List<Part> comedownParts;

    Ware(Product product, Group group, ModConfigSpec.IntValue high, ModConfigSpec.IntValue comedown, ModConfigSpec.DoubleValue addiction, int looks, List<Part> highParts, List<Part> comedownParts) {
        this.product = product;
        this.group = group;
        this.high = high;
        this.comedown = comedown;
        this.addiction = addiction;
        this.looks = looks;
        this.highParts = highParts;
        this.comedownParts = comedownParts;
    }

    private static Part part(Holder<MobEffect> effect, int amplifier) {
        return new Part(effect, amplifier);
    }

    /**
     * Delegates to the product, so byKey finds a ware by its product's key.
     */
    public String key() {
        return product.key();
    }

    public Product product() {
        return product;
    }

    public Group group() {
        return group;
    }

    public int highSeconds() {
        return high.get();
    }

    public int comedownSeconds() {
        return comedown.get();
    }

    public double addiction() {
        return addiction.get();
    }

    /** The visible tells, as a {@link Looks} mask. */
    public int looks() {
        return looks;
    }

    public List<Part> highParts() {
        return highParts;
    }

    public List<Part> comedownParts() {
        return comedownParts;
    }

    @Nullable
    public static Ware byKey(String key) {
        // A linear scan; a null or unknown key finds nothing and yields null, because equals never
        // matches null.
        for (Ware ware : values()) {
            if (ware.key().equals(key)) return ware;
        }
        return null;
    }

    @Nullable
    public static Ware of(Product product) {
        // Compares by identity; each product appears on only one constant here, so at most one
        // ware matches.
        for (Ware ware : values()) {
            if (ware.product == product) return ware;
        }
        return null;
    }

    /** The ware an item carries: joints by their filling, everything else by its pack or sold product. */
    @Nullable
    public static Ware of(ItemStack stack) {
        if (stack.isEmpty()) return null;
        if (stack.is(ModItems.JOINT.get())) {
            // A joint without a filling counts as weed.
            Ware filling = byKey(stack.getOrDefault(ModComponents.FILLING.get(), "weed"));
            // Any filling other than hash, even a key that byKey does not know, yields WEED; only
            // "hash" gives HASH.
            return filling == HASH ? HASH : WEED;
        }
        // A pack's product takes precedence over Product.sold; if neither yields a product, or the
        // product has no ware, the result is null.
        Product.Pack pack = Product.pack(stack);
        Product product = pack != null ? pack.product() : Product.sold(stack);
        return product == null ? null : of(product);
    }
}
