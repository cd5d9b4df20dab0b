/*
 * Keeps a planted crop's strain and genes on its block entity and carries them between item
 * components, saved block data and the client. Strain is stored as 0 for any index up to 7 and
 * capped at 127 above that. Both fields are written only when they differ from the default, so
 * missing data reads back as strain 0 and Genes.unpack(0). Components are read when an item's data
 * is applied to the entity and written back when the entity's components are collected. The update
 * tag and packet carry the same fields as the save.
 */
package com.obnerel.streettrade.crop;

import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the strain and genes of a planted crop.
 */
public class WeedCropBlockEntity extends BlockEntity {
    private int strain; // 0 for base strains, otherwise 8..127
    private Genes genes = Genes.NONE;

    public WeedCropBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WEED_CROP.get(), pos, state);
    }

    public int strain() {
        return strain;
    }

    public Genes genes() {
        return genes;
    }

    /**
     * Sets the strain (base strains are stored as 0) and genes, and marks the entity changed.
     */
    public void set(int strainIndex, Genes newGenes) {
        // Index 5 becomes 0, 50 stays 50 and 200 becomes 127; setChanged flags the entity so the
        // change gets saved.
        strain = strainIndex > WeedCropBlock.MAX_STRAIN ? Math.min(Strain.MAX_INDEX, strainIndex) : 0;
        genes = newGenes == null ? Genes.NONE : newGenes;
        setChanged();
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        // A missing strain component becomes 0, and a missing genes component reaches set as null,
        // which becomes Genes.NONE.
        Integer s = input.get(ModComponents.STRAIN.get());
        Genes g = input.get(ModComponents.GENES.get());
        set(s == null ? 0 : s, g);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Skips default values, so a crop with strain 0 and no genes adds no components.
        if (strain > 0) components.set(ModComponents.STRAIN.get(), strain);
        if (!genes.isNone()) components.set(ModComponents.GENES.get(), genes);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Omitted keys read back through getInt as 0, which loadAdditional maps to the same
        // defaults.
        if (strain > 0) tag.putInt("Strain", strain);
        if (!genes.isNone()) tag.putInt("Genes", genes.pack());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clamped like set().
        int s = tag.getInt("Strain");
        // Stored 5 loads as 0, and stored 300 loads as 127.
        strain = s > WeedCropBlock.MAX_STRAIN ? Math.min(Strain.MAX_INDEX, s) : 0;
        genes = Genes.unpack(tag.getInt("Genes"));
    }

    // Sends strain and genes to the client.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Reuses saveAdditional, so the client tag carries exactly the saved Strain and Genes
        // fields.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) fills the packet from getUpdateTag, so block updates carry the same strain
        // and genes data.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
