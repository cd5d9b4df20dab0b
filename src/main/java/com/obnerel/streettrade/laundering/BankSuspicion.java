package com.obnerel.streettrade.laundering;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.customer.CustomerSpawner;
import com.obnerel.streettrade.police.VillageHeat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The bank is watching. This remembers, per player, how much dirty cash
 * they have been depositing lately, decaying with a configured half-life.
 * Depositing under the safe amount goes unnoticed; above it each deposit
 * may be reported: the depositor is fined a share of the deposit and the
 * village's heat rises.
 */
public final class BankSuspicion extends SavedData {

    /**
     * Saved-data key under the overworld's storage. Renaming it loses every stored record.
     */
    private static final String ID = "streettrade_bank_suspicion";
    /**
     * One in-game day in ticks.
     */
    private static final long DAY = 24000L;
    /** Watched amounts below this (in cents) are dropped on save. */
    private static final double FORGET_BELOW = 1;

    /**
     * Keyed by player UUID. Each entry holds the total as it stood at game time `at`, not yet
     * decayed.
     */
    private final Map<UUID, Entry> players = new HashMap<>();

    public static BankSuspicion get(ServerLevel level) {
        // Always stored on the overworld, so one record per player is shared by every dimension.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(BankSuspicion::new, BankSuspicion::load), ID);
    }

    private record Entry(double cents, long at) {}

    /** A player's decayed watched total at the level's current game time. */
    public double watched(ServerLevel level, UUID player) {
        Entry entry = players.get(player);
        if (entry == null) return 0;
        // Elapsed time is clamped at zero, so a game time earlier than `at` never grows the total.
        double days = Math.max(0L, level.getGameTime() - entry.at()) / (double) DAY;
        // The floor keeps the exponent finite when the half-life is configured as zero. Example:
        // 1000 cents watched two days ago with a one-day half-life gives 250.
        double halfLife = Math.max(0.05, Config.BANK_MEMORY_HALF_LIFE_DAYS.get());
        return entry.cents() * Math.pow(0.5, days / halfLife);
    }

    /** Chance the bank will report one more dirty deposit, given what is watched. */
    public static double reportChance(double watchedCents) {
        // Example: safe $50 and scale $100 make watched 15000 cents give (15000 - 5000) / 10000 =
        // 1.0, which is then capped at the configured maximum.
        double safe = Config.BANK_SAFE_DOLLARS.get() * 100.0;
        double scale = Math.max(1.0, Config.BANK_SCALE_DOLLARS.get() * 100.0);
        // Below the safe amount the chance is 0, never negative.
        return Math.max(0, Math.min(Config.BANK_MAX_CHANCE.get(),
                (watchedCents - safe) / scale));
    }

    /**
     * A player's dirty deposit just landed. Extends their watched total;
     * if this deposit is reported, the fine is charged, the village heat
     * rises, and the player's record starts over.
     */
    public static void onDirtyDeposit(ServerPlayer player, BlockPos atm, long dirtyCents) {
        ServerLevel level = player.serverLevel();
        BankSuspicion data = get(level);
        // The whole new deposit counts toward its own roll.
        double watched = data.watched(level, player.getUUID()) + dirtyCents;

        double chance = reportChance(watched);
        if (level.getRandom().nextDouble() < chance) {
            // A report wipes the record, so suspicion starts again from zero.
            data.players.remove(player.getUUID());
            data.setDirty();
            long fine = Math.round(dirtyCents * Config.BANK_FINE_PERCENT.get() / 100.0);
            // The fine is capped at the current balance, so it never pushes the balance below
            // zero. Nothing is charged at a zero balance.
            long paid = Math.min(fine, MoneyAPI.balance(player));
            if (paid > 0) MoneyAPI.charge(player, paid);
            VillageHeat.get(level).add(level, CustomerSpawner.villageHome(level, atm),
                    Config.BANK_HEAT.get());
            player.displayClientMessage(Component.translatable("message.streettrade.bank.reported",
                    MoneyAPI.format(dirtyCents), MoneyAPI.format(paid)), false);
        } else {
            // The decayed total plus this deposit is stored with the current time. Later decay
            // starts from here.
            data.players.put(player.getUUID(), new Entry(watched, level.getGameTime()));
            data.setDirty();
            if (chance > 0) {
                player.displayClientMessage(
                        Component.translatable("message.streettrade.bank.noticed"), true);
            }
        }
    }

    private static BankSuspicion load(CompoundTag tag, HolderLookup.Provider registries) {
        BankSuspicion data = new BankSuspicion();
        // Entries without a player UUID are skipped.
        for (Tag t : tag.getList("Players", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            if (entry.hasUUID("Player")) {
                data.players.put(entry.getUUID("Player"),
                        new Entry(entry.getDouble("Cents"), entry.getLong("At")));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        players.forEach((id, entry) -> {
            // Totals under one cent are left out of the file but stay in memory until the next
            // load.
            if (entry.cents() < FORGET_BELOW) return;
            CompoundTag out = new CompoundTag();
            out.putUUID("Player", id);
            out.putDouble("Cents", entry.cents());
            out.putLong("At", entry.at());
            list.add(out);
        });
        tag.put("Players", list);
        return tag;
    }
}
