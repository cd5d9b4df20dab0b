package com.obnerel.streettrade.packing;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.brand.BrandMark;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.trade.Product;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * What is on the scale.
 *
 * <p>One pan holds one pile: {@link #add} refuses a different product, grade or cut, and the
 * reason is part of its answer.
 */
public class ScaleBlockEntity extends BlockEntity {

    /**
     * The pan's capacity in grams. Sizes heavier than this can never be selected.
     */
    public static final int MAX_BUDS = 64;

    /** Grams on the pan */
    private int buds;
    /** What is on the pan */
    private Product material = Product.WEED;
    /** Of what is on the pan */
    private int grade;
    /** Whose mark goes on the next pack, if anyone's */
    @Nullable private BrandMark brand;
    /** Whether the pile on the pan has been cut */
    private boolean cut;
    /** What the pile is packed up into */
    private PackSize size = PackSize.GRAM;

    public ScaleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SCALE.get(), pos, state);
    }

    protected ScaleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public PackSize size() {
        return size;
    }

    public PackSize cycleSize() {
        // The loop always ends because GRAM weighs 1, which is within MAX_BUDS. For example, from
        // BRICK the next size is KILO at 1000 g, which is skipped, landing on GRAM.
        do {
            size = size.next();
        // Sizes heavier than the pan can hold are skipped
        } while (size.grams() > MAX_BUDS);
        changed();

        return size;
    }

    /**
     * Up to {@code maxPacks} packs of what is on the pan, grade, cut and brand intact. The grams
     * are taken off the pan here; the caller hands the stack out.
     */
    public ItemStack packUp(int maxPacks) {
        // A product with no pack item for this size yields nothing.
        @Nullable Item item = buds > 0 ? material.packItem(size) : null;
        if (item == null) {
            return ItemStack.EMPTY;
        }

        // Only whole packs are made, and leftover grams stay on the pan. For example, 64 g in
        // OUNCE packs gives 2 packs and leaves 8 g.
        int packs = Math.min(maxPacks, buds / size.grams());
        if (packs <= 0) {
            return ItemStack.EMPTY;
        }

        // Grade and cut are read before take(), because emptying the pan clears cut and makes
        // grade() report 0.
        int ofGrade = grade();
        boolean wasCut = cut;
        take(packs * size.grams());

        ItemStack out = Grade.with(new ItemStack(item, packs), ofGrade);
        Brand.withCut(out, wasCut);
        return Brand.withMark(out, brand);
    }

    /** Whose name, if anyone's, goes on what you pack: the claim printed on the bag */
    public @Nullable BrandMark brand() {
        return brand;
    }

    public void setBrand(@Nullable BrandMark mark) {
        brand = mark;
        changed();
    }

    /** Whether the pile on the pan is cut */
    public boolean isCut() {
        return buds > 0 && cut;
    }

    /**
     * Bulks the pile up by the configured per-cent (at least one gram, up to what the pan holds)
     * and lowers its grade by one.
     *
     * @return grams added ({@code -1} empty pan, {@code -3} already cut at the lowest grade,
     * {@code 0} the pan is full)
     */
    public int cutPile() {
        if (buds <= 0) {
            return -1;
        }
        // A cut pile at the lowest grade cannot be cut further
        if (cut && grade() <= 0) {
            return -3;
        }

        // The extra is at least 1 g, so small piles still grow, and it is capped at the free room.
        // For example, 40 g at 25% adds 10 g; at 80% it would add 32 g but is capped at 24 g.
        int extra = Math.min(
            MAX_BUDS - buds,
            Math.max(1, buds * Config.CUT_EXTRA_PERCENT.get() / 100)
        );
        // On a full pan the grade is left unlowered, since nothing was added.
        if (extra <= 0) {
            return 0;
        }

        buds += extra;
        grade = Grade.clamp(grade - 1);
        cut = true;
        changed();

        return extra;
    }

    /**
     * Put packs back on the pan, keeping their grade and cut.
     *
     * @return packs taken: {@code -1} not a pack or a different product, {@code -2} different grade,
     * {@code -3} different cut, {@code -4} mixed, {@code 0} no room
     */
    public int unpack(ItemStack stack, int maxPacks) {
        @Nullable Product.Pack pack = Product.pack(stack);
        if (pack == null) {
            return -1;
        }
        // Mixed packs are not unpacked
        if (Mixing.isMixed(stack)) {
            return -4;
        }

        int grams = pack.size().grams();
        // The raw grade is passed on, and add() clamps it just as the check below does.
        int grade = Grade.of(stack);

        // Same refusals as {@link #add}
        if (buds > 0 && material != pack.product()) {
            return -1;
        }
        if (buds > 0 && this.grade != Grade.clamp(grade)) {
            return -2;
        }
        if (buds > 0 && this.cut != Brand.isCut(stack)) {
            return -3;
        }

        // Only whole packs that fit are taken. For example, with 50 g on the pan, ounces need 28 g
        // but only 14 g is free, so 0 packs are taken.
        int packs = Math.min(maxPacks, (MAX_BUDS - buds) / grams);
        if (packs <= 0) {
            return 0;
        }

        // The checks above already match add(), and the gram count fits the pan, so all of it is
        // added.
        add(pack.product(), grade, packs * grams, Brand.isCut(stack));
        return packs;
    }

    public int buds() {
        return buds;
    }

    public Product material() {
        return material;
    }

    /** @return grams added: {@code -1} for a different product, {@code -2} for a different grade, {@code -3} for a cut pile */
    public int add(Product product, int count) {
        return add(product, 0, count);
    }

    public int grade() {
        // An empty pan has no grade
        return buds > 0 ? grade : 0;
    }
    /** Adds uncut grams of the given grade */
    public int add(Product product, int ofGrade, int count) {
        return add(product, ofGrade, count, false);
    }

    public int add(Product product, int ofGrade, int count, boolean ofCut) {
        // A different product does not go on the same pan
        if (buds > 0 && material != product) {
            return -1;
        }
        // Nor a different grade
        if (buds > 0 && grade != Grade.clamp(ofGrade)) {
            return -2;
        }
        // Nor cut and uncut grams together
        if (buds > 0 && cut != ofCut) {
            return -3;
        }
        // A negative count or a full pan adds nothing and leaves the pile untouched.
        int added = Math.max(0, Math.min(count, MAX_BUDS - buds));
        if (added > 0) {
            // Grade, cut and material are only overwritten when grams go on. On a non-empty pan
            // they already match; on an empty pan they take the new pile's values.
            grade = Grade.clamp(ofGrade);
            cut = ofCut;
            this.material = product;
            this.buds += added;
            changed();
        }
        return added;
    }

    public int take(int count) {
        int taken = Math.max(0, Math.min(count, buds));
        if (taken > 0) {
            buds -= taken;
            // An empty pan is no longer cut
            if (buds == 0) {
                cut = false;
            }

            changed();
        }

        return taken;
    }

    private void changed() {
        setChanged();
        if (level != null) {
            // Syncs the pan to clients through getUpdateTag, so every change must go through here.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Buds", buds);
        tag.putString("Material", material.key());
        tag.putInt("Grade", grade);
        tag.putString("PackSize", size.key());
        if (brand != null) {
            CompoundTag mark = new CompoundTag();
            mark.putString("Name", brand.name());
            mark.putInt("Colour", brand.colour());
            mark.put("Owner", NbtUtils.createUUID(brand.owner()));
            tag.put("Brand", mark);
        }
        // Cut is only written when true; a missing key reads back as false.
        if (cut) {
            tag.putBoolean("Cut", true);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // A saved gram count is clamped to 0..MAX_BUDS.
        this.buds = Math.max(0, Math.min(MAX_BUDS, tag.getInt("Buds")));

        @Nullable Product product = Product.byKey(tag.getString("Material"));
        // Only products that can be weighed stay on the pan; anything else falls back to WEED
        material = product != null && product.weighedItem() != null ? product : Product.WEED;
        grade = Grade.clamp(tag.getInt("Grade"));

        @Nullable PackSize size = PackSize.byKey(tag.getString("PackSize"));
        this.size = size != null ? size : PackSize.GRAM;

        brand = null;
        if (tag.contains("Brand", Tag.TAG_COMPOUND)) {
            CompoundTag mark = tag.getCompound("Brand");
            // A brand saved without an owner loads as no brand at all.
            if (mark.contains("Owner")) {
                brand = new BrandMark(
                    mark.getString("Name"),
                    mark.getInt("Colour"),
                    NbtUtils.loadUUID(mark.get("Owner"))
                );
            }
        }

        // An empty pan never loads as cut, which keeps the same rule take() keeps.
        this.cut = buds > 0 && tag.getBoolean("Cut");
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved state, brand and cut included.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
