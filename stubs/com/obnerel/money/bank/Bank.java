// Stand-in for the money mod's bank ledger, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money.bank;

import com.obnerel.money.api.AccountId;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Every account's balance in cents, kept with the overworld's saved data. */
public final class Bank extends SavedData {

    public static final String ID = "money_bank";

    private final Map<AccountId, Long> balances = new LinkedHashMap<>();

    public Bank() {
    }

    /** The server's bank, created on first use. */
    public static Bank get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Bank::new, Bank::load), ID);
    }

    /** Balance in cents; 0 for an account never booked. */
    public long balance(AccountId account) {
        return balances.getOrDefault(account, 0L);
    }

    /** Credits the account; a non-positive amount books nothing. */
    public long credit(AccountId account, long cents) {
        if (cents > 0) {
            balances.merge(account, cents, Math::addExact);
            setDirty();
        }
        return balance(account);
    }

    /** Debits the account when it holds enough; returns whether it did. */
    public boolean debit(AccountId account, long cents) {
        if (cents < 0) return false;
        long have = balance(account);
        if (have < cents) return false;
        if (cents > 0) {
            balances.put(account, have - cents);
            setDirty();
        }
        return true;
    }

    /** All accounts, read-only. */
    public Map<AccountId, Long> accounts() {
        return java.util.Collections.unmodifiableMap(balances);
    }

    public static Bank load(CompoundTag tag, HolderLookup.Provider registries) {
        Bank bank = new Bank();
        ListTag list = tag.getList("Accounts", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            AccountId id = AccountId.parse(entry.getString("Id"));
            if (id != null) bank.balances.put(id, entry.getLong("Balance"));
        }
        return bank;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        balances.forEach((id, cents) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", id.toString());
            entry.putLong("Balance", cents);
            list.add(entry);
        });
        tag.put("Accounts", list);
        return tag;
    }
}
