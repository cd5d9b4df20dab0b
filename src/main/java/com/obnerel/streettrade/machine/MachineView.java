/*
 * Declares what a machine must provide to MachineMenu: field specs and a panel name fixed at open,
 * stacks and values read at each refresh, and insert, take and press hooks called from server-side
 * clicks. The menu clamps every value it reads before syncing it, so implementations may return
 * out-of-range numbers. Optional values default to the markers for hidden or none, so a simple
 * machine only implements the required methods.
 */
package com.obnerel.streettrade.machine;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * One machine's menu state, behind the single machine-interface screen. The {@linkplain Field field specs}
 * (kind + ghost stack) go to the client in the open-screen packet; the shown stacks and values are mirrored
 * by the menu on the server.
 */
public interface MachineView {

    /** Which side of the machine a field is. */
    enum Kind { INPUT, OUTPUT }

    /** One field slot: its kind plus the ghost stack sent to the client with the open. */
    record Field(Kind kind, ItemStack ghost) {}

    /** Whether the machine behind this view still exists. */
    boolean alive();

    /**
     * Whether {@code be} is still the live block entity in its world: it has a level, isn't removed, its position
     * is loaded, and the level's block entity there is this exact object.
     */
    static boolean alive(BlockEntity be) {
        // The identity check makes a replaced block entity at the same position count as not
        // alive, which closes menus opened on the old one.
        Level level = be.getLevel();
        return level != null && !be.isRemoved() && level.isLoaded(be.getBlockPos())
                && level.getBlockEntity(be.getBlockPos()) == be;
    }

    /** Panel name. */
    String name();

    /**
     * Field i is menu slot i; the menu refuses an empty list or one with more than eight fields.
     */
    List<Field> fields();

    /** The stack to display in {@code field}; {@code now} is the game time. */
    ItemStack shown(int field, long now);

    /** Offers {@code stack} to the machine; returns how much was taken. Server side only. */
    int insert(ItemStack stack, ServerPlayer player);

    /**
     * Offers {@code stack} through a click on {@code field}; returns how much was taken. Delegates to
     * {@link #insert} unless overridden.
     */
    default int insertInto(int field, ItemStack stack, ServerPlayer player) {
        // By default the clicked field is ignored, and the stack goes wherever insert places it.
        return insert(stack, player);
    }

    /** Whether a right-click with a carried stack offers a single piece rather than the whole stack. */
    default boolean rightClickPutsOne() { return false; }

    /** Empties {@code field}, returning the stacks taken (may be empty). Server side only. */
    List<ItemStack> take(int field, ServerPlayer player);

    /** What the machine is doing at game time {@code now}. */
    MachineStatus status(long now);

    /** Progress of the current cycle, shown as 0..1000, or {@code -1} when there is none. */
    int progress(long now);

    /** Minutes left in the current cycle or cure. */
    int minutes(long now);

    /** The machine's mode, {@code 0} by default. */
    default int mode() { return 0; }
    /** The last completed cycle's good output, {@code < 0} until there has been one. */
    default int lastGood() { return -1; }
    /** The last completed cycle's waste. */
    default int lastWaste() { return 0; }
    /** An info value for the panel; {@code < 0} when there's nothing to show. */
    default int info() { return -1; }
    /** How {@link #info} is to be shown. */
    default int infoKind() { return 0; }
    /** An extra value for the panel; {@code < 0} keeps that line hidden. */
    default int extra() { return -1; }

    /** How many menu buttons this machine has; the menu allows at most two. */
    int buttons();

    /** A button was clicked. Server side only. */
    void press(int button, ServerPlayer player);
}
