// Stand-in for NeoForge's RegisterCapabilitiesEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Mod-bus event in which mods attach capability providers; the capabilities keep them. */
public class RegisterCapabilitiesEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {

    /** Starts with NeoForge's own providers: item handlers over the vanilla container block entities. */
    public RegisterCapabilitiesEvent() {
        registerBlockEntity(Capabilities.ItemHandler.BLOCK, net.minecraft.world.level.block.entity.BlockEntityType.HOPPER,
                (be, side) -> new net.neoforged.neoforge.items.wrapper.InvWrapper(be));
        registerBlockEntity(Capabilities.ItemHandler.BLOCK, net.minecraft.world.level.block.entity.BlockEntityType.DISPENSER,
                (be, side) -> new net.neoforged.neoforge.items.wrapper.InvWrapper(be));
    }

    /** Offers the capability on each of the blocks through the provider. */
    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        if (blocks.length == 0) throw new IllegalArgumentException("No blocks given for " + capability);
        for (Block block : blocks) capability.addProvider(block, provider);
    }

    /** Offers the capability on every block entity of the type through the provider. */
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
                                                                    ICapabilityProvider<? super BE, C, T> provider) {
        capability.addProvider(type, provider);
    }

    public boolean isBlockRegistered(BlockCapability<?, ?> capability, Block block) {
        return capability.hasProvider(block);
    }
}
