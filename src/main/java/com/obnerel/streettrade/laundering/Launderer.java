package com.obnerel.streettrade.laundering;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.village.VillageResidents;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A village launderer: takes all the dirty cash a player carries and hands
 * back clean cash on the spot, keeping a fixed cut rolled when hired.
 */
public final class Launderer {

    private static final String CUT = "CutPercent";

    private Launderer() {}

    /** Rolls the launderer's cut within the configured band and names them. */
    public static void hire(CitizenEntity citizen) {
        CompoundTag data = StreetPeople.data(citizen);
        int min = Config.LAUNDERER_CUT_MIN.get();
        // An inverted band collapses to `min`. This keeps the bound passed to nextInt at least 1.
        int max = Math.max(min, Config.LAUNDERER_CUT_MAX.get());
        data.putInt(CUT, min + citizen.getRandom().nextInt(max - min + 1));
        citizen.setCustomName(Component.translatable("name.streettrade.launderer",
                StreetPeople.firstName(citizen)));
    }

    /** The cut currently charged, clamped to 0..100 percent. */
    public static int cutPercent(CitizenEntity citizen) {
        CompoundTag data = StreetPeople.data(citizen);
        // A citizen with no stored cut gets one rolled the first time it is asked.
        if (!data.contains(CUT)) hire(citizen); // no cut stored yet: roll one
        // A cut outside 0..100, from config or saved data, is clamped here.
        return Math.max(0, Math.min(100, data.getInt(CUT)));
    }

    private static BlockPos home(CitizenEntity citizen) {
        // Falls back to the current position when no anchor is set. Spawned launderers are
        // anchored to the bell, which matches the key used when they are filled.
        BlockPos anchor = citizen.anchor();
        return anchor != null ? anchor : citizen.blockPosition();
    }

    /**
     * Right-clicked: carrying dirty cash, wash all of it minus the cut;
     * otherwise just quote the cut.
     */
    public static boolean interact(CitizenEntity citizen, Player player) {
        int cut = cutPercent(citizen);
        long dirty = MoneyAPI.dirtyCashCarried(player);
        if (dirty <= 0) {
            player.displayClientMessage(Component.translatable("message.streettrade.launderer.offer",
                    citizen.getName(), cut), true);
            return true;
        }
        long taken = MoneyAPI.takeDirtyCash(player, dirty);
        // This uses the amount actually taken, and integer division rounds down. Example: 999
        // cents at a 15% cut gives 999 * 85 / 100 = 849.
        long clean = taken * (100 - cut) / 100;
        for (ItemStack notes : MoneyAPI.cash(clean)) {
            // Notes that don't fit in the inventory are dropped at the player's feet.
            if (!player.addItem(notes)) player.drop(notes, false);
        }
        citizen.playSound(SoundEvents.BOOK_PAGE_TURN, 1f, 1.3f);
        player.displayClientMessage(Component.translatable("message.streettrade.launderer.washed",
                citizen.getName(), MoneyAPI.format(taken), MoneyAPI.format(clean)), true);
        return true;
    }

    /** A launderer died: free their slot. */
    public static void died(ServerLevel server, CitizenEntity citizen) {
        // Must use the same role name and home position that were passed to fill, or the slot
        // stays taken.
        VillageResidents.get(server).release("launderer", home(citizen),
                citizen.getUUID());
    }
}
