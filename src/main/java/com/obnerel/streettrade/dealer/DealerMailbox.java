/*
 * Keeps, per owner UUID, the items, a total of dirty cash and the dealer names left by dealers who
 * died while their owner was offline, stored in the overworld's saved data. Dealer.died files an
 * estate with keep, and the login handler calls deliver, which removes the box, saves at once and
 * gives everything to the player. load and save turn the boxes into one compound keyed by UUID
 * string and back.
 */
package com.obnerel.streettrade.dealer;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.station.StationBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Holds what a dead dealer left for an owner who was offline, and hands it over when that owner
 * next logs in.
 */
@EventBusSubscriber(modid = "streettrade")
public final class DealerMailbox extends SavedData
{
    /**
     * Name of the saved-data file; boxes saved under another name wouldn't be found.
     */
    private static final String ID = "streettrade_dealer_mailbox";

    /** Most stacks one owner's box holds; anything beyond that is returned to the caller. */
    public static final int MAX_STACKS = 256;

    /** What one owner is owed. Keyed by the boss's UUID. */
    static final class Box
    {
        final List<ItemStack> items = new ArrayList<>();
        /**
         * Summed over every death filed for this owner, and turned into dirty cash only on
         * delivery.
         */
        long cash;
        /**
         * One name per filed death, duplicates kept, joined with commas for the login message.
         */
        final List<String> dealers = new ArrayList<>();
    }

    private final Map<UUID, Box> boxes = new HashMap<>();

    public static DealerMailbox get(final ServerLevel level)
    {
        // Always the overworld's storage, so dealers dying in any dimension share one mailbox.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(DealerMailbox::new, DealerMailbox::load), ID);
    }

    /**
     * File a dead dealer's estate. Everything that won't fit is returned, and the caller drops it.
     */
    public List<ItemStack> keep(final UUID owner, final String dealer, final List<ItemStack> goods, final long cash)
    {
        // The limit counts stacks already waiting from earlier deaths: with 250 waiting and 10
        // offered, 6 are kept and 4 come back.
        final Box box = boxes.computeIfAbsent(owner, id -> new Box());
        final List<ItemStack> rest = new ArrayList<>();
        for (ItemStack stack : goods)
        {
            if (stack.isEmpty()) continue;
            if (box.items.size() < MAX_STACKS) box.items.add(stack.copy());
            else rest.add(stack);
        }
        // Negative cash is ignored; the name is recorded even if every stack came back.
        box.cash += Math.max(0L, cash);
        box.dealers.add(dealer);
        setDirty();
        return rest;
    }

    /** Stacks waiting for this player, without taking them. */
    public int waiting(final UUID owner)
    {
        final Box box = boxes.get(owner);
        return box == null ? 0 : box.items.size();
    }

    /** Cash waiting for this player, without taking it. */
    public long cash(final UUID owner)
    {
        final Box box = boxes.get(owner);
        return box == null ? 0L : box.cash;
    }

    /** Hands everything waiting over to the player and names the dealers it came from. Returns
     *  whether anything was waiting. */
    public boolean deliver(final ServerPlayer player)
    {
        // The box is removed before anything is given, so a second call finds nothing.
        final Box box = boxes.remove(player.getUUID());
        if (box == null) return false;

        setDirty();
        // Saved straight away, so the emptied mailbox is on disk before the items reach the
        // player.
        player.server.overworld().getDataStorage().save();

        box.items.forEach(stack -> StationBlock.give(player, stack));
        if (box.cash > 0)
            MoneyAPI.dirtyCash(box.cash).forEach(stack -> StationBlock.give(player, stack));

        player.displayClientMessage(
            Component.translatable("message.streettrade.dealer.died_offline",
                String.join(", ", box.dealers)), false);
        return true;
    }

    /** Delivers the mail when its owner logs in. */
    @SubscribeEvent
    static void onLogin(final PlayerEvent.PlayerLoggedInEvent event)
    {
        // Only server-side players get their mail.
        if (event.getEntity() instanceof ServerPlayer player)
            get(player.serverLevel()).deliver(player);
    }

    private static DealerMailbox load(final CompoundTag tag, final HolderLookup.Provider registries)
    {
        final DealerMailbox mail = new DealerMailbox();
        final CompoundTag boxes = tag.getCompound("Boxes");
        for (String key : boxes.getAllKeys())
        {
            final UUID owner;
            // Keys that aren't valid UUIDs are skipped instead of failing the whole load.
            try { owner = UUID.fromString(key); } catch (IllegalArgumentException e) { continue; }

            final CompoundTag b = boxes.getCompound(key);
            final Box box = new Box();
            final ListTag items = b.getList("Items", Tag.TAG_COMPOUND);
            // Stacks that fail to parse or come out empty are dropped.
            for (int i = 0; i < items.size(); i++)
                ItemStack.parse(registries, items.getCompound(i))
                    .filter(stack -> !stack.isEmpty())
                    .ifPresent(box.items::add);
            box.cash = b.getLong("Cash");
            for (Tag name : b.getList("Dealers", Tag.TAG_STRING))
                box.dealers.add(name.getAsString());

            mail.boxes.put(owner, box);
        }
        return mail;
    }

    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries)
    {
        final CompoundTag boxes = new CompoundTag();
        this.boxes.forEach((owner, box) ->
        {
            final CompoundTag b = new CompoundTag();
            final ListTag items = new ListTag();
            box.items.forEach(stack -> items.add(stack.save(registries)));
            b.put("Items", items);
            b.putLong("Cash", box.cash);
            final ListTag names = new ListTag();
            box.dealers.forEach(n -> names.add(StringTag.valueOf(n)));
            b.put("Dealers", names);
            // The UUID string as key is what load parses back.
            boxes.put(owner.toString(), b);
        });
        tag.put("Boxes", boxes);
        return tag;
    }
}
