package com.obnerel.streettrade.guide;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Grants the Guide Book (a Patchouli book) to each player once, on first
 * login.
 *
 * <p>The item form is assembled by hand: Patchouli's guide book item, with
 * this mod's book id in its {@code patchouli:book} component.
 */
@EventBusSubscriber(modid = "streettrade")
public final class GuideBook {

    /**
     * Checked against the item registry before any stack is built, so a world without Patchouli
     * yields no book rather than an unparseable stack.
     */
    private static final ResourceLocation PATCHOULI_BOOK =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final String BOOK_ID = "streettrade:guide";
    private static final String GIVEN_TAG = "streettrade_guide_given";

    private GuideBook() {
    }

    @SubscribeEvent
    static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The flag lives in a nested "PlayerPersisted" compound. If that compound is missing,
        // getCompound returns a new detached tag, which is why it is put back onto the root after
        // writing.
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        if (persisted.getBoolean(GIVEN_TAG)) {
            return;
        }

        // Only marked as given once a book was actually created.
        create(player.registryAccess()).ifPresent(book -> {
            // When the inventory is full the book is dropped at the player instead, so it is never
            // lost and the flag can still be set.
            if (!player.getInventory().add(book)) {
                player.drop(book, false);
            }
            persisted.putBoolean(GIVEN_TAG, true);
            root.put("PlayerPersisted", persisted);
        });
    }

    /**
     * A Guide Book preset to this mod's book, ready for a player's inventory.
     * Empty if Patchouli's item is missing or the stack cannot be parsed.
     */
    public static Optional<ItemStack> create(HolderLookup.Provider registries) {
        if (!BuiltInRegistries.ITEM.containsKey(PATCHOULI_BOOK)) {
            return Optional.empty();
        }

        // The stack is built as its saved form (id, count, components) and parsed, because the
        // book id is a Patchouli component with no typed accessor here.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", PATCHOULI_BOOK.toString());
        tag.putInt("count", 1);
        CompoundTag components = new CompoundTag();
        components.putString("patchouli:book", BOOK_ID);
        tag.put("components", components);
        return ItemStack.parse(registries, tag);
    }
}
