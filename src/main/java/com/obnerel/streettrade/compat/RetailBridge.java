package com.obnerel.streettrade.compat;

import com.obnerel.streettrade.StreetTrade;
import com.obnerel.streettrade.cover.CoverShopBlockEntity;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.tycoonretail.api.RetailAPI;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

/**
 * Registers the cover shop's shelf as a fixture with Tycoon Retail when that mod is
 * installed. Without Retail nothing happens.
 *
 * Everything that knows Retail lives in {@link RetailFixtures}, so it is loaded only when
 * the mod is there; a Retail version without fixture registration is logged and skipped.
 */
public final class RetailBridge {

    /** The registration succeeded. */
    private static boolean fixtures;

    private RetailBridge() {}

    public static void register() {
        // Without Tycoon Retail, RetailFixtures is never touched, so its classes that refer to the
        // Retail API are never loaded.
        if (ModList.get() == null || !ModList.get().isLoaded("tycoonretail")) return;
        try {
            RetailFixtures.register();
            // Set only after the registration returned without a linkage error.
            fixtures = true;
        } catch (LinkageError e) {
            StreetTrade.LOGGER.warn("Street Trade: this Tycoon Retail knows no fixtures of other mods "
                    + "- the cover shop's shelf is not a sales place ({})", e.toString());
        }
    }

    /** Whether the shelf was registered as a fixture with Tycoon Retail. */
    public static boolean fixtures() {
        return fixtures;
    }

    /** The calls into Tycoon Retail - loaded only when the mod is present. */
    private static final class RetailFixtures {

        static void register() {
            RetailAPI.registerFixture(ModBlockEntities.COVER_SHOP.get(), new Adapter());
            StreetTrade.LOGGER.info("Street Trade: the cover shop's shelf registered as a sales place with Tycoon Retail");
        }

        private record Adapter() implements RetailAPI.Fixture {

            @Override
            public List<ItemStack> goods(BlockEntity be) {
                // Block entities other than the cover shop offer no goods, take nothing and accept
                // nothing.
                return be instanceof CoverShopBlockEntity shop ? shop.shelfGoods() : List.of();
            }

            @Override
            public ItemStack take(BlockEntity be, ItemStack like) {
                return be instanceof CoverShopBlockEntity shop ? shop.shelfTake(like) : ItemStack.EMPTY;
            }

            @Override
            public boolean put(BlockEntity be, ItemStack piece) {
                return be instanceof CoverShopBlockEntity shop && shop.shelfPut(piece);
            }

            @Override
            public UUID owner(BlockEntity be) {
                // An owner is reported only for the cover shop; any other block entity yields
                // null.
                return be instanceof CoverShopBlockEntity shop ? shop.owner() : null;
            }

            /** The shelf has no lock of its own. */
            @Override
            public boolean locked(BlockEntity be) {
                return false;
            }

            @Override
            public int places(BlockEntity be) {
                // The shelf always reports six sales places, whatever it currently holds.
                return 6;
            }

            @Override
            public String kind() {
                // The kind name under which the fixture is known to Tycoon Retail.
                return "cover_shop";
            }
        }
    }
}
