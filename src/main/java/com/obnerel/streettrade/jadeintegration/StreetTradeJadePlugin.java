/*
 * Registers one shared TradeInfoProvider instance with Jade in two roles: as a block data provider
 * for eleven block-entity classes, which gathers their state on the server for Jade to send to the
 * client, and as a block component for fourteen block classes, which draws the tooltip. Jade keys
 * the data side by block-entity class and the component side by block class, so the two lists are
 * kept separately and need not pair up one to one. Because the same instance fills both roles,
 * TradeInfoProvider has to satisfy both the data-provider and the component-provider types these
 * calls accept.
 */
package com.obnerel.streettrade.jadeintegration;

import com.obnerel.streettrade.automation.AutoMachineBlock;
import com.obnerel.streettrade.automation.SeedBreederBlockEntity;
import com.obnerel.streettrade.coca.CocaCropBlock;
import com.obnerel.streettrade.crop.WeedCropBlock;
import com.obnerel.streettrade.drying.DryingRackBlock;
import com.obnerel.streettrade.drying.DryingRackBlockEntity;
import com.obnerel.streettrade.dryroom.DryRoomBlock;
import com.obnerel.streettrade.dryroom.DryRoomBlockEntity;
import com.obnerel.streettrade.greenhouse.GreenhouseBlock;
import com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity;
import com.obnerel.streettrade.hash.HashPressBlock;
import com.obnerel.streettrade.hash.HashPressBlockEntity;
import com.obnerel.streettrade.hash.SieveBlock;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.lab.PillPressBlock;
import com.obnerel.streettrade.lab.PillPressBlockEntity;
import com.obnerel.streettrade.mix.MixingTableBlock;
import com.obnerel.streettrade.mix.MixingTableBlockEntity;
import com.obnerel.streettrade.packing.ScaleBlock;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.plant.PlantBlock;
import com.obnerel.streettrade.plant.PlantBlockEntity;
import com.obnerel.streettrade.shrooms.GrowBoxBlock;
import com.obnerel.streettrade.station.StationBlock;
import com.obnerel.streettrade.station.StationBlockEntity;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/** Jade: the mod's blocks and block entities show their state through {@link TradeInfoProvider}. */
@WailaPlugin
public class StreetTradeJadePlugin implements IWailaPlugin {

    /**
     * Common-side registration: each block-entity class listed here gets TradeInfoProvider as its
     * data provider, so its state is collected for the tooltip; a block entity missing from this
     * list contributes no collected data.
     */
    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, StationBlockEntity.class);
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, DryingRackBlockEntity.class);
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, DryRoomBlockEntity.class);
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, GreenhouseBlockEntity.class);
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, PlantBlockEntity.class);
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, SieveBlockEntity.class);
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, HashPressBlockEntity.class);
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, PillPressBlockEntity.class);
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, ScaleBlockEntity.class);
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, MixingTableBlockEntity.class);
        registration.registerBlockDataProvider(TradeInfoProvider.INSTANCE, SeedBreederBlockEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Components attach by block class, not by block entity; a block listed here whose entity
        // is absent from register still gets its tooltip component, just without server-collected
        // data.
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, WeedCropBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, GrowBoxBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, CocaCropBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, StationBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, DryingRackBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, DryRoomBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, GreenhouseBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, PlantBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, SieveBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, HashPressBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, PillPressBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, ScaleBlock.class);
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, MixingTableBlock.class);
        // A new machine block has to be added here to get a tooltip at all, and its block entity
        // added in register if its lines need server-side state.
        registration.registerBlockComponent(TradeInfoProvider.INSTANCE, AutoMachineBlock.class);
    }
}
