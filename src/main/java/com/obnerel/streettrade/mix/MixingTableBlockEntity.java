package com.obnerel.streettrade.mix;

import com.obnerel.streettrade.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Mixing table state: the ware being mixed, up to eight ingredient kinds,
 * a name tag, the ware's chain of applied ids, and the chosen recipe.
 */
public class MixingTableBlockEntity extends BlockEntity {

    public static final int MAX_KINDS = 8;

    /** Per-kind cap. Loading more of a kind already inside just grows its
     *  stack instead of claiming another of the 8 kinds. */
    public static final int MAX_PER_KIND = 640; // 10 full stacks

    private ItemStack ware = ItemStack.EMPTY; // the mixed ware, or empty
    private final List<ItemStack> ingredients = new ArrayList<>();
    private ItemStack nameTag = ItemStack.EMPTY;
    /** Provenance ids of the ware, oldest first. */
    private final List<ResourceLocation> chain = new ArrayList<>();
    /** False when the ware was set without a known chain. */
    private boolean chainKnown = true;
    private String recipe = "";
    @Nullable private UUID chooser; // whose recipe book the chosen recipe comes from

    public MixingTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MIXING_TABLE.get(), pos, state);
    }

    public ItemStack ware() { return ware; }

    /** Sets the ware; a null chain marks its provenance as unknown. */
    public void setWare(ItemStack stack, @Nullable List<ResourceLocation> knownChain) {
        this.ware = stack;
        this.chain.clear();
        if (knownChain != null) chain.addAll(knownChain);
        // A null chain empties the list and flags it unknown; an empty list stays known.
        this.chainKnown = knownChain != null;
        setChanged();
    }

    public void mixed(ItemStack stack, ResourceLocation ingredient) {
        this.ware = stack;
        // Appends without touching chainKnown, so mixing onto an unknown ware keeps it unknown.
        chain.add(ingredient);
        setChanged();
    }

    public ItemStack takeWare() {
        ItemStack out = ware;
        ware = ItemStack.EMPTY;
        chain.clear();
        // Empty reads as known again.
        chainKnown = true;
        setChanged();
        return out;
    }

    public List<ResourceLocation> chain() { return chain; }

    public boolean chainKnown() { return chainKnown; }

    /** Every ingredient kind, most recently added or activated first. */
    public List<ItemStack> ingredients() { return ingredients; }

    public ItemStack active() { return ingredients.isEmpty() ? ItemStack.EMPTY : ingredients.get(0); }

    public int count(Item item) {
        for (ItemStack s : ingredients) if (s.is(item)) return s.getCount();
        return 0;
    }

    /** Take up to n of this stack in as its own kind; returns how many went in
     *  (0 = at the 8-kind cap and not a kind we already hold, or the kind is
     *  full). The kind's slot rolls to the front. */
    public int addIngredient(ItemStack stack, int n) {
        for (int i = 0; i < ingredients.size(); i++) {
            ItemStack s = ingredients.get(i);
            if (ItemStack.isSameItemSameComponents(s, stack)) {
                // Clamped at 0 so a kind already over the cap (possible only via direct stack
                // edits) never shrinks; at 640 held, a request for 64 takes 0.
                int take = Math.max(0, Math.min(n, MAX_PER_KIND - s.getCount()));
                s.grow(take);
                // Removing then reinserting at 0 keeps kinds unique while making this the active
                // kind, even when nothing was taken.
                ingredients.remove(i);
                ingredients.add(0, s);
                setChanged();
                return take;
            }
        }
        // A new kind is refused at the kind cap, but an existing kind was already matched above,
        // so topping it up still works with 8 kinds held.
        if (ingredients.size() >= MAX_KINDS) return 0;
        int take = Math.min(n, MAX_PER_KIND);
        // Stored as a copy so the caller's stack is never aliased; the caller shrinks its own
        // stack by the returned count.
        ingredients.add(0, stack.copyWithCount(take));
        setChanged();
        return take;
    }

    /** Roll this kind's slot to the front. */
    public void activate(Item item) {
        for (int i = 0; i < ingredients.size(); i++) {
            if (ingredients.get(i).is(item)) {
                // remove(i) returns the stack, so the same object moves to the front without
                // copying.
                ingredients.add(0, ingredients.remove(i));
                setChanged();
                return;
            }
        }
    }

    /** Consume n of this kind; false if there isn't enough. */
    public boolean use(Item item, int n) {
        for (int i = 0; i < ingredients.size(); i++) {
            ItemStack s = ingredients.get(i);
            if (s.is(item)) {
                // All-or-nothing: a short kind is left untouched rather than partly consumed.
                if (s.getCount() < n) return false;
                s.shrink(n);
                // Emptied kinds are dropped so they stop counting toward the 8-kind cap.
                if (s.isEmpty()) ingredients.remove(i);
                setChanged();
                return true;
            }
        }
        // Reached only when the kind is absent; asking for zero or fewer still succeeds.
        return n <= 0;
    }

    /** Take up to one stack of this kind. */
    public ItemStack take(Item item) {
        for (int i = 0; i < ingredients.size(); i++) {
            ItemStack s = ingredients.get(i);
            if (s.is(item)) {
                // Caps at the item's own stack limit, e.g. 130 sugar hands out 64 and leaves 66.
                int n = Math.min(s.getCount(), s.getMaxStackSize());
                ItemStack out = s.copyWithCount(n);
                s.shrink(n);
                if (s.isEmpty()) ingredients.remove(i);
                setChanged();
                return out;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Take up to one stack of the front kind. */
    public ItemStack takeActive() {
        if (ingredients.isEmpty()) return ItemStack.EMPTY;
        ItemStack s = ingredients.get(0);
        int n = Math.min(s.getCount(), s.getMaxStackSize());
        ItemStack out = s.copyWithCount(n);
        s.shrink(n);
        if (s.isEmpty()) ingredients.remove(0);
        setChanged();
        return out;
    }

    public ItemStack nameTag() { return nameTag; }
    public void setNameTag(ItemStack stack) { nameTag = stack; setChanged(); }

    public String recipe() { return recipe; }
    @Nullable public UUID chooser() { return chooser; }

    public void choose(String key, @Nullable UUID player) {
        // A null key is stored as "", which mode() treats as no recipe chosen.
        recipe = key == null ? "" : key;
        chooser = player;
        setChanged();
    }

    /** Everything held as stacks (ware and name tag too); ingredient kinds
     *  split under their item's stack limit. */
    public List<ItemStack> contents() {
        List<ItemStack> all = new ArrayList<>();
        if (!ware.isEmpty()) all.add(ware);
        for (ItemStack s : ingredients) {
            int left = s.getCount();
            while (left > 0) {
                // Splits oversized kinds into legal stacks, e.g. 150 of a 64-limit item yields 64,
                // 64, 22.
                int n = Math.min(left, s.getMaxStackSize());
                all.add(s.copyWithCount(n));
                left -= n;
            }
        }
        if (!nameTag.isEmpty()) all.add(nameTag);
        return all;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (!ware.isEmpty()) tag.put("Ware", ware.save(provider));
        ListTag list = new ListTag();
        for (ItemStack s : ingredients) {
            CompoundTag e = new CompoundTag();
            // Each kind is saved as a single item plus a separate int count, since a held kind may
            // exceed the item's stack limit.
            e.put("Item", s.copyWithCount(1).save(provider));
            e.putInt("Count", s.getCount());
            list.add(e);
        }
        tag.put("Ingredients", list);
        if (!nameTag.isEmpty()) tag.put("NameTag", nameTag.save(provider));
        ListTag ids = new ListTag();
        for (ResourceLocation id : chain) ids.add(StringTag.valueOf(id.toString()));
        tag.put("Chain", ids);
        tag.putBoolean("ChainKnown", chainKnown);
        tag.putString("Recipe", recipe);
        if (chooser != null) tag.putUUID("Chooser", chooser);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A missing key reads as an empty compound, which parses to an empty stack.
        ware = ItemStack.parseOptional(provider, tag.getCompound("Ware"));
        ingredients.clear();
        for (Tag t : tag.getList("Ingredients", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            ItemStack piece = ItemStack.parseOptional(provider, e.getCompound("Item"));
            int n = e.getInt("Count");
            // Entries that are empty, non-positive or past the eighth kind are dropped, and counts
            // are clipped to the per-kind cap, so loaded data keeps the same limits as
            // addIngredient.
            if (!piece.isEmpty() && n > 0 && ingredients.size() < MAX_KINDS)
                ingredients.add(piece.copyWithCount(Math.min(n, MAX_PER_KIND)));
        }
        nameTag = ItemStack.parseOptional(provider, tag.getCompound("NameTag"));
        chain.clear();
        for (Tag t : tag.getList("Chain", Tag.TAG_STRING)) {
            // Unparsable ids are skipped, so the loaded chain can be shorter than the saved one.
            ResourceLocation id = ResourceLocation.tryParse(t.getAsString());
            if (id != null) chain.add(id);
        }
        // Saves without the flag read as known.
        chainKnown = !tag.contains("ChainKnown") || tag.getBoolean("ChainKnown");
        recipe = tag.getString("Recipe");
        chooser = tag.hasUUID("Chooser") ? tag.getUUID("Chooser") : null;
    }
}
