// Stand-in for Minecraft's Entity, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Something in a level: position, rotation, bounding box, UUID and id, removal, names, tags and
 * the NeoForge persistent data tag, saved to and loaded from NBT. No physics.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    public int tickCount;
    public int invulnerableTime;
    protected boolean onGround;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private CompoundTag persistentData;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private boolean invisible;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean glowing;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private final Set<String> tags = new HashSet<>();
    private final java.util.Map<net.neoforged.neoforge.attachment.AttachmentType<?>, Object> attachments = new java.util.HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.setPos(0.0, 0.0, 0.0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ------------------------------------------------------------------ identity

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public RandomSource getRandom() {
        return random;
    }

    // ------------------------------------------------------------------ level

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // ------------------------------------------------------------------ position

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getY(double fraction) {
        return position.y + getBbHeight() * fraction;
    }

    /** X within the box, scaled by {@code scale} around the centre. */
    public double getRandomX(double scale) {
        return getX() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
    }

    public double getRandomY() {
        return getY(random.nextDouble());
    }

    public double getRandomZ(double scale) {
        return getZ() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        // partialTick is ignored, so the current eye position comes back; Minecraft's Entity
        // interpolates between the previous and the current position by it.
        return getEyePosition();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(getX(), getY() - 0.2, getZ());
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public final void setPosRaw(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        // The angles go straight through in this stub; Minecraft's absMoveTo first wraps the yaw
        // modulo 360 and clamps the pitch to -90..90.
        moveTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /**
     * This stub returns the body yaw, where Minecraft's base Entity returns 0 and leaves head
     * rotation to its living subclasses.
     */
    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float rot) {
    }

    public void setYBodyRot(float rot) {
    }

    /** The horizontal direction of the yaw. */
    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() {
        float pitch = getXRot() * Mth.DEG_TO_RAD;
        float yaw = -getYRot() * Mth.DEG_TO_RAD;
        float cy = Mth.cos(yaw);
        float sy = Mth.sin(yaw);
        float cp = Mth.cos(pitch);
        float sp = Mth.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored, so the look vector of the current rotation comes back;
        // Minecraft's uses the rotation interpolated from the previous tick.
        return getLookAngle();
    }

    // ------------------------------------------------------------------ size

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(Pose.STANDING);
        setBoundingBox(makeBoundingBox());
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    // ------------------------------------------------------------------ distance

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    // ------------------------------------------------------------------ life

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // This stub only records the previous position and rotation and counts down
        // invulnerableTime and up tickCount; Minecraft's baseTick also burns down fire and updates
        // water, lava and portal state, so remainingFireTicks never falls here.
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        this.xRotO = getXRot();
        this.yRotO = getYRot();
        if (invulnerableTime > 0) invulnerableTime--;
        tickCount++;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    /** Marks the entity removed; only the first removal counts and calls {@link #onRemovedFromLevel}. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        onRemovedFromLevel();
    }

    /** Clears the removal mark (an entity added back to a level). */
    public void unsetRemoved() {
        this.removalReason = null;
    }

    public void onRemovedFromLevel() {
    }

    public void onAddedToLevel() {
    }

    /** Damage from a source; plain entities take none. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // Unlike Minecraft, fire-immune entities are not shielded from fire damage here,
        // fall-immune types are not shielded from falls, and creative-mode players are not let
        // through the invulnerable flag.
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks(Mth.floor(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !fireImmune();
    }

    // ------------------------------------------------------------------ flags

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isCrouching() {
        // Minecraft reads crouching from the CROUCHING pose; this stub has no poses and reports
        // the shift key instead.
        return isShiftKeyDown();
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    @Nullable
    public Entity getVehicle() {
        return null;
    }

    public boolean isInWater() {
        // Always false in this stub, which tracks no fluid contact; Minecraft reports whether the
        // last tick found the entity in water.
        return false;
    }

    public boolean isInWaterOrRain() {
        return false;
    }

    /**
     * Always false here; Minecraft's reads the synced sprinting flag.
     */
    public boolean isSprinting() {
        return false;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // ------------------------------------------------------------------ names

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        // Minecraft adds team formatting, a hover event and the UUID as insertion text; this stub
        // returns the bare name.
        return getName();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    // ------------------------------------------------------------------ sounds and messages

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && level != null)
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void playSound(SoundEvent sound) {
        playSound(sound, 1.0F, 1.0F);
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void sendSystemMessage(Component message) {
    }

    // ------------------------------------------------------------------ drops

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    /** Drops a stack as an item entity at the entity's feet (plus the offset). */
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    @Nullable
    public ItemEntity spawnAtLocation(net.minecraft.world.level.ItemLike item) {
        return spawnAtLocation(new ItemStack(item), 0.0F);
    }

    // ------------------------------------------------------------------ NeoForge data

    /** NeoForge's persistent data tag: saved with the entity under "NeoForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** The attachment of this type, created from its default when absent. */
    @SuppressWarnings("unchecked")
    public <T> T getData(net.neoforged.neoforge.attachment.AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault(this));
    }

    public <T> T getData(java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<T>> type) {
        return getData(type.get());
    }

    public boolean hasData(net.neoforged.neoforge.attachment.AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    public boolean hasData(java.util.function.Supplier<? extends net.neoforged.neoforge.attachment.AttachmentType<?>> type) {
        return hasData(type.get());
    }

    /** Sets the attachment and returns the previous value. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T setData(net.neoforged.neoforge.attachment.AttachmentType<T> type, T value) {
        return (T) attachments.put(type, value);
    }

    public <T> T setData(java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T removeData(net.neoforged.neoforge.attachment.AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    /** Copies the attachments marked copy-on-death (a respawned player). */
    protected void copyAttachmentsFrom(Entity other, boolean onDeath) {
        // Both entities end up holding the same value objects here; NeoForge instead copies each
        // value through its type's copy handler and skips types without a serializer.
        for (java.util.Map.Entry<net.neoforged.neoforge.attachment.AttachmentType<?>, Object> e : other.attachments.entrySet())
            if (!onDeath || e.getKey().copyOnDeath()) attachments.put(e.getKey(), e.getValue());
    }

    // ------------------------------------------------------------------ saving

    /** Writes the entity with its type id; false for removed entities that are not saved. */
    public boolean save(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        ResourceLocation key = EntityType.getKey(type);
        if (key == null) return false;
        tag.putString("id", key.toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Air, fall distance and portal cooldown, which Minecraft saves, are neither written here
        // nor read back in load.
        tag.put("Pos", doubleList(getX(), getY(), getZ()));
        tag.put("Motion", doubleList(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putBoolean("OnGround", onGround);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The name is stored as plain text and read back in load as a literal, so styles and
        // translation keys are lost; Minecraft serialises the whole component.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (invisible) tag.putBoolean("Invisible", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null && !persistentData.isEmpty()) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag saved = new CompoundTag();
        for (java.util.Map.Entry<net.neoforged.neoforge.attachment.AttachmentType<?>, Object> e : attachments.entrySet()) {
            ResourceLocation id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            Tag value = id == null ? null : e.getKey().write(e.getValue(), level == null ? null : level.registryAccess());
            if (value != null) saved.put(id.toString(), value);
        }
        if (!saved.isEmpty()) tag.put("neoforge:attachments", saved);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) {
            setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            this.xo = getX();
            this.yo = getY();
            this.zo = getZ();
        }
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            this.yRotO = getYRot();
            this.xRotO = getXRot();
        }
        this.onGround = tag.getBoolean("OnGround");
        this.remainingFireTicks = tag.getShort("Fire");
        this.invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) this.uuid = tag.getUUID("UUID");
        this.customName = tag.contains("CustomName", Tag.TAG_STRING) ? Component.literal(tag.getString("CustomName")) : null;
        this.customNameVisible = tag.getBoolean("CustomNameVisible");
        this.silent = tag.getBoolean("Silent");
        this.noGravity = tag.getBoolean("NoGravity");
        this.glowing = tag.getBoolean("Glowing");
        this.invisible = tag.getBoolean("Invisible");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        this.persistentData = tag.contains("NeoForgeData", Tag.TAG_COMPOUND) ? tag.getCompound("NeoForgeData").copy() : null;
        if (tag.contains("neoforge:attachments", Tag.TAG_COMPOUND)) {
            CompoundTag saved = tag.getCompound("neoforge:attachments");
            for (String key : saved.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(key);
                net.neoforged.neoforge.attachment.AttachmentType<?> type =
                        id == null ? null : net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
                if (type == null) continue;
                Object value = type.read(this, saved.get(key), level == null ? null : level.registryAccess());
                if (value != null) attachments.put(type, value);
            }
        }
        setBoundingBox(makeBoundingBox());
        readAdditionalSaveData(tag);
    }

    private static ListTag doubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY()
                + ", z=" + getZ() + "]";
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
