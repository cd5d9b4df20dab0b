/*
 * Adapts one plant block entity, either an extraction plant or a lab reactor, to the MachineView
 * panel contract by mapping six panel fields onto the plant's storage. Fields 0 to 2 are feed
 * slots 0 to 2. Field 3 is the solvent canister, which has no slot of its own. Fields 4 and 5 are
 * output slots 3 and 4, and fields, shown, insert and take all rely on that mapping through
 * slotOf. Solvent is counted at 1000 per can, so the canister field shows, accepts and returns
 * only whole cans. Status, progress, timing and mode are read live from the plant on every call.
 */
package com.obnerel.streettrade.plant;

import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.station.StationBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Panel view of an extraction plant or lab reactor: three feed inputs, the solvent canister and
 * two outputs.
 */
public record PlantView(PlantBlockEntity plant, ServerLevel level, BlockPos pos) implements MachineView {

    /** Field of the solvent canister. */
    private static final int CANISTER = 3;
    /** Field of the first product output. */
    private static final int FIRST_OUT = 4;

    @Override public boolean alive() { return MachineView.alive(plant); }

    @Override public String name() { return plant.kind().device(); }

    /** The three feeds in slot order, the solvent canister, then the two outputs. */
    @Override
    public List<MachineView.Field> fields() {
        // The loop runs over slot indexes 0 to 2, the three feeds, which match fields 0 to 2 and
        // the slots that slotOf returns for them.
        PlantKind kind = plant.kind();
        List<MachineView.Field> out = new ArrayList<>();
        for (int s = 0; s < FIRST_OUT - 1; s++)
            out.add(new MachineView.Field(MachineView.Kind.INPUT, new ItemStack(kind.item(s))));
        // The canister field uses the solvent can item rather than a kind item, because it stands
        // for no slot.
        out.add(new MachineView.Field(MachineView.Kind.INPUT, new ItemStack(ModItems.SOLVENT.get())));
        // The outputs are slots 3 and 4, reached as FIRST_OUT - 1 and FIRST_OUT, which slotOf maps
        // from fields 4 and 5.
        out.add(new MachineView.Field(MachineView.Kind.OUTPUT, new ItemStack(kind.item(FIRST_OUT - 1))));
        out.add(new MachineView.Field(MachineView.Kind.OUTPUT, new ItemStack(kind.item(FIRST_OUT))));
        return out;
    }

    /** The plant slot behind a field; the canister field has none. */
    private static int slotOf(int field) {
        // Fields below the canister map straight to slots, and fields above it shift down by one:
        // field 2 gives slot 2, field 3 gives -1, and field 5 gives slot 4.
        return field == CANISTER ? -1 : field < CANISTER ? field : field - 1;
    }

    /** Each slot shows its best stored grade; the canister shows what it holds as cans. */
    @Override
    public ItemStack shown(int field, long now) {
        if (field == CANISTER) {
            // Only whole cans count, and the stack is capped at 64: 2500 solvent shows 2 cans,
            // while 999 shows an empty field.
            int cans = plant.solvent() / PlantBlockEntity.CAN;
            return cans > 0 ? new ItemStack(ModItems.SOLVENT.get(), Math.min(64, cans)) : ItemStack.EMPTY;
        }
        int slot = slotOf(field);
        // A negative top grade means the slot is empty, so the field shows nothing.
        int grade = plant.topGrade(slot);
        if (grade < 0) return ItemStack.EMPTY;
        // The count covers only the best grade and is capped at 64, and ungraded slots get no
        // grade set on the stack.
        ItemStack stack = new ItemStack(plant.kind().item(slot), Math.min(64, plant.count(slot, grade)));
        return plant.kind().graded(slot) ? Grade.with(stack, grade) : stack;
    }

    /** Feeds route by item into their slot; the canister takes whole cans as solvent. */
    @Override
    public int insert(ItemStack stack, ServerPlayer player) {
        if (stack.isEmpty()) return 0;
        if (stack.is(ModItems.SOLVENT.get())) {
            int in = 0;
            // A can is added only after a call with true reports that all 1000 would be taken, and
            // then the call with false adds it; a partial fit stops the loop, so the return is the
            // number of whole cans used.
            while (in < stack.getCount() && plant.receiveSolvent(PlantBlockEntity.CAN, true) == PlantBlockEntity.CAN) {
                plant.receiveSolvent(PlantBlockEntity.CAN, false);
                in++;
            }
            // The player either reads the full message or hears the sound, never both.
            if (in == 0) say(player, "message.streettrade.plant.solvent_full");
            else level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.8F, 1.3F);
            return in;
        }
        // Only slots below CANISTER are checked, so output items are never accepted, and the first
        // slot whose item matches takes the stack.
        for (int slot = 0; slot < CANISTER; slot++) {
            if (!stack.is(plant.kind().item(slot))) continue;
            // Ungraded slots store everything under grade 0, and the return is the amount
            // plant.add reports, which can be less than the stack.
            int in = plant.add(slot, plant.kind().graded(slot) ? Grade.of(stack) : 0, stack.getCount());
            if (in == 0) say(player, "message.streettrade.plant.input_full");
            else level.playSound(null, pos, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.8F, 0.9F);
            return in;
        }
        return 0; // not an input of this plant
    }

    /** A slot empties all its grades, best first; the canister tips out whole cans. */
    @Override
    public List<ItemStack> take(int field, ServerPlayer player) {
        List<ItemStack> out = new ArrayList<>();
        PlantKind kind = plant.kind();
        if (field == CANISTER) {
            int cans = plant.solvent() / PlantBlockEntity.CAN;
            if (cans > 0) {
                // All whole cans are drained at once and the rest under 1000 stays: 2500 solvent
                // gives 2 cans and leaves 500.
                plant.drainSolvent(cans * PlantBlockEntity.CAN, false);
                out.add(new ItemStack(ModItems.SOLVENT.get(), cans));
            }
        } else {
            int slot = slotOf(field);
            // This asks for every item of any grade, and the result is read as counts by grade
            // index 0 to 3.
            int[] taken = plant.take(slot, Integer.MAX_VALUE, -1);
            // Walking from grade 3 down lists the best grade first, with one stack for each grade
            // that is not empty.
            for (int g = PlantBlockEntity.GRADES - 1; g >= 0; g--) {
                if (taken[g] <= 0) continue;
                ItemStack stack = new ItemStack(kind.item(slot), taken[g]);
                out.add(kind.graded(slot) ? Grade.with(stack, g) : stack);
            }
        }
        if (!out.isEmpty()) {
            level.playSound(null, pos, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 0.8F, 1.0F);
        } else if (field == 0) {
            if (plant.reactor())
                say(player, "message.streettrade.plant.reactor_state", plant.energy(), plant.energyCapacity(),
                        plant.solvent(), plant.coolant(), plant.purity());
            else
                say(player, "message.streettrade.plant.extraction_state", plant.energy(), plant.energyCapacity(),
                        plant.solvent(), plant.plannedYield(), plant.plannedWaste());
        }
        return out;
    }

    @Override public int info() { return plant.solvent(); }
    @Override public int infoKind() { return 1; }

    @Override
    public MachineStatus status(long now) {
        // The checks run in priority order: an unformed structure hides everything else, and a
        // busy plant reports only its power state, even when the output is full.
        if (!plant.formed()) return MachineStatus.NOT_FORMED;
        if (plant.busy())
            return plant.running() || plant.powered() ? MachineStatus.RUNNING : MachineStatus.NO_POWER;
        // Output fullness and a missing plan are only checked between batches.
        if (plant.outputCapacity() - plant.outputTotal() <= 0) return MachineStatus.OUTPUT_FULL;
        if (plant.plan() == null) return MachineStatus.WAITING;
        return plant.powered() ? MachineStatus.RUNNING : MachineStatus.NO_POWER;
    }

    /**
     * An unformed plant always reports zero progress.
     */
    @Override public int progress(long now) { return plant.formed() ? plant.progress() : 0; }

    @Override
    public int minutes(long now) {
        long ticks = plant.ticksLeft();
        // Any time left is shown as at least one minute, so a nearly finished batch never reads 0.
        return ticks <= 0 ? 0 : (int) Math.max(1, StationBlock.minutes(ticks));
    }

    @Override public int mode() { return plant.chosenMode(); }
    @Override public int lastGood() { return plant.lastGood(); }
    @Override public int lastWaste() { return plant.lastWaste(); }

    /** Only the reactor has a button: the mode toggle. */
    @Override
    public int buttons() { return plant.reactor() ? 1 : 0; }

    @Override
    public void press(int button, ServerPlayer player) {
        if (button == 0 && plant.reactor()) {
            // This toggles between modes 0 and 1 starting from the chosen mode, which can differ
            // from the running mode while a change is pending.
            int want = 1 - plant.chosenMode();
            // The queued message appears only when chooseMode refuses and the plant is not already
            // running the wanted mode.
            if (!plant.chooseMode(want) && want != plant.mode())
                say(player, "message.streettrade.plant.mode_queued");
        }
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        // The true flag shows the text above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable(key, args), true);
    }
}
