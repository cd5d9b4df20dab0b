/*
 * Exposes a dispatch box to the automation system as a machine that never takes input and never
 * runs a round of work. Its only automated action is letting the line pull the last lot from slot
 * 0. Ownership checks go through the AutoCore, whose held items go to the owner on use. Breaking
 * the station turns the lots and any stored cash into drops. The core's state and the mode are
 * saved next to the box's own data under separate keys.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.dispatch.DispatchBoxBlock;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The automation face of the dispatch box. A {@link DispatchBoxBlockEntity}
 * subclass that keeps its lots and cash, owned through the automation core.
 * It accepts nothing from the line; its last lot can be taken from slot 0.
 */
public class DispatchStationBlockEntity extends DispatchBoxBlockEntity implements AutoMachine {

    public static final int MODE_ALL = 0;
    public static final int MODE_ORDERS = 1;

    /**
     * Decides who may use or open the station and holds what use hands out; it is saved under the
     * Auto key and read back in loadAdditional.
     */
    private final AutoCore core = new AutoCore(Config.DISPATCH_STATION, 7);
    /**
     * Kept to MODE_ALL or MODE_ORDERS; loadAdditional maps any other stored value back to
     * MODE_ALL.
     */
    private int mode = MODE_ALL;

    public DispatchStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DISPATCH_STATION.get(), pos, state);
    }

    @Override
    public AutoCore core() {
        return core;
    }

    @Override
    public String machineName() {
        return "dispatch_station";
    }

    @Override
    public List<ItemStack> inputGhosts() {
        return List.of(new ItemStack(ModItems.WEED_BAG.get()));
    }

    @Override
    public ItemStack shownInput(int slot) {
        if (slot != 0 || lots().isEmpty()) return ItemStack.EMPTY;
        // Shows the last entry of lots(); for example, a lot of 200 with a stack limit of 64 shows
        // as 64.
        var lot = lots().get(lots().size() - 1);
        // the view trims the last lot to at most one stack
        return lot.piece().copyWithCount((int) Math.min(lot.count(), lot.piece().getMaxStackSize()));
    }

    @Override
    public int accept(ServerLevel level, int slot, ItemStack stack, boolean simulate) {
        // Returns 0 for every slot and stack, simulated or not, so nothing can ever be inserted.
        return 0;
    }

    @Override
    public boolean ready(ServerLevel level) {
        // ready is always false, which leaves round with nothing to do.
        return false;
    }

    @Override
    public void round(ServerLevel level) {
    }

    /** Prefers the automation core's owner over the box's own. */
    @Override
    @Nullable
    protected UUID legacyOwner() {
        return core.owner() != null ? core.owner() : owner();
    }

    /** Only the owner may use it; everything the core holds is handed over. */
    @Override
    public boolean use(ServerLevel level, ItemStack held, Player player) {
        // A player who does not own the core gets false, and nothing is handed over or marked
        // changed.
        if (!core.ownedBy(player.getUUID())) return false;
        DispatchBoxBlock.handOver(level, this, player, core.takeAll());
        // Marks the entity dirty so the emptied core is saved.
        setChanged();
        return true;
    }

    @Override
    public int mode() {
        return mode;
    }

    @Override
    public List<ItemStack> takeInput(ServerLevel level, int slot, ServerPlayer player) {
        ItemStack out = slot == 0 ? takeLast() : ItemStack.EMPTY;
        // An empty result becomes List.of() rather than a list holding an empty stack.
        return out.isEmpty() ? List.of() : List.of(out);
    }

    @Override
    public boolean locked(Player player) {
        return !core.ownedBy(player.getUUID());
    }

    /** Breaking the station drops its lots and any stored cash as dirty bills. */
    @Override
    public List<ItemStack> contents() {
        if (level instanceof ServerLevel server) retire(server);
        List<ItemStack> out = new ArrayList<>();
        while (!lots().isEmpty()) out.add(takeLast());
        // Only a positive cash amount becomes dirty bills, so zero cash adds no stack.
        long owed = takeCash();
        if (owed > 0) out.addAll(MoneyAPI.dirtyCash(owed));
        return out;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The core's state nests under its own Auto compound, apart from the keys that super
        // writes.
        tag.put("Auto", core.save(registries));
        tag.putInt("Mode", mode);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        core.load(tag.getCompound("Auto"), registries);
        // Anything but MODE_ORDERS, including a missing key read as 0, loads as MODE_ALL.
        mode = tag.getInt("Mode") == MODE_ORDERS ? MODE_ORDERS : MODE_ALL;
    }
}
