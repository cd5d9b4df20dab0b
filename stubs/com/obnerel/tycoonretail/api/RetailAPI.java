// Stand-in for the retail mod's RetailAPI, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycoonretail.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/** Retail: block entities that shoppers can buy from or stock, registered by type. */
public final class RetailAPI {

    private static final Map<BlockEntityType<?>, Fixture> FIXTURES = new LinkedHashMap<>();

    private RetailAPI() {
    }

    /** Makes every block entity of this type a sales place (a later fixture for the type replaces it). */
    public static synchronized void registerFixture(BlockEntityType<?> type, Fixture fixture) {
        FIXTURES.put(type, fixture);
    }

    /** The fixture registered for the type, or null. */
    public static synchronized @Nullable Fixture fixture(BlockEntityType<?> type) {
        return FIXTURES.get(type);
    }

    /** The fixture of a block entity's type, or null. */
    public static @Nullable Fixture fixture(BlockEntity blockEntity) {
        return fixture(blockEntity.getType());
    }

    /** Every registered fixture by type. */
    public static synchronized Map<BlockEntityType<?>, Fixture> fixtures() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(FIXTURES));
    }

    /** A shelf that shoppers use. */
    public interface Fixture {

        /** What is on offer (copies). */
        List<ItemStack> goods(BlockEntity blockEntity);

        /** Takes one piece like {@code like}; empty when there is none. */
        ItemStack take(BlockEntity blockEntity, ItemStack like);

        /** Puts a piece on the shelf; false when it does not fit. */
        boolean put(BlockEntity blockEntity, ItemStack stack);

        /** Whose shelf it is, or null. */
        @Nullable UUID owner(BlockEntity blockEntity);

        /** Whether shoppers must leave it alone. */
        boolean locked(BlockEntity blockEntity);

        /** How many places the shelf has. */
        int places(BlockEntity blockEntity);

        /** A short name of the kind of fixture. */
        String kind();
    }
}
