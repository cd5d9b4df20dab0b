/*
 * Presents a greenhouse in a machine screen: it lists the fields, draws what each one shows,
 * handles a player planting or collecting, and turns greenhouse state into a status, progress and
 * minutes left. Fields go by position, with indices 0 to beds-1 for the beds, beds for buds and
 * beds+1 for seeds. The methods fields, shown and take all rely on that order. The level and pos
 * are kept for playing sounds at the block, and every message goes to the acting player's action
 * bar.
 */
package com.obnerel.streettrade.greenhouse;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.crop.StrainStock;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Machine view of a greenhouse: one input field per bed (each showing the
 * seed planted there), then the bud and seed outputs. No buttons - growing
 * is automatic.
 */
public record GreenhouseView(GreenhouseBlockEntity house,
                             net.minecraft.server.level.ServerLevel level,
                             net.minecraft.core.BlockPos pos,
                             int beds) implements MachineView {
    public GreenhouseView(GreenhouseBlockEntity house,
                          net.minecraft.server.level.ServerLevel level,
                          net.minecraft.core.BlockPos pos) {
        // The bed count is read from plotLimit once, when the view is built, so the field layout
        // stays the same for the life of this view.
        this(house, level, pos, GreenhouseBlockEntity.plotLimit());
    }

    @Override
    public boolean alive() {
        return MachineView.alive(house);
    }

    @Override
    public String name() {
        return "greenhouse";
    }

    @Override
    public List<Field> fields() {
        List<Field> out = new ArrayList<>();
        for (int i = 0; i < beds; i++) {
            // Each bed field uses a plain weed seed as its icon. What a bed actually holds comes
            // from shown.
            out.add(new Field(MachineView.Kind.INPUT,
                    new ItemStack(com.obnerel.streettrade.registry.ModItems.WEED_SEED.get())));
        }
        // The bud output comes first, then the seed output, matching the indices in shown and
        // take.
        out.add(new Field(MachineView.Kind.OUTPUT, ItemStack.EMPTY));
        out.add(new Field(MachineView.Kind.OUTPUT, ItemStack.EMPTY));
        return out;
    }

    @Override
    public ItemStack shown(int field, long now) {
        // Any index of beds+1 or more falls through to the seed output.
        if (field < beds) {
            return bed(house.plot(field));
        }
        return field == beds ? house.budStack() : house.seedStack();
    }

    /** A bed's shown seed carries its growth state in the lore. */
    private static ItemStack bed(GreenhouseBlockEntity.Plot plot) {
        // A null plot means the bed is empty, so it shows nothing.
        if (plot == null) {
            return ItemStack.EMPTY;
        }
        ItemStack seed = new StrainStock.Key(plot.strain(), plot.genes(),
                0).stack(com.obnerel.streettrade.registry.ModItems.WEED_SEED.get(), 1);
        // The lore line passes the plot's age, MAX_AGE and its tended value as arguments to
        // the translation key.
        seed.set(net.minecraft.core.component.DataComponents.LORE,
                new net.minecraft.world.item.component.ItemLore(java.util.List.of(
                        net.minecraft.network.chat.Component.translatable(
                                "screen.streettrade.greenhouse.bed",
                                plot.age(),
                                GreenhouseBlockEntity.MAX_AGE,
                                plot.tended()).withStyle(net.minecraft.ChatFormatting.GRAY))));
        return seed;
    }

    /** Plant from the stack until it runs out or the beds are full. */
    @Override
    public int insert(ItemStack stack, ServerPlayer player) {
        // A stack that is not weed seeds is ignored without a message, and 0 is returned so the
        // caller removes nothing.
        if (!stack.is(com.obnerel.streettrade.registry.ModItems.WEED_SEED.get())) {
            return 0;
        }
        if (!house.formed()) {
            say(player, "message.streettrade.greenhouse.not_formed");
            return 0;
        }
        int strain = com.obnerel.streettrade.crop.StrainSeedItem.strainOf(stack);
        com.obnerel.streettrade.crop.Genes genes =
                com.obnerel.streettrade.crop.Genes.of(stack);
        int in = 0;
        // Seeds are planted one at a time until the stack runs out or plant refuses. For example,
        // 5 seeds with 2 free beds returns 2, and the caller takes that many from the player.
        while (in < stack.getCount() && house.plant(strain, genes)) {
            in++;
        }
        // The beds-full message appears only when nothing was planted. Planting at least one seed
        // plays a sound instead.
        if (in == 0) {
            say(player, "message.streettrade.greenhouse.beds_full");
        } else {
            level.playSound(null, pos,
                    net.minecraft.sounds.SoundEvents.AZALEA_LEAVES_PLACE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 0.8F);
        }
        return in;
    }

    /** Takes all buds or all seeds from the output fields; a bed field
     *  reports the greenhouse's state instead. */
    @Override
    public List<ItemStack> take(int field, ServerPlayer player) {
        List<ItemStack> out = new ArrayList<>();
        // Each output field collects everything in its store at once.
        if (field == beds) {
            out.addAll(house.takeAllBuds());
        } else if (field == beds + 1) {
            out.addAll(house.takeAllSeeds());
        }
        if (!out.isEmpty()) {
            level.playSound(null, pos,
                    net.minecraft.sounds.SoundEvents.AZALEA_LEAVES_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 1.0F);
        } else if (field < beds) {
            say(player, "message.streettrade.greenhouse.state",
                    house.planted(),
                    com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity.plotLimit(),
                    house.energy(),
                    com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity.energyCapacity(),
                    house.water(),
                    com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity.waterCapacity());
        }
        return out;
    }

    @Override
    public MachineStatus status(long now) {
        // The checks run in priority order. For example, a formed greenhouse under its bud cap,
        // with plants growing but neither power nor water, reports NO_POWER_NO_WATER.
        if (!house.formed()) {
            return MachineStatus.NOT_FORMED;
        }
        if (house.totalBuds() >= Config.GREENHOUSE_OUTPUT_CAPACITY.get()) {
            return MachineStatus.OUTPUT_FULL;
        }
        if (house.growing() == 0) {
            return MachineStatus.WAITING;
        }
        if (!house.powered()) {
            return house.watered() ? MachineStatus.NO_POWER : MachineStatus.NO_POWER_NO_WATER;
        }
        if (!house.watered()) {
            return MachineStatus.NO_WATER;
        }
        return MachineStatus.RUNNING;
    }

    @Override
    public int progress(long now) {
        // An unformed greenhouse always shows zero progress.
        return house.formed() ? house.progress() : 0;
    }

    /** Minutes until ripe, at least 1 while growing; 0 when nothing grows. */
    @Override
    public int minutes(long now) {
        // When nothing grows, ticks is set to -1 so the result is 0. Otherwise the minutes from
        // StationBlock.minutes are raised to at least 1, so a crop close to ripe never shows 0.
        long ticks = house.growing() == 0 ? -1L : house.ticksUntilRipe();
        return ticks <= 0L ? 0
                : (int) Math.max(1L, com.obnerel.streettrade.station.StationBlock.minutes(ticks));
    }

    @Override
    public int buttons() {
        return 0;
    }

    @Override
    public void press(int button, ServerPlayer player) {
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        // Passing true shows the message above the hotbar instead of in chat.
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable(key, args), true);
    }
}
