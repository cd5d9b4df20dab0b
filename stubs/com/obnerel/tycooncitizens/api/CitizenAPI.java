// Stand-in for the citizens mod's CitizenAPI, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncitizens.api;

import com.obnerel.tycooncitizens.TycoonCitizens;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;
import com.obnerel.tycooncitizens.role.CitizenRole;
import com.obnerel.tycooncitizens.role.CitizenRoles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Spawning, finding and steering citizens, and the data other mods keep on them. */
public final class CitizenAPI {

    private CitizenAPI() {
    }

    /** Registers a role from code (data pack roles come from {@link CitizenRoles#load}). */
    public static void registerRole(CitizenRole role) {
        CitizenRoles.register(role);
    }

    /** Whether the role is defined. */
    public static boolean knows(ResourceLocation role) {
        return CitizenRoles.knows(role);
    }

    /**
     * Spawns a new citizen of the role standing at {@code feet}, anchored there; null when the
     * role is unknown or the level refuses the entity.
     */
    public static @Nullable CitizenEntity spawn(ServerLevel level, BlockPos feet, ResourceLocation role) {
        if (!knows(role)) return null;
        CitizenEntity citizen = new CitizenEntity(TycoonCitizens.CITIZEN.get(), level);
        citizen.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        citizen.init(role, level.getRandom());
        citizen.setAnchor(feet);
        return level.addFreshEntity(citizen) ? citizen : null;
    }

    /** Living citizens of exactly this role inside the box. */
    public static List<CitizenEntity> find(ServerLevel level, AABB box, ResourceLocation role) {
        return level.getEntitiesOfClass(CitizenEntity.class, box,
                c -> c.isAlive() && c.roleId().equals(role));
    }

    /** A mod's data tag on the citizen: the same live tag each call, saved with the citizen. */
    public static CompoundTag data(CitizenEntity citizen, String namespace) {
        return citizen.data(namespace);
    }

    public static void setRole(CitizenEntity citizen, ResourceLocation role) {
        citizen.setRole(role);
    }

    public static void setAnchor(CitizenEntity citizen, BlockPos anchor) {
        citizen.setAnchor(anchor);
    }

    public static void setRoam(CitizenEntity citizen, int radius) {
        citizen.setRoam(radius);
    }

    /** Goes after the target until within {@code stopDistance} or {@code timeoutTicks} have passed. */
    public static void follow(CitizenEntity citizen, Entity target, double stopDistance, double speed, int timeoutTicks) {
        citizen.follow(target, stopDistance, speed, timeoutTicks);
    }

    /** Whether a follow or attend is running. */
    public static boolean busy(CitizenEntity citizen) {
        return citizen.busy();
    }

    /** Ends a follow or attend; the citizen goes back to wandering. */
    public static void release(CitizenEntity citizen) {
        citizen.release();
    }

    /** Stands still facing the player for {@code ticks}. */
    public static void attend(CitizenEntity citizen, Player player, int ticks) {
        citizen.attend(player, ticks);
    }

    /** What the citizen remembers of the player: named counters. */
    public static CitizenMemory memory(CitizenEntity citizen, Player player) {
        return new CitizenMemory(citizen.memory(player.getUUID()));
    }

    /** Changes the citizen's relationship points with the player. */
    public static void experience(CitizenEntity citizen, Player player, int delta) {
        citizen.addExperience(player.getUUID(), delta);
    }
}
