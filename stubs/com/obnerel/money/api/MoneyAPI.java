// Stand-in for the money mod's MoneyAPI, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money.api;

import com.obnerel.money.bank.Bank;
import com.obnerel.money.cash.CashItem;
import com.obnerel.money.cash.PurseItem;
import com.obnerel.money.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Money: cash carried as note items (clean or dirty, down to one cent) and in purses, and bank
 * accounts kept per {@link AccountId}. All amounts are cents.
 */
public final class MoneyAPI {

    private static final List<DirtyDepositListener> DIRTY_DEPOSIT = new CopyOnWriteArrayList<>();

    private MoneyAPI() {
    }

    // --- display ---

    /** "$1,234.56", or "$11" for whole dollars; negative amounts get a leading minus. */
    public static String format(long cents) {
        String sign = cents < 0 ? "-" : "";
        long abs = Math.abs(cents);
        long dollars = abs / 100;
        long rest = abs % 100;
        return sign + "$" + String.format(Locale.ROOT, "%,d", dollars)
                + (rest != 0 ? String.format(Locale.ROOT, ".%02d", rest) : "");
    }

    // --- cash as items ---

    /** Clean note stacks adding up to exactly {@code cents} (empty for 0 or less). */
    public static List<ItemStack> cash(long cents) {
        return notes(cents, false);
    }

    /** Dirty note stacks adding up to exactly {@code cents} (empty for 0 or less). */
    public static List<ItemStack> dirtyCash(long cents) {
        return notes(cents, true);
    }

    private static List<ItemStack> notes(long cents, boolean dirty) {
        List<ItemStack> out = new ArrayList<>();
        long left = cents;
        for (long value : ModItems.DENOMINATIONS) {
            if (left < value) continue;
            long count = left / value;
            left -= count * value;
            CashItem item = ModItems.note(value, dirty);
            int max = Math.max(1, new ItemStack(item).getMaxStackSize());
            while (count > 0) {
                int n = (int) Math.min(count, max);
                out.add(new ItemStack(item, n));
                count -= n;
            }
        }
        return out;
    }

    /** Value of the whole stack (count times the note's value); 0 for anything but cash. */
    public static long cashValue(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof CashItem note)) return 0L;
        return note.value() * stack.getCount();
    }

    /** Whether the stack is dirty cash. */
    public static boolean isDirty(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof CashItem note && note.dirty();
    }

    /** All cash on the player: clean and dirty notes plus every purse's balance. */
    public static long cashCarried(Player player) {
        long sum = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            sum += cashValue(s) + PurseItem.balance(s);
        }
        return sum;
    }

    /** Dirty cash on the player: dirty notes plus the purses' dirty balances. */
    public static long dirtyCashCarried(Player player) {
        long sum = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (isDirty(s)) sum += cashValue(s);
            sum += PurseItem.dirtyBalance(s);
        }
        return sum;
    }

    /**
     * Pays {@code cents} out of the cash carried: clean notes first, then dirty notes, then purses;
     * a note larger than what is still owed is broken and the change (of its kind) handed back.
     * Takes nothing and returns false when the player carries too little.
     */
    public static boolean payCash(Player player, long cents) {
        if (cents <= 0) return true;
        if (cashCarried(player) < cents) return false;
        long left = cents;
        left = takeNotes(player, left, false);
        left = takeNotes(player, left, true);
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof PurseItem) {
                left -= PurseItem.withdrawClean(s, left);
                left -= PurseItem.withdrawDirty(s, left);
            }
        }
        if (left > 0 && !breakNote(player, left, false)) breakNote(player, left, true);
        inv.setChanged();
        return true;
    }

    /**
     * Takes up to {@code max} of dirty cash (notes, then purses), breaking a note for change when
     * needed. Returns what was taken.
     */
    public static long takeDirtyCash(Player player, long max) {
        if (max <= 0) return 0L;
        long want = Math.min(max, dirtyCashCarried(player));
        long left = takeNotes(player, want, true);
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof PurseItem) left -= PurseItem.withdrawDirty(s, left);
        }
        if (left > 0 && breakNote(player, left, true)) left = 0;
        inv.setChanged();
        return want - left;
    }

    /** Removes every piece of dirty cash (notes and purse balances); returns the amount. */
    public static long seizeDirtyCash(Player player) {
        long taken = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (isDirty(s)) {
                taken += cashValue(s);
                inv.setItem(i, ItemStack.EMPTY);
            } else if (s.getItem() instanceof PurseItem) {
                taken += PurseItem.withdrawDirty(s, Long.MAX_VALUE);
            }
        }
        inv.setChanged();
        return taken;
    }

    /** Takes whole notes of one kind, largest first, never more than {@code left}; returns what is still owed. */
    private static long takeNotes(Player player, long left, boolean dirty) {
        Inventory inv = player.getInventory();
        for (long value : ModItems.DENOMINATIONS) {
            for (int i = 0; i < inv.getContainerSize() && left >= value; i++) {
                ItemStack s = inv.getItem(i);
                if (!(s.getItem() instanceof CashItem note) || note.dirty() != dirty || note.value() != value) continue;
                int n = (int) Math.min(s.getCount(), left / value);
                if (n <= 0) continue;
                s.shrink(n);
                if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
                left -= n * value;
            }
        }
        return left;
    }

    /**
     * Breaks the smallest note of a kind worth more than {@code owed}, handing back the change in
     * the same kind. Returns false when there is no such note.
     */
    private static boolean breakNote(Player player, long owed, boolean dirty) {
        Inventory inv = player.getInventory();
        int best = -1;
        long bestValue = Long.MAX_VALUE;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof CashItem note && note.dirty() == dirty
                    && note.value() > owed && note.value() < bestValue) {
                best = i;
                bestValue = note.value();
            }
        }
        if (best < 0) return false;
        ItemStack s = inv.getItem(best);
        s.shrink(1);
        if (s.isEmpty()) inv.setItem(best, ItemStack.EMPTY);
        give(player, notes(bestValue - owed, dirty));
        return true;
    }

    /** Puts stacks into the inventory; what does not fit is dropped at the player. */
    private static void give(Player player, List<ItemStack> stacks) {
        for (ItemStack s : stacks) {
            player.getInventory().add(s);
            if (!s.isEmpty()) player.drop(s, false);
        }
    }

    // --- the bank ---

    /** The player's personal account. */
    public static AccountId accountOf(Player player) {
        return AccountId.ofPlayer(player.getUUID());
    }

    /** The player's bank balance (0 off the server). */
    public static long balance(Player player) {
        MinecraftServer server = player.getServer();
        return server == null ? 0L : balance(server, accountOf(player));
    }

    /** An account's balance; 0 for an account never booked. */
    public static long balance(MinecraftServer server, AccountId account) {
        return Bank.get(server).balance(account);
    }

    /** Credits an account (any account, its owner online or not). Fails for a negative amount. */
    public static TransactionResult deposit(MinecraftServer server, AccountId account, long cents) {
        Bank bank = Bank.get(server);
        if (cents < 0) return TransactionResult.failed(bank.balance(account));
        return TransactionResult.ok(cents, bank.credit(account, cents));
    }

    /** Debits an account; fails, booking nothing, when it holds too little. */
    public static TransactionResult withdraw(MinecraftServer server, AccountId account, long cents) {
        Bank bank = Bank.get(server);
        if (!bank.debit(account, cents)) return TransactionResult.failed(bank.balance(account));
        return TransactionResult.ok(cents, bank.balance(account));
    }

    /** Debits the player's bank account. */
    public static TransactionResult charge(Player player, long cents) {
        MinecraftServer server = player.getServer();
        if (server == null) return TransactionResult.failed(0L);
        return withdraw(server, accountOf(player), cents);
    }

    /** Credits the player's bank account. */
    public static TransactionResult pay(Player player, long cents) {
        MinecraftServer server = player.getServer();
        if (server == null) return TransactionResult.failed(0L);
        return deposit(server, accountOf(player), cents);
    }

    /** Registers a listener told whenever a player banks dirty cash at an ATM. */
    public static void addDirtyDepositListener(DirtyDepositListener listener) {
        DIRTY_DEPOSIT.add(listener);
    }

    /**
     * An ATM deposit: every note the player carries goes into their account, and the dirty part
     * is reported to the dirty-deposit listeners. Returns the cents banked.
     */
    public static long bankCash(ServerPlayer player, BlockPos atm) {
        long clean = 0;
        long dirty = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!(s.getItem() instanceof CashItem)) continue;
            if (isDirty(s)) dirty += cashValue(s);
            else clean += cashValue(s);
            inv.setItem(i, ItemStack.EMPTY);
        }
        inv.setChanged();
        long total = clean + dirty;
        if (total > 0) deposit(player.server, accountOf(player), total);
        if (dirty > 0) {
            for (DirtyDepositListener l : DIRTY_DEPOSIT) l.onDirtyDeposit(player, atm, dirty);
        }
        return total;
    }
}
