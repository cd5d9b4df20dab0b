/*
 * Adapts a cellar lab block entity and its server level to the shared MachineView contract, so
 * generic machine code can read, fill, empty and drive the lab. Each method forwards to the block
 * entity. Insert, take and press first check ownership: insert and press tell a non-owner why,
 * while take returns nothing without a message. The second button and the public static upgrade
 * share one purchase path. That path checks for a top tier, then the structure, then charges in
 * cents, and only then raises the tier.
 */
package com.obnerel.streettrade.cellar;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.money.api.TransactionResult;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.station.StationBlock;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * The cellar lab as the shared machine contract. Three crate inputs (coca, precursor, reagent)
 * and one output; the buttons cycle the mode and buy the next tier; the readout is the tier and
 * whether the lab is underground.
 */
public record CellarLabView(CellarLabBlockEntity lab, ServerLevel level) implements MachineView {

    /** Subkind of the shared info word. */
    public static final int INFO_TIER = 4;

    @Override public boolean alive() { return MachineView.alive(lab); }

    @Override public String name() { return "cellar_lab"; }

    @Override public List<Field> fields() {
        // Field indices follow this order in shown and take: 0 to 2 are the coca, precursor and
        // reagent inputs, and 3 is the output. Each input's stack names the item that goes there.
        return List.of(new Field(Kind.INPUT, new ItemStack(ModItems.COCA_CRATE.get())),
                new Field(Kind.INPUT, new ItemStack(ModItems.PRECURSOR_CRATE.get())),
                new Field(Kind.INPUT, new ItemStack(ModItems.REAGENT_CRATE.get())),
                new Field(Kind.OUTPUT, ItemStack.EMPTY));
    }

    @Override public ItemStack shown(int field, long now) {
        // Settles the lab to the given time before any count or output is read below.
        lab.settle(level, now);
        return switch (field) {
            // A count of 0 shows ItemStack.EMPTY rather than a zero-size stack; a coca count of 5
            // shows a stack of 5 coca crates.
            case 0 -> lab.coca() > 0 ? new ItemStack(ModItems.COCA_CRATE.get(), lab.coca()) : ItemStack.EMPTY;
            case 1 -> lab.precursor() > 0 ? new ItemStack(ModItems.PRECURSOR_CRATE.get(), lab.precursor()) : ItemStack.EMPTY;
            case 2 -> lab.reagent() > 0 ? new ItemStack(ModItems.REAGENT_CRATE.get(), lab.reagent()) : ItemStack.EMPTY;
            // A copy is returned, so callers that change the shown stack leave the lab's output
            // untouched.
            case 3 -> lab.output().copy();
            default -> ItemStack.EMPTY;
        };
    }

    @Override public int insert(ItemStack stack, ServerPlayer player) {
        if (!lab.ownedBy(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.streettrade.cellar_lab.not_yours"), true);
            return 0;
        }
        // Returns whatever amount lab.insert reports; a non-owner always gets 0.
        return lab.insert(level, stack);
    }

    @Override public List<ItemStack> take(int field, ServerPlayer player) {
        if (!lab.ownedBy(player.getUUID())) return List.of();
        // Field 3 takes the output; every other index is passed to takeCrates as given.
        ItemStack out = field == 3 ? lab.takeOutput(level) : lab.takeCrates(level, field);
        // An empty result becomes an empty list rather than a list holding an empty stack.
        return out.isEmpty() ? List.of() : List.of(out);
    }

    @Override public MachineStatus status(long now) {
        // Checks run in priority order: an unformed lab reports NOT_FORMED even with a tier, and a
        // tier of 0 or less reports MISSING even when formed. An idle lab with an empty output is
        // WAITING; otherwise it is OUTPUT_FULL.
        if (!lab.formed()) return MachineStatus.NOT_FORMED;
        if (lab.tier() <= 0) return MachineStatus.MISSING;
        if (lab.running(level)) return MachineStatus.RUNNING;
        return lab.output().isEmpty() ? MachineStatus.WAITING : MachineStatus.OUTPUT_FULL;
    }

    @Override public int progress(long now) {
        // Progress is in thousandths with carry clamped to 1.0, so carry 0.4567 gives 457 and any
        // carry above 1 gives 1000; -1 means not running.
        return lab.running(level) ? (int) Math.round(Math.min(1.0, lab.carry()) * 1000) : -1;
    }

    @Override public int minutes(long now) {
        // The minute count is capped at 30000 before the cast, so the int never overflows.
        return (int) Math.min(30_000, StationBlock.minutes(lab.ticksToNext(level)));
    }

    @Override public int mode() { return lab.mode(level); }

    /**
     * Packs the tier into the tens and the underground flag into the units: tier 3 underground
     * gives 31, and tier 3 above ground gives 30.
     */
    @Override public int info() { return lab.tier() * 10 + (lab.underground(level) ? 1 : 0); }

    @Override public int infoKind() { return INFO_TIER; }

    /**
     * Button 0 cycles the mode and button 1 buys the next tier, as handled in press.
     */
    @Override public int buttons() { return 2; }

    @Override public void press(int button, ServerPlayer player) {
        if (!lab.ownedBy(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.streettrade.cellar_lab.not_yours"), true);
            return;
        }
        if (lab.owner() == null) lab.setOwner(player.getUUID()); // first press claims it
        if (button == 0) {
            lab.cycleMode(level);
            // A null player plays the click to everyone nearby, including the presser.
            level.playSound(null, lab.getBlockPos(), SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.BLOCKS, 0.6F, 1.2F);
        } else if (button == 1) {
            upgrade(lab, level, player);
        }
    }

    /**
     * Buy the next tier: check the structure, charge the player, then raise the tier.
     *
     * @return true when the tier was bought and installed
     */
    public static boolean upgrade(CellarLabBlockEntity lab, ServerLevel level, ServerPlayer player) {
        // A negative price means there is no higher tier to buy.
        long dollars = CellarLabBlockEntity.nextTierDollars(lab.tier());
        if (dollars < 0) {
            player.displayClientMessage(Component.translatable("message.streettrade.cellar_lab.top"), true);
            return false;
        }
        // The structure is checked before any charge, so an unformed lab never costs money.
        if (!lab.checkStructure(level)) {
            player.displayClientMessage(Component.translatable("message.streettrade.cellar_lab.not_formed"), true);
            return false;
        }
        // The price is converted to cents, the unit charge and format take here; 250 dollars
        // becomes 25000 cents.
        long cents = dollars * 100L;
        // A zero price skips the charge entirely, so a free tier needs no funds.
        if (cents > 0) {
            TransactionResult paid = MoneyAPI.charge(player, cents);
            // On a failed charge the tier is left as it was, and the message shows the formatted
            // price.
            if (!paid.success()) {
                player.displayClientMessage(Component.translatable("message.streettrade.cellar_lab.no_money",
                        MoneyAPI.format(cents)), true);
                return false;
            }
        }
        // The tier is raised only after payment, so from here on lab.tier() is the new tier.
        lab.setTier(level, lab.tier() + 1);
        // The rate is rounded to one decimal: 12.345 kilos gives 123.45, which rounds to 123 and
        // then reads as 12.3.
        player.displayClientMessage(Component.translatable("message.streettrade.cellar_lab.upgraded",
                lab.tier(), Math.round(CellarLabBlockEntity.kilosPerDay(lab.tier()) * 10) / 10.0), false);
        level.playSound(null, lab.getBlockPos(), SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.5F, 1.4F);
        return true;
    }
}
