// Stand-in for Minecraft's ItemStack, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A stack: an item, a count and a patch of data components over the item's defaults.
 * The patch maps a component type to {@code Optional.of(value)} (set) or {@code Optional.empty()}
 * (a default removed). Damage is a plain field saved as {@code minecraft:damage}.
 */
public final class ItemStack {

    /** The one empty stack. Its count is 0 and it never changes. */
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Stacks over the wire as their NBT form (empty stacks included). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, stack.saveOptionalCompound(buf.registryAccess())),
            buf -> parseOptional(buf.registryAccess(), ByteBufCodecs.TRUSTED_COMPOUND_TAG.decode(buf)));

    /** Like {@link #OPTIONAL_STREAM_CODEC}; an empty stack is refused on decode. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                // Throws IllegalArgumentException on encode and decode, where Minecraft throws
                // Netty's EncoderException and DecoderException, so handlers that catch only those
                // miss this.
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                // Stacks travel as one NBT compound here; Minecraft writes the count, the item and
                // the component patch as separate fields, so the bytes differ.
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return stack;
            });

    @Nullable
    private final Item item;
    private int count;
    /**
     * Damage lives outside the component patch here, while Minecraft keeps it as the damage
     * component, so get and has never see it, and getComponents leaves it out.
     */
    private int damage;
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();
    private int popTime;

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    // ------------------------------------------------------------------ basics

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    /** The item, or {@link Items#AIR} for an empty stack. */
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this == EMPTY) return;
        this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void grow(int n) {
        setCount(getCount() + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    /** Shrinks by {@code n} unless the entity has infinite materials (a creative player). */
    public void consume(int n, @Nullable LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) shrink(n);
    }

    /** Takes up to {@code n} off this stack and returns them as a new stack. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.damage = damage;
        out.patch.putAll(patch);
        out.popTime = popTime;
        return out;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(n);
        return out;
    }

    /** A stack of another item that keeps this stack's components. */
    public ItemStack transmuteCopy(ItemLike other, int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(other, n);
        out.damage = damage;
        out.patch.putAll(patch);
        return out;
    }

    public ItemStack transmuteCopy(ItemLike other) {
        return transmuteCopy(other, getCount());
    }

    public int getPopTime() {
        return popTime;
    }

    public void setPopTime(int popTime) {
        this.popTime = popTime;
    }

    // ------------------------------------------------------------------ identity

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().builtInRegistryHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public boolean is(Predicate<Holder<Item>> test) {
        return test.test(getItem().builtInRegistryHolder());
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.patch.equals(b.patch);
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean listMatches(java.util.List<ItemStack> a, java.util.List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!matches(a.get(i), b.get(i))) return false;
        return true;
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getItem().hashCode() + stack.patch.hashCode() + stack.damage;
    }

    // ------------------------------------------------------------------ components

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> set = patch.get(type);
        if (set != null) return (T) set.orElse(null);
        return (T) item.defaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a component (null removes it) and returns the old value. */
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked")
        T old = (T) get((DataComponentType<?>) type);
        if (value == null) {
            remove(type);
        } else if (Objects.equals(value, item == null ? null : item.defaultComponent(type))) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return old;
    }

    @Nullable
    public <T, U> T update(DataComponentType<T> type, T fallback, U arg, java.util.function.BiFunction<T, U, T> f) {
        return set(type, f.apply(getOrDefault(type, fallback), arg));
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> f) {
        T value = get(type);
        return set(type, f.apply(value != null ? value : fallback));
    }

    /** Removes a component and returns the old value. */
    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (item != null && item.defaultComponent(type) != null) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    /** The components this stack sets or removes over its item's defaults (damage counts as one). */
    public DataComponentMap getComponentsPatch() {
        Map<DataComponentType<?>, Object> view = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet())
            view.put(e.getKey(), e.getValue().orElse(null));
        return new PatchView(view, damage != 0 ? 1 : 0);
    }

    /** The item's defaults with this stack's patch applied. */
    public DataComponentMap getComponents() {
        Map<DataComponentType<?>, Object> view = new LinkedHashMap<>();
        if (item != null) view.putAll(item.defaultComponents());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) view.put(e.getKey(), e.getValue().get());
            else view.remove(e.getKey());
        }
        return new PatchView(view, 0);
    }

    /** Copies every component of another stack's patch onto this one. */
    public void applyComponents(ItemStack from) {
        if (this == EMPTY) return;
        patch.putAll(from.patch);
        damage = from.damage;
    }

    /** A read-only map view used for {@link #getComponentsPatch()} and {@link #getComponents()}. */
    private static final class PatchView implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> values;
        private final int extra;

        PatchView(Map<DataComponentType<?>, Object> values, int extra) {
            this.values = Collections.unmodifiableMap(values);
            this.extra = extra;
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public <T> T get(DataComponentType<? extends T> type) {
            return (T) values.get(type);
        }

        public Set<DataComponentType<?>> keySet() {
            return values.keySet();
        }

        public boolean has(DataComponentType<?> type) {
            return values.containsKey(type);
        }

        public int size() {
            return values.size() + extra;
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }

    // ------------------------------------------------------------------ stacking and damage

    public int getMaxStackSize() {
        if (isEmpty()) return 64;
        return isDamageableItem() ? 1 : item.getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamaged();
    }

    public int getMaxDamage() {
        return isEmpty() ? 0 : item.getMaxDamage(this);
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && damage > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int value) {
        if (this == EMPTY) return;
        this.damage = Math.max(0, Math.min(value, Math.max(0, getMaxDamage())));
    }

    /**
     * Adds {@code amount} damage (none for a creative player); when the damage reaches the maximum the
     * stack loses one item, {@code onBreak} gets the item and the damage resets.
     */
    public void hurtAndBreak(int amount, ServerLevel level, @Nullable LivingEntity entity, Consumer<Item> onBreak) {
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player player && player.hasInfiniteMaterials()) return;
        // The full amount is added; Minecraft first lets the stack's enchantments, such as
        // Unbreaking, reduce it.
        int next = damage + amount;
        damage = Math.min(next, getMaxDamage());
        if (next >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
            // Damage resets to 0 after a break here; Minecraft leaves the broken stack's damage as
            // it is.
            damage = 0;
        }
    }

    /** Equipment form: the item broken by the damage is announced for the slot. */
    public void hurtAndBreak(int amount, LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        if (entity.level() instanceof ServerLevel level) hurtAndBreak(amount, level, entity, item -> entity.onEquippedItemBroken(item, slot));
    }

    /** A block was mined with this stack: the item may wear. */
    public void mineBlock(Level level, BlockState state, net.minecraft.core.BlockPos pos, Player player) {
        // The item's boolean result is dropped; Minecraft adds a use to the player's item
        // statistics when mineBlock, or hurtEnemy below, returns true.
        if (!isEmpty()) getItem().mineBlock(this, level, state, pos, player);
    }

    public void hurtEnemy(LivingEntity target, Player attacker) {
        if (!isEmpty()) getItem().hurtEnemy(this, target, attacker);
    }

    // ------------------------------------------------------------------ names and text

    /** The custom name when one is set, else the item's name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        // The item_name component is not consulted; Minecraft uses it, when set, before the item's
        // own name.
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Only the brackets are added; Minecraft also italicizes a custom name, colours the text
        // by rarity and attaches a hover event that shows the stack.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public boolean hasFoil() {
        // The enchantment_glint_override component is not checked; in Minecraft it decides the
        // glint whenever it is set.
        return getItem().isFoil(this);
    }

    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        // Holds just the name and the item's own lines; Minecraft also adds lore, enchantments,
        // attribute modifiers and, with advanced tooltips, durability and the item id.
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    // ------------------------------------------------------------------ use

    /** Uses the stack on a block; a player who may not build (adventure) gets PASS. */
    public InteractionResult useOn(UseOnContext context) {
        if (isEmpty()) return InteractionResult.PASS;
        Player player = context.getPlayer();
        if (player != null && !player.getAbilities().mayBuild && !canPlaceOnBlockInAdventureMode(
                new net.minecraft.world.level.block.state.pattern.BlockInWorld(context.getLevel(), context.getClickedPos(), false)))
            return InteractionResult.PASS;
        return getItem().useOn(context);
    }

    public net.minecraft.world.InteractionResultHolder<ItemStack> use(Level level, Player player, net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void inventoryTick(Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        // popTime is not counted down here; Minecraft lowers it by one each tick before calling
        // the item.
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public boolean hasCraftingRemainingItem() {
        return getItem().hasCraftingRemainingItem(this);
    }

    public ItemStack getCraftingRemainingItem() {
        return getItem().getCraftingRemainingItem(this);
    }

    public boolean canPlaceOnBlockInAdventureMode(net.minecraft.world.level.block.state.pattern.BlockInWorld block) {
        // Always false here, whereas Minecraft tests the block against the stack's can_place_on
        // component; with this stub useOn therefore always gives PASS to a player who may not
        // build.
        return false;
    }

    public boolean canBreakBlockInAdventureMode(net.minecraft.world.level.block.state.pattern.BlockInWorld block) {
        // Always false here; Minecraft tests the block against the stack's can_break component.
        return false;
    }

    // ------------------------------------------------------------------ saving

    /** The stack as {@code {id, count, components}}; an empty stack may not be saved this way. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return saveCompound(registries);
    }

    /** Saves into {@code prefix}: the stack's keys are written over the given tag. */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag out = prefix instanceof CompoundTag c ? c : new CompoundTag();
        out.merge(saveCompound(registries));
        return out;
    }

    /** Like {@link #save(HolderLookup.Provider)}, but an empty stack gives an empty tag. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return saveOptionalCompound(registries);
    }

    private CompoundTag saveOptionalCompound(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : saveCompound(registries);
    }

    private CompoundTag saveCompound(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag components = new CompoundTag();
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (id == null) continue;
            if (e.getValue().isEmpty()) {
                components.put("!" + id, new CompoundTag());
                continue;
            }
            @SuppressWarnings("unchecked")
            Codec<Object> codec = (Codec<Object>) e.getKey().codec();
            if (codec == null) continue; // transient component
            DataResult<Tag> encoded = codec.encodeStart(ops, e.getValue().get());
            encoded.result().ifPresent(t -> components.put(id.toString(), t));
        }
        if (damage != 0) components.putInt("minecraft:damage", damage);
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    /** Reads a stack saved by {@link #save}; empty when the id is unknown or the count is out of 1..99. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) return Optional.empty();
        int count = c.contains("count") ? c.getInt("count") : 1;
        if (count < 1 || count > 99) return Optional.empty();
        ItemStack stack = new ItemStack(item, count);
        if (c.contains("components")) {
            CompoundTag components = c.getCompound("components");
            var ops = registries.createSerializationContext(NbtOps.INSTANCE);
            for (String key : components.getAllKeys()) {
                boolean removed = key.startsWith("!");
                ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                if (typeId == null) continue;
                if (!removed && typeId.toString().equals("minecraft:damage")) {
                    stack.damage = components.getInt(key);
                    continue;
                }
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
                if (type == null) continue;
                if (removed) {
                    stack.patch.put(type, Optional.empty());
                    continue;
                }
                Codec<?> codec = type.codec();
                if (codec == null) continue;
                Optional<?> value = codec.parse(ops, components.get(key)).result();
                if (value.isEmpty()) return Optional.empty();
                stack.patch.put(type, Optional.of(value.get()));
            }
        }
        return Optional.of(stack);
    }

    /** Reads a stack; an empty tag or a bad one gives {@link #EMPTY}. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
