// Stand-in for the citizens mod's CitizenEntity, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncitizens.citizen;

import com.obnerel.tycooncitizens.TycoonCitizens;
import com.obnerel.tycooncitizens.api.CitizenEvent;
import com.obnerel.tycooncitizens.role.CitizenRole;
import com.obnerel.tycooncitizens.role.CitizenRoles;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A townsperson with a role, a look, a generated name, a home point (anchor), an optional work
 * place, per-mod data tags and per-player memories. Posts {@link CitizenEvent.Tick} every tick
 * and {@link CitizenEvent.Interact} on a right-click.
 */
public class CitizenEntity extends PathfinderMob {

    /** The role of a citizen that was never given one. */
    public static final ResourceLocation NO_ROLE = ResourceLocation.fromNamespaceAndPath("tycooncitizens", "citizen");

    private ResourceLocation role = NO_ROLE;
    private CitizenLook look = CitizenLook.DEFAULT;
    private String fullName = "";
    private @Nullable BlockPos anchor;
    private @Nullable BlockPos work;
    private int roam = CitizenRole.DEFAULT_ROAM;
    /** Per-namespace data: namespace to its tag. */
    private CompoundTag data = new CompoundTag();
    /** Per-player counters: player UUID to counters. */
    private CompoundTag memory = new CompoundTag();
    /** Per-player relationship points: player UUID to points. */
    private CompoundTag experience = new CompoundTag();

    // the running task (not saved)
    private @Nullable Entity followed;
    private double followStop;
    private double followSpeed;
    private int taskUntil;
    private @Nullable Player attended;

    public CitizenEntity(EntityType<? extends CitizenEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    /** Gives a new citizen its role, a look of that role and a name. */
    public void init(ResourceLocation role, RandomSource random) {
        setRole(role);
        CitizenRole def = CitizenRoles.get(role);
        List<String> looks = def == null || def.looks().isEmpty() ? CitizenRoles.DEFAULT_LOOKS : def.looks();
        look = new CitizenLook(looks.get(random.nextInt(looks.size())));
        fullName = CitizenNames.random(random);
        if (def != null) roam = def.roam();
    }

    // --- role, look, name, places ---

    public ResourceLocation roleId() {
        return role;
    }

    /** Changes the role; look, name and data stay. */
    public void setRole(ResourceLocation role) {
        this.role = role;
    }

    public CitizenLook look() {
        return look;
    }

    public void setLook(CitizenLook look) {
        this.look = look;
    }

    /** The generated "First Last" name. */
    public String fullName() {
        return fullName;
    }

    public void setFullName(String name) {
        this.fullName = name == null ? "" : name;
    }

    /** The custom name when set, else the generated name. */
    @Override
    public Component getName() {
        Component custom = getCustomName();
        if (custom != null) return custom;
        return fullName.isEmpty() ? super.getName() : Component.literal(fullName);
    }

    /** Home point that roaming centres on, or null. */
    public @Nullable BlockPos anchor() {
        return anchor;
    }

    public void setAnchor(@Nullable BlockPos anchor) {
        this.anchor = anchor == null ? null : anchor.immutable();
    }

    /** Work place, or null. */
    public @Nullable BlockPos work() {
        return work;
    }

    public void setWork(@Nullable BlockPos work) {
        this.work = work == null ? null : work.immutable();
    }

    /** Wander radius around the anchor. */
    public int roam() {
        return roam;
    }

    public void setRoam(int radius) {
        this.roam = Math.max(0, radius);
    }

    // --- data and memory ---

    /** A mod's data tag on this citizen: the same live tag on every call, saved with the citizen. */
    public CompoundTag data(String namespace) {
        if (!data.contains(namespace, net.minecraft.nbt.Tag.TAG_COMPOUND)) data.put(namespace, new CompoundTag());
        return data.getCompound(namespace);
    }

    /** The live counter tag of what this citizen remembers of a player. */
    public CompoundTag memory(UUID player) {
        String key = player.toString();
        if (!memory.contains(key, net.minecraft.nbt.Tag.TAG_COMPOUND)) memory.put(key, new CompoundTag());
        return memory.getCompound(key);
    }

    /** Relationship points with a player. */
    public int experience(UUID player) {
        return experience.getInt(player.toString());
    }

    public void addExperience(UUID player, int delta) {
        experience.putInt(player.toString(), experience(player) + delta);
    }

    // --- tasks ---

    /** Follows the target until within {@code stopDistance}, for at most {@code timeoutTicks}. */
    public void follow(Entity target, double stopDistance, double speed, int timeoutTicks) {
        attended = null;
        followed = target;
        followStop = stopDistance;
        followSpeed = speed;
        taskUntil = tickCount + Math.max(0, timeoutTicks);
    }

    /** Stands still facing the player for {@code ticks}. */
    public void attend(Player player, int ticks) {
        followed = null;
        attended = player;
        taskUntil = tickCount + Math.max(0, ticks);
        getNavigation().stop();
    }

    /** Whether a follow or attend is running. */
    public boolean busy() {
        return followed != null || attended != null;
    }

    /** Ends a follow or attend. */
    public void release() {
        followed = null;
        attended = null;
        getNavigation().stop();
    }

    private void tickTask() {
        if (!busy()) return;
        if (tickCount >= taskUntil) {
            release();
            return;
        }
        if (followed != null) {
            if (!followed.isAlive() || followed.level() != level()) {
                release();
            } else if (distanceToSqr(followed) <= followStop * followStop) {
                release();
            } else {
                getNavigation().moveTo(followed, followSpeed);
            }
        } else if (attended != null && (!attended.isAlive() || attended.level() != level())) {
            release();
        }
    }

    // --- the engine ---

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) tickTask();
        TycoonCitizens.post(new CitizenEvent.Tick(this));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (TycoonCitizens.post(new CitizenEvent.Interact(this, player, hand)).isCanceled()) {
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Role", role.toString());
        tag.putString("Look", look.textureKey());
        tag.putString("CitizenName", fullName);
        if (anchor != null) tag.putLong("Anchor", anchor.asLong());
        if (work != null) tag.putLong("Work", work.asLong());
        tag.putInt("Roam", roam);
        tag.put("CitizenData", data.copy());
        tag.put("Memory", memory.copy());
        tag.put("Experience", experience.copy());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Role")) {
            ResourceLocation r = ResourceLocation.tryParse(tag.getString("Role"));
            if (r != null) role = r;
        }
        if (tag.contains("Look")) look = new CitizenLook(tag.getString("Look"));
        if (tag.contains("CitizenName")) fullName = tag.getString("CitizenName");
        anchor = tag.contains("Anchor") ? BlockPos.of(tag.getLong("Anchor")) : null;
        work = tag.contains("Work") ? BlockPos.of(tag.getLong("Work")) : null;
        if (tag.contains("Roam")) roam = tag.getInt("Roam");
        data = tag.getCompound("CitizenData").copy();
        memory = tag.getCompound("Memory").copy();
        experience = tag.getCompound("Experience").copy();
    }
}
