// Stand-in for Minecraft's LivingEntity, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * A living entity: health from the MAX_HEALTH attribute, the hurt cooldown, the last damage source,
 * active effects (ticked down each tick), hand and armour slots and item use.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final ItemStack[] armorItems = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private float health;
    protected float lastHurt;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    protected boolean dead;
    public float yBodyRot;
    public float yHeadRot;
    @Nullable
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable
    private InteractionHand usedHand;
    private float speed;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    /** MAX_HEALTH and the other base attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.LUCK);
    }

    /**
     * Empty in this stub, so health lives in a plain field. Minecraft registers health and other
     * living-entity values here as synced data.
     */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    // ------------------------------------------------------------------ attributes and health

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    /** Sets health, clamped to 0..max. */
    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // Heals with no event here. Under NeoForge, Minecraft's heal posts a heal event whose
        // listeners can change or cancel the amount.
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    @Override
    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean hasInfiniteMaterials() {
        return false;
    }

    public int getArmorValue() {
        return (int) getAttributeValue(Attributes.ARMOR);
    }

    // ------------------------------------------------------------------ damage

    /**
     * Takes damage: nothing while invulnerable or dead, nor when NeoForge's incoming-damage event is
     * cancelled (its listeners may also change the amount); within the hurt cooldown only the part
     * above the last hit counts. Records the source; health 0 calls {@link #die}.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (level() != null && level().isClientSide()) return false;
        if (isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = Math.max(0.0F, incoming.getAmount());
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            // Unlike Minecraft's hurt, this applies no knockback, shield blocking or hurt sound.
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        lastDamageSource = source;
        lastDamageStamp = level() == null ? 0 : level().getGameTime();
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Takes the damage from health, then posts NeoForge's {@link LivingDamageEvent.Post}. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || amount <= 0.0F) return;
        // The amount comes off health unreduced. Minecraft first applies armour, enchantment
        // protection and absorption, and posts NeoForge's pre-damage event.
        setHealth(getHealth() - amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, amount));
    }

    /**
     * Posts NeoForge's {@link LivingDeathEvent} (cancelled: the entity lives on), then marks the
     * entity dead and drops its death loot; a non-player is removed after the 20-tick death time.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        // Only the flag and the loot happen here. Minecraft's die also awards kill score to the
        // killer, sets the dying pose and tells the level.
        dead = true;
        if (level() != null && !level().isClientSide()) dropAllDeathLoot(source);
    }

    /** What a dying entity leaves behind; plain living entities leave nothing. */
    protected void dropAllDeathLoot(DamageSource source) {
        // Only the equipment hook runs. Minecraft also drops the loot table, experience and custom
        // drops here.
        dropEquipment();
    }

    protected void dropEquipment() {
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Nullable
    public DamageSource getLastDamageSource() {
        if (level() != null && level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    /**
     * Never cleared in this stub. Minecraft forgets the attacker once it dies or 100 ticks pass.
     */
    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    @Nullable
    public LivingEntity getKillCredit() {
        return lastHurtByMob;
    }

    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    /**
     * Does nothing here. Minecraft starts the arm swing animation and may send it to clients.
     */
    public void swing(InteractionHand hand) {
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
    }

    public boolean isBlocking() {
        // Always false here. Minecraft reports true while a raised shield is in use.
        return false;
    }

    public boolean isSleeping() {
        // Always false here. Minecraft checks whether a sleeping position is set.
        return false;
    }

    public boolean isBaby() {
        return false;
    }

    // ------------------------------------------------------------------ effects

    public boolean canBeAffected(MobEffectInstance effect) {
        // Every effect is accepted here. Minecraft refuses some by entity type, and NeoForge lets
        // listeners decide.
        return true;
    }

    /** Adds an effect, merging with one of the same kind (stronger or longer wins). */
    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffect kind = effect.getEffect().value();
        MobEffectInstance old = activeEffects.get(kind);
        if (old == null) {
            activeEffects.put(kind, effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (old.update(effect)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    /** Puts the effect in, replacing any of the same kind. */
    public void forceAddEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return;
        MobEffectInstance old = activeEffects.put(effect.getEffect().value(), effect);
        if (old == null) onEffectAdded(effect, source);
        else onEffectUpdated(effect, true, source);
    }

    /** A new effect: its attribute modifiers go on and it starts. */
    protected void onEffectAdded(MobEffectInstance effect, @Nullable Entity source) {
        effect.getEffect().value().onEffectAdded(this, effect.getAmplifier());
        effect.getEffect().value().addAttributeModifiers(getAttributes(), effect.getAmplifier());
        effect.onEffectStarted(this);
    }

    /** A changed effect: on reapply its modifiers are put on again at the new amplifier. */
    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, @Nullable Entity source) {
        if (!reapply) return;
        MobEffect kind = effect.getEffect().value();
        kind.removeAttributeModifiers(getAttributes());
        kind.addAttributeModifiers(getAttributes(), effect.getAmplifier());
        kind.onEffectAdded(this, effect.getAmplifier());
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        effect.getEffect().value().removeAttributeModifiers(getAttributes());
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    /** The active effects keyed by their effect holder. */
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        Map<Holder<MobEffect>, MobEffectInstance> out = new LinkedHashMap<>();
        for (MobEffectInstance e : activeEffects.values()) out.put(e.getEffect(), e);
        return out;
    }

    @Nullable
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = removeEffectNoUpdate(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        List<MobEffectInstance> removed = new ArrayList<>(activeEffects.values());
        activeEffects.clear();
        removed.forEach(this::onEffectRemoved);
        return true;
    }

    /** Removes every effect whose cure set holds the cure (milk, totem...). */
    public boolean removeEffectsCuredBy(net.neoforged.neoforge.common.EffectCure cure) {
        boolean any = false;
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        List<MobEffectInstance> removed = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance e = it.next();
            if (e.getCures().contains(cure)) {
                it.remove();
                removed.add(e);
                any = true;
            }
        }
        removed.forEach(this::onEffectRemoved);
        return any;
    }

    /** Runs each effect one tick; effects that ran out are removed. */
    protected void tickEffects() {
        List<MobEffectInstance> removed = new ArrayList<>();
        List<MobEffectInstance> snapshot = new ArrayList<>(activeEffects.values());
        for (MobEffectInstance e : snapshot) {
            if (!e.tick(this, () -> onEffectUpdated(e, true, null))) {
                activeEffects.remove(e.getEffect().value(), e);
                removed.add(e);
            }
        }
        removed.forEach(this::onEffectRemoved);
    }

    // ------------------------------------------------------------------ hands and slots

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    /** Called when an item in a slot broke from wear. */
    public void onEquippedItemBroken(net.minecraft.world.item.Item item, EquipmentSlot slot) {
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    /**
     * Slots are stored in this class here. In Minecraft these slot accessors are abstract, and
     * each subclass stores its own equipment.
     */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> handItems[0];
            case OFFHAND -> handItems[1];
            default -> armorItems[slot.ordinal() - 2];
        };
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> handItems[0] = stack;
            case OFFHAND -> handItems[1] = stack;
            default -> armorItems[slot.ordinal() - 2] = stack;
        }
    }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(armorItems[0], armorItems[1], armorItems[2], armorItems[3]);
    }

    // ------------------------------------------------------------------ item use

    /** Starts using the hand's item for its use duration. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        this.useItem = stack;
        this.useItemRemaining = stack.getUseDuration(this);
        this.usedHand = hand;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand == null ? InteractionHand.MAIN_HAND : usedHand;
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
        this.usedHand = null;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }

    /** Finishes the use: the item's result replaces the stack in the hand. */
    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        InteractionHand hand = getUsedItemHand();
        ItemStack result = useItem.finishUsingItem(level(), this);
        if (result != useItem) setItemInHand(hand, result);
        stopUsingItem();
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(getUsedItemHand()), useItem)) {
            stopUsingItem();
            return;
        }
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (--useItemRemaining <= 0) completeUsingItem();
    }

    // ------------------------------------------------------------------ tick and save

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (hurtTime > 0) hurtTime--;
        if (!isRemoved()) tickEffects();
        if (isDeadOrDying()) tickDeath();
        aiStep();
    }

    /**
     * Empty here. Minecraft's aiStep runs movement, jumping, travel and pushing each tick.
     */
    public void aiStep() {
    }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Attributes and absorption, which Minecraft also saves for living entities, are not
        // written here.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) list.add(e.save());
            tag.put("active_effects", list);
        }
        return super.saveWithoutId(tag);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        this.hurtTime = tag.getShort("HurtTime");
        this.deathTime = tag.getShort("DeathTime");
        activeEffects.clear();
        ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            MobEffectInstance e = MobEffectInstance.load(list.getCompound(i));
            if (e != null) activeEffects.put(e.getEffect().value(), e);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
    }
}
