/*
 * Maps engine citizens to Street Trade roles using the namespace and path of their role id. It
 * forwards citizen interact and tick events, and living damage and death events, to the matching
 * role module. The interact, tick and death handlers switch on role(), which yields the bare path
 * only for the streettrade namespace, so other roles land in the default branch, where a supplier
 * check decides. Per-citizen values, including the cached name parts, live in the compound
 * returned by data(). Tick, damage and death handling run only on a server level.
 */
package com.obnerel.streettrade.people;

import com.obnerel.streettrade.customer.Customer;
import com.obnerel.streettrade.dealer.Dealer;
import com.obnerel.streettrade.laundering.Launderer;
import com.obnerel.streettrade.police.Police;
import com.obnerel.streettrade.supplier.Supplier;
import com.obnerel.streettrade.wholesale.Wholesaler;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.api.CitizenEvent;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Glue between the engine's people and Street Trade: resolves which of our roles a citizen is, and
 * routes the engine's interact, tick, damage and death events to each role's module.
 */
@EventBusSubscriber(modid = "streettrade")
public final class StreetPeople {
    /**
     * Role ids compared against citizen.roleId(); their paths match the string case labels in the
     * dispatch switches.
     */
    public static final ResourceLocation CUSTOMER = id("customer");
    public static final ResourceLocation DEALER = id("dealer");
    public static final ResourceLocation POLICE = id("police");
    public static final ResourceLocation LAUNDERER = id("launderer");
    public static final ResourceLocation WHOLESALER = id("wholesaler");

    private StreetPeople() {
    }

    /**
     * Builds an id in the streettrade namespace; for example, id("dealer") gives
     * streettrade:dealer.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("streettrade", path);
    }

    // --- role resolution & data ----------------------------------------------------------------

    @Nullable
    public static CitizenEntity as(@Nullable Entity entity, ResourceLocation role) {
        // Returns the citizen only when it is alive and its role equals the given id; any other
        // entity, a dead citizen, a different role or null yields null.
        return entity instanceof CitizenEntity citizen && citizen.isAlive() && citizen.roleId().equals(role)
                ? citizen
                : null;
    }

    public static boolean ours(Entity entity) {
        // Any role in the streettrade namespace counts, including paths that have no case of their
        // own in the dispatch switches.
        return entity instanceof CitizenEntity citizen && citizen.roleId().getNamespace().equals("streettrade");
    }

    public static CompoundTag data(CitizenEntity citizen) {
        return CitizenAPI.data(citizen, "streettrade");
    }

    @Nullable
    public static CitizenEntity spawn(ServerLevel level, BlockPos feet, ResourceLocation role) {
        return CitizenAPI.spawn(level, feet, role);
    }

    // --- names, cached on first use from the entity's display name ------------------------------

    public static String firstName(CitizenEntity citizen) {
        CompoundTag data = data(citizen);
        // The name is split once and stored, so later calls read the stored part rather than the
        // current display name. For example, "Ana Maria Lopez" gives "Ana", while a name with no
        // space, or whose only space is at index 0, is stored whole.
        if (!data.contains("FirstName")) {
            String full = citizen.getName().getString();
            int space = full.indexOf(' ');
            data.putString("FirstName", space > 0 ? full.substring(0, space) : full);
        }
        return data.getString("FirstName");
    }

    public static String lastName(CitizenEntity citizen) {
        CompoundTag data = data(citizen);
        if (!data.contains("LastName")) {
            String full = citizen.getName().getString();
            // The last word is taken, so "Ana Maria Lopez" gives "Lopez" and middle words belong
            // to neither part; a name without a space is stored whole, as both first and last
            // name.
            int space = full.lastIndexOf(' ');
            data.putString("LastName", space > 0 ? full.substring(space + 1) : full);
        }
        return data.getString("LastName");
    }

    // --- dispatch ------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onInteract(CitizenEvent.Interact event) {
        CitizenEntity citizen = event.citizen();
        Player player = event.player();
        // The role path picks the module, and each module's interact returns whether it consumed
        // the click.
        boolean handled = switch (role(citizen)) {
            case "customer" -> Customer.interact(citizen, player);
            case "dealer" -> Dealer.interact(citizen, player);
            case "launderer" -> Launderer.interact(citizen, player);
            case "wholesaler" -> Wholesaler.interact(citizen, player);
            case "police" -> false; // police take no interaction at all
            // Other roles, including foreign ones that role() turns into "", are handled only when
            // Supplier recognises the citizen; the && skips Supplier.interact otherwise.
            default -> Supplier.isSupplier(citizen) && Supplier.interact(citizen, player);
        };
        // The event is cancelled only when a module reported the click as handled; otherwise it is
        // left untouched.
        if (handled) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTick(CitizenEvent.Tick event) {
        CitizenEntity citizen = event.citizen();
        // Module ticks take a ServerLevel, so ticks on any other level return before dispatch.
        if (!(citizen.level() instanceof ServerLevel server)) {
            return;
        }
        switch (role(citizen)) {
            case "customer" -> Customer.tick(server, citizen);
            case "dealer" -> Dealer.tick(server, citizen);
            case "police" -> Police.tick(server, citizen);
            case "launderer" -> Launderer.cutPercent(citizen);
            case "wholesaler" -> Wholesaler.percent(citizen);
            default -> {
                if (Supplier.isSupplier(citizen)) {
                    Supplier.tick(server, citizen);
                }
            }
        }
    }

    /** Cancels damage to a living dealer whenever the dealer module refuses it. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // as() gives null for non-dealers and dead dealers, the instanceof test then fails, and
        // the damage is left as it is.
        if ((Object) as(event.getEntity(), DEALER) instanceof CitizenEntity dealer
                && !Dealer.mayHurt(dealer, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /** A player's hit on a supplier or a police officer is passed on to that role's module. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Only hits whose source entity is a player reach the modules; damage from anything else
        // is ignored.
        if (!(event.getEntity() instanceof CitizenEntity citizen)
                || !(citizen.level() instanceof ServerLevel server)
                || !(event.getSource().getEntity() instanceof Player player)) {
            return;
        }
        // Supplier is checked first, so a citizen that is a supplier and also has the police role
        // is treated only as a supplier.
        if (Supplier.isSupplier(citizen)) {
            Supplier.struck(citizen, player);
        } else if (citizen.roleId().equals(POLICE)) {
            Police.assaulted(server, citizen, player);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Citizens outside the streettrade namespace return here, so the default branch below sees
        // only our roles that lack a case of their own.
        if (!(event.getEntity() instanceof CitizenEntity citizen)
                || !(citizen.level() instanceof ServerLevel server) || !ours(citizen)) {
            return;
        }
        // killer stays null when no player caused the death; only the dealer and supplier hooks
        // receive it.
        Player killer = event.getSource().getEntity() instanceof Player p ? p : null;
        switch (role(citizen)) {
            case "dealer" -> Dealer.died(server, citizen, killer);
            case "launderer" -> Launderer.died(server, citizen);
            case "wholesaler" -> Wholesaler.died(server, citizen);
            default -> {
                if (Supplier.isSupplier(citizen)) {
                    Supplier.died(server, citizen, killer);
                }
            }
        }
    }

    private static String role(CitizenEntity citizen) {
        ResourceLocation role = citizen.roleId();
        // Foreign namespaces map to "", which matches no case label, so such citizens always take
        // the default branch.
        return role.getNamespace().equals("streettrade") ? role.getPath() : "";
    }
}
