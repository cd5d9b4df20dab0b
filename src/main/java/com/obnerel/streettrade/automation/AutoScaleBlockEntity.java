/*
 * Runs the scale's own weighing and bagging unattended from three stocked inputs: a loose stash,
 * empty bags and cutting agents. accept() admits stash only when it matches what is already in the
 * tray. ready() requires bags, a bag's worth of stash, counting the cut bonus, and a free rack
 * stack. round() spends an agent on a pending cut, packs as many bags as fit in one stack and
 * sends packs and small cut leftovers to the core's rack, holding what does not fit. A stall
 * watchdog lets a small pending-cut pile pack after it has stayed unchanged for a full configured
 * round.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.packing.ScaleBlock;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Auto-Scale: a scale that weighs and bags on its own. It reuses the scale's
 * packing ({@code packUp}, {@code cutPile}), so an automatic pack comes out like a
 * hand-weighed one. Its inputs are the stash, empty bags and cutting agents; with an
 * agent stocked, an uncut stash is cut before packing, spending one agent.
 */
public class AutoScaleBlockEntity extends ScaleBlockEntity implements AutoMachine {

    /**
     * Caps the stocked bag count, and also the stash size in the tray, since accept() and
     * cutRoom() use it for both.
     */
    public static final int MAX_BAGS = 64;
    public static final int MAX_AGENTS = 16;

    /**
     * A rack of 5 stacks fits the view's 8 fields beside the 3 inputs, giving min(5, 8 - 3) = 5
     * output fields.
     */
    private final AutoCore core = new AutoCore(Config.AUTO_SCALE, 5);
    private int bags;
    /** Stocked cutting agents; one is spent per cut pack. */
    private int agents;
    // Watchdog for a pending cut on a small pile: once the stash has not changed for a
    // full round, the machine packs it anyway instead of waiting for more.
    private int stall = -1;
    /**
     * Game time at which the stash was last seen at the size recorded in stall; it is not saved.
     */
    private long stallSince;

    public AutoScaleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AUTO_SCALE.get(), pos, state);
    }

    @Override public AutoCore core() { return core; }
    @Override public String machineName() { return "auto_scale"; }

    public int bags() { return bags; }
    public int agents() { return agents; }

    @Override public List<ItemStack> inputGhosts() {
        return List.of(new ItemStack(Product.WEED.weighedItem()),
                new ItemStack(ModItems.EMPTY_BAG.get()),
                new ItemStack(ModItems.CUTTING_AGENT.get()));
    }

    private ItemStack pile(int count) {
        Item item = material().weighedItem();
        // The material's weighed item may be null, in which case nothing is shown or handed out.
        if (count <= 0 || item == null) return ItemStack.EMPTY;
        return Brand.withCut(Grade.with(new ItemStack(item, count), grade()), isCut());
    }

    @Override public ItemStack shownInput(int slot) {
        return switch (slot) {
            case 0 -> pile(buds()); // graded and branded like the stash in the tray
            case 1 -> bags > 0 ? new ItemStack(ModItems.EMPTY_BAG.get(), bags) : ItemStack.EMPTY;
            case 2 -> agents > 0 ? new ItemStack(ModItems.CUTTING_AGENT.get(), agents) : ItemStack.EMPTY;
            default -> ItemStack.EMPTY;
        };
    }

    @Override public int accept(ServerLevel level, int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return 0;
        return switch (slot) {
            case 0 -> {
                Product loose = Product.weighed(stack);
                if (loose == null || Mixing.isMixed(stack)) yield 0; // loose, unmixed material only
                boolean ofCut = Brand.isCut(stack);
                int ofGrade = Grade.clamp(Grade.of(stack));
                // A non-empty tray refuses stash of a different material, grade or cut state, so
                // the tray always holds one kind.
                if (buds() > 0 && (material() != loose || grade() != ofGrade || isCut() != ofCut))
                    yield 0;
                // With an agent stocked, an uncut pile is capped so its cut still fits one stack.
                int cap = agents > 0 && !isCut() && !ofCut ? cutRoom() : MAX_BAGS;
                // Takes only what the cap leaves; for example, with a cap of 51 and 40 already in
                // the tray, a stack of 20 gives 11.
                int n = Math.min(stack.getCount(), cap - buds());
                if (n <= 0) yield 0;
                // The simulated count comes from the cap alone; the real count is whatever add()
                // reports, floored at 0.
                yield simulate ? n : Math.max(0, add(loose, ofGrade, n, ofCut));
            }
            case 1 -> {
                if (!stack.is(ModItems.EMPTY_BAG.get())) yield 0;
                int n = Math.min(stack.getCount(), MAX_BAGS - bags);
                if (!simulate && n > 0) bags += n;
                yield Math.max(0, n);
            }
            case 2 -> {
                if (!stack.is(ModItems.CUTTING_AGENT.get())) yield 0;
                int n = Math.min(stack.getCount(), MAX_AGENTS - agents);
                if (!simulate && n > 0) agents += n;
                yield Math.max(0, n);
            }
            default -> 0;
        };
    }

    /** The largest uncut pile whose cut still fits one stack: the stash swells
     *  ×(100 + CUT_EXTRA_PERCENT)/100. */
    private static int cutRoom() {
        // For example, a CUT_EXTRA_PERCENT of 25 gives 64 * 100 / 125 = 51, and a negative percent
        // is treated as 0, giving 64.
        return Math.max(1, MAX_BAGS * 100 / (100 + Math.max(0, Config.CUT_EXTRA_PERCENT.get())));
    }

    /** Whether the next pack cuts the stash. */
    private boolean cutPending() {
        return agents > 0 && buds() > 0 && !isCut();
    }

    /** Bonus items one cut adds to its stash: ×CUT_EXTRA_PERCENT%, at least 1, within one stack. */
    private static int cutExtra(int buds) {
        // Integer division rounds down, so 40 at 25% adds 10, while 2 at 25% would add 0 and is
        // raised to 1; the bonus never lifts the stash past 64.
        return Math.max(0, Math.min(MAX_BAGS - buds,
                Math.max(1, buds * Config.CUT_EXTRA_PERCENT.get() / 100)));
    }

    /** What the bags can take this round: the stash, bonus included while a cut is pending. */
    private int packedPile() {
        return cutPending() ? buds() + cutExtra(buds()) : buds();
    }

    @Override public boolean ready(ServerLevel level) {
        // The bags may start while a cut is pending as long as the cut pile will reach one pack
        // size; the rack also needs a free stack.
        if (bags <= 0 || packedPile() < size().grams() || core.freeStacks() <= 0) return false;
        // A pending cut on a pile below cutRoom waits for more stash; once the stash
        // stays unchanged for a full round, it packs anyway.
        if (cutPending() && buds() < cutRoom()) {
            long now = level.getGameTime();
            // Any change in stash size, including the first check after a round reset stall to -1,
            // restarts the wait and saves the new mark.
            if (buds() != stall) { stall = buds(); stallSince = now; setChanged(); return false; }
            // For example, with configTicks 20 and a stash left at 30 since tick 1000, the round
            // may start from tick 1020.
            return now - stallSince >= core.configTicks();
        }
        return true;
    }

    @Override public void round(ServerLevel level) {
        boolean cutNow = false;
        // An agent is spent only when cutPile() reports that it actually cut something.
        if (cutPending() && cutPile() > 0) { agents--; cutNow = true; }
        stall = -1;
        Item item = material().packItem(size());
        if (item == null) return;
        // A round never packs more than the bags stocked or more than one stack of the pack item.
        int most = Math.min(bags, new ItemStack(item).getMaxStackSize());
        ItemStack packs = packUp(most); // the same packing rule as hand packing
        if (!packs.isEmpty()) {
            // Bags are charged by the packs actually produced; what the rack cannot take is parked
            // as held overflow.
            bags -= packs.getCount();
            core.hold(core.push(packs));
        }
        // A cut remainder too small for a bag goes out to the rack as loose stash
        // when this round cut or more agents are stocked.
        if (isCut() && buds() < size().grams() && (cutNow || agents > 0)) {
            // The stack is built before take() empties the tray, since pile() reads the current
            // grade and cut state.
            ItemStack rest = pile(buds());
            take(buds());
            core.hold(core.push(rest));
        }
    }

    /** One button: cycles the pack size. */
    @Override public int buttons() { return 1; }

    @Override public void press(ServerLevel level, int button, ServerPlayer player) {
        if (button == 0) cycleSize();
    }

    @Override public int mode()  { return size().ordinal(); }

    @Override public boolean use(ServerLevel level, ItemStack stack, Player player) {
        if (!stack.is(ModItems.BRAND_STAMP.get())) return false;
        // The click is consumed even when refused, so a non-owner's brand stamp never falls
        // through to opening the screen.
        if (core.ownedBy(player.getUUID())) ScaleBlock.stampScale(this, stack, player, level, getBlockPos());
        else player.displayClientMessage(Component.translatable("message.streettrade.auto.not_yours"), true);
        return true;
    }

    /** Manual retrieval through the plane's shared take verb. Slot 0 is the stash. */
    @Override public java.util.List<ItemStack> takeInput(ServerLevel level, int slot, ServerPlayer player) {
        // A copy of the shown stack is handed out before the matching input is cleared, so the
        // player receives the full slot.
        ItemStack out = shownInput(slot).copy();
        if (out.isEmpty()) return java.util.List.of();
        switch (slot) {
            case 0 -> take(out.getCount());
            case 1 -> bags = 0;
            case 2 -> agents = 0;
            default -> { return java.util.List.of(); }
        }
        return java.util.List.of(out);
    }

    @Override public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        // The stash, bags and agents live outside the core, so hand them out here and empty them.
        for (int slot = 0; slot < 3; slot++) {
            ItemStack stack = shownInput(slot);
            if (!stack.isEmpty()) out.add(stack.copy());
        }
        // The input counters are cleared only after all three slots have been copied out, so the
        // items are not handed out twice.
        take(buds());
        bags = 0;
        agents = 0;
        return out;
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Auto", core.save(registries));
        tag.putInt("Bags", bags);
        tag.putInt("Agents", agents);
        tag.putInt("Stall", stall);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without an "Auto" tag, only the plain scale state is loaded and the core, bags, agents
        // and stall keep their current values.
        if (!tag.contains("Auto")) return;
        core.load(tag.getCompound("Auto"), registries);
        bags = Math.max(0, Math.min(MAX_BAGS, tag.getInt("Bags")));
        agents = Math.max(0, Math.min(MAX_AGENTS, tag.getInt("Agents")));
        // Bags and agents are clamped to their caps; a missing stall value means no watch is
        // pending.
        stall = tag.contains("Stall") ? tag.getInt("Stall") : -1;
    }
}
