/*
 * Adapts a mixing table block entity to the machine view interface, mapping five slots and two
 * buttons onto the table's state and onto static helpers in MixingTableBlock. The ingredient that
 * applies next is never stored here; it is recomputed through MixingTableBlock.next on each call,
 * so slots 1 and 3, take and status all follow it together. Status, mode and info condense the
 * table into numbers for the view: readiness against the ware's cost, the chosen recipe's place in
 * its chooser's book, and the ware's strength and addiction.
 */
package com.obnerel.streettrade.mix;

import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A mixing table as a machine view:
 *
 *  - slot 0 — the ware.
 *  - slot 1 — the next ingredient to apply.
 *  - slot 2 — the name tag.
 *  - slot 3 — the other held ingredients, cycling.
 *  - slot 4 — preview of the mix; taking it takes the ware.
 *  - buttons — mix (0) and step to the next recipe (1).
 */
public record MixingTableView(MixingTableBlockEntity table, ServerLevel level)
        implements MachineView {

    public static final int INFO_MIX = 8;
    static final long TURN_TICKS = 40; // ~2s per ingredient

    @Override public boolean alive() { return MachineView.alive(table); }
    @Override public String name() { return "mixing_table"; }

    @Override
    public List<Field> fields() {
        return List.of(
                new Field(Kind.INPUT, new ItemStack(ModItems.WEED_BAG.get())), // 0 ware
                new Field(Kind.INPUT, new ItemStack(Items.SUGAR)),             // 1 next ingredient
                new Field(Kind.INPUT, new ItemStack(Items.NAME_TAG)),          // 2 name tag
                new Field(Kind.INPUT, new ItemStack(Items.GLOW_BERRIES)),      // 3 other ingredients
                new Field(Kind.OUTPUT, ItemStack.EMPTY));                      // 4 mix preview
    }

    /** One of the held kinds other than the next one, switching every
     *  TURN_TICKS; empty when there is none. */
    ItemStack other(long gameTime) {
        Item next = MixingTableBlock.next(level, table);
        List<ItemStack> others = table.ingredients().stream()
                .filter(s -> !s.isEmpty() && !s.is(next)).toList();
        if (others.isEmpty()) return ItemStack.EMPTY;
        // Rotates through the non-next kinds by time, e.g. three others at gameTime 250 gives 250
        // / 40 = 6 and floorMod(6, 3) = 0, so the first shows; floorMod keeps the index
        // non-negative.
        return others.get(Math.floorMod(gameTime / TURN_TICKS, others.size()));
    }

    @Override
    public ItemStack shown(int field, long gameTime) {
        return switch (field) {
            // A copy is shown, so edits to the displayed stack do not reach the table's own ware.
            case 0 -> table.ware().copy();
            case 1 -> {
                Item next = MixingTableBlock.next(level, table);
                if (next == null) yield ItemStack.EMPTY;
                int n = table.count(next);
                // A kind can hold up to 640, so the shown count is capped at 99; with none held
                // the item still shows singly to name what applies next.
                yield n <= 0 ? new ItemStack(next) : new ItemStack(next, Math.min(99, n));
            }
            case 2 -> table.nameTag().copy();
            case 3 -> {
                ItemStack other = other(gameTime);
                yield other.isEmpty() ? ItemStack.EMPTY
                        : other.copyWithCount(Math.min(99, other.getCount()));
            }
            case 4 -> MixingTableBlock.preview(level, table);
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public int insert(ItemStack stack, ServerPlayer player) {
        // Insertion works on a copy, so the caller's stack is not changed here; the sound plays
        // only when something went in.
        int moved = MixingTableBlock.insert(level, table, stack.copy(), player);
        if (moved > 0) {
            level.playSound(null, table.getBlockPos(), SoundEvents.BUNDLE_INSERT,
                    SoundSource.BLOCKS, 0.7F, 1.1F);
        }
        return moved;
    }

    @Override
    public List<ItemStack> take(int field, ServerPlayer player) {
        ItemStack stack = switch (field) {
            // Taking the preview hands back the unmixed ware, and takeWare also clears the chain
            // and resets it to known.
            case 0, 4 -> table.takeWare();
            case 1 -> {
                Item next = MixingTableBlock.next(level, table);
                // The table gives at most one stack-limit's worth, so a kind holding more keeps
                // the remainder.
                yield next == null ? ItemStack.EMPTY : table.take(next);
            }
            case 2 -> {
                ItemStack tag = table.nameTag();
                table.setNameTag(ItemStack.EMPTY);
                yield tag;
            }
            case 3 -> {
                // Game time is read at take time, so the kind removed is the one shown during the
                // current two-second turn.
                ItemStack other = other(level.getGameTime());
                yield other.isEmpty() ? ItemStack.EMPTY : table.take(other.getItem());
            }
            default -> ItemStack.EMPTY;
        };
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    @Override
    public MachineStatus status(long gameTime) {
        MachineStatus status;
        if (table.ware().isEmpty()) status = MachineStatus.WAITING;
        else {
            Item next = MixingTableBlock.next(level, table);
            // READY needs both a next ingredient and at least the ware's cost of it; otherwise a
            // present ware reads as MISSING.
            status = next != null
                    && table.count(next) >= MixingTableBlock.cost(table.ware())
                    ? MachineStatus.READY : MachineStatus.MISSING;
        }
        return status;
    }

    @Override public int progress(long gameTime) { return -1; }
    @Override public int minutes(long gameTime) { return 0; }
    @Override public int infoKind() { return INFO_MIX; }

    @Override
    public int buttons() { return 2; }

    /** Button 0 mixes; button 1 steps to the next recipe. */
    @Override
    public void press(int button, ServerPlayer player) {
        if (button == 0) {
            MixingTableBlock.mix(level, table, player);
        } else if (button == 1) {
            MixingTableBlock.nextRecipe(level, table, player);
        }
    }

    @Override
    public int mode() {
        int mode = 0;
        // Mode 0 means no recipe, no chooser, or a key not found in that player's book; otherwise
        // it is the 1-based position, e.g. a match at index 2 gives 3.
        if (!table.recipe().isEmpty() && table.chooser() != null) {
            List<MixBook.Recipe> book = MixBook.get(level).book(table.chooser());
            for (int i = 0; i < book.size(); i++) {
                if (book.get(i).key().equals(table.recipe())) { mode = i + 1; break; }
            }
        }
        return mode;
    }

    /** The ware's strength * 1000 + addiction, or -1 when there is no ware. */
    @Override
    public int info() {
        int info = -1;
        if (!table.ware().isEmpty()) {
            // Example: strength 3 and addiction 45 give 3045; the two parts split apart cleanly
            // only while addiction stays between 0 and 999.
            info = Mixing.strength(level.registryAccess(), table.ware()) * 1000
                    + Mixing.addiction(level.registryAccess(), table.ware());
        }
        return info;
    }
}
