/*
 * Registers item and energy handlers so pipes and cables can work the mod's blocks. The automation
 * machines get an item view laid out as inputs followed by outputs, plus a receive-only energy
 * store. Every part of a cellar lab resolves to the lab controller through a per-level position
 * cache, and the controller then serves three crate feeds and one output slot. The shell company
 * accepts only dirty cash, converting it into held value it never hands back as items. Item
 * handlers are built only on a ServerLevel, since inserts and extracts settle state against the
 * game time.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.cellar.CellarLabBlockEntity;
import com.obnerel.streettrade.laundering.ShellCompanyBlockEntity;
import com.obnerel.streettrade.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes automation machines on every side as item and energy storage, and the cellar lab and
 * shell company as item storage.
 *
 * <p>Machine input slots are insert-only and take what the machine accepts; output slots are
 * extract-only.
 */
public final class AutoCapabilities {
  private AutoCapabilities() {
  }

  public static void register(RegisterCapabilitiesEvent event) {
    // These machine blocks share both registrations below. Their block entities must implement
    // AutoMachine, or the providers return no handler.
    Block[] machines = new Block[] {
        ModBlocks.AUTO_SCALE.get(), ModBlocks.SHAKER_SIEVE.get(),
        ModBlocks.HYDRAULIC_PRESS.get(), ModBlocks.TABLET_MACHINE.get(),
        ModBlocks.MIXING_MACHINE.get(), ModBlocks.DISPATCH_STATION.get(),
        ModBlocks.GROW_CABINET.get(), ModBlocks.ORDER_STATION.get(),
        ModBlocks.SEED_BREEDER.get()
    };
    // On a non-server level the provider returns null, so clients get no item handler.
    event.registerBlock(Capabilities.ItemHandler.BLOCK,
        (level, pos, state, entity, side) ->
            entity instanceof AutoMachine machine && level instanceof ServerLevel server
                ? new MachineItems(machine, server) : null,
        machines);
    // Energy has no server check, so it is exposed on both sides.
    event.registerBlock(Capabilities.EnergyStorage.BLOCK,
        (level, pos, state, entity, side) ->
            entity instanceof AutoMachine machine ? new MachineEnergy(machine) : null,
        machines);
    // controller, casing and vat all answer for the one lab they belong to
    event.registerBlock(Capabilities.ItemHandler.BLOCK,
        (level, pos, state, entity, side) -> {
          // Works for the controller, which is its own lab, and for casings and vats, which are
          // resolved through a search.
          CellarLabBlockEntity lab = cellarLab(level, pos, state, entity);
          return lab != null && level instanceof ServerLevel server
              ? new CellarItems(lab, server) : null;
        },
        ModBlocks.CELLAR_LAB.get(), ModBlocks.CELLAR_LAB_CASING.get(), ModBlocks.CELLAR_LAB_VAT.get());
    // the shell company takes dirty cash only
    event.registerBlock(Capabilities.ItemHandler.BLOCK,
        (level, pos, state, entity, side) ->
            entity instanceof ShellCompanyBlockEntity company && level instanceof ServerLevel server
                ? new ShellItems(company, server) : null,
        ModBlocks.SHELL_COMPANY.get());
  }

  /** The lab a cellar part belongs to; the controller answers for itself, other parts are searched for. */
  @Nullable
  static CellarLabBlockEntity cellarLab(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity entity) {
    // The controller answers directly and needs no cache entry.
    if (entity instanceof CellarLabBlockEntity lab) {
      return lab;
    }
    // Any other block here yields no lab.
    if (!state.is(ModBlocks.CELLAR_LAB_CASING.get()) && !state.is(ModBlocks.CELLAR_LAB_VAT.get())) {
      return null;
    }
    // parts keep no links, so their lab is searched for and the find is cached by position;
    // every cached hit is re-validated against the lab before it is used
    Map<BlockPos, BlockPos> known = level instanceof ServerLevel
        ? LAB_OF_PART.computeIfAbsent(level, l -> new HashMap<>()) : null;
    // The cache exists only on server levels, so client lookups always search.
    BlockPos cached = known == null ? null : known.get(pos);
    if (cached != null) {
      CellarLabBlockEntity lab = labHolding(level, cached, pos);
      if (lab != null) {
        return lab;
      }
      // The stale mapping is dropped before searching so a failed search leaves no entry behind.
      known.remove(pos); // the part, the lab or the form moved on
    }
    // search the box around the part for a lab whose form contains it
    for (int dy = -1; dy <= 0; dy++) {
      for (int dx = -2; dx <= 2; dx++) {
        for (int dz = -2; dz <= 2; dz++) {
          BlockPos at = pos.offset(dx, dy, dz);
          CellarLabBlockEntity lab = labHolding(level, at, pos);
          if (lab != null) {
            // immutable() keeps mutable positions from corrupting the HashMap keys after
            // insertion.
            if (known != null) known.put(pos.immutable(), at.immutable());
            return lab;
          }
        }
      }
    }
    return null;
  }

  /** The lab when it stands at {@code at} AND the {@code part} is still part of its form. */
  @Nullable
  private static CellarLabBlockEntity labHolding(Level level, BlockPos at, BlockPos part) {
    // isLoaded guards the lookup so the search never reads block entities in unloaded areas.
    if (level.isLoaded(at) && level.getBlockEntity(at) instanceof CellarLabBlockEntity lab) {
      BlockState there = lab.getBlockState();
      // without a facing there is no form to hold the part
      if (!there.hasProperty(HorizontalDirectionalBlock.FACING)) return null;
      Direction front = there.getValue(HorizontalDirectionalBlock.FACING);
      // A one-element array lets the lambda record a match, because captured locals must be
      // effectively final.
      boolean[] found = {false};
      CellarLabBlockEntity.STRUCTURE.forEachPart(at, front, p -> found[0] |= p.equals(part));
      return found[0] ? lab : null;
    }
    return null;
  }

  /**
   * Keys are weak, so an unloaded level and its cache can be collected without explicit cleanup.
   */
  private static final Map<net.minecraft.world.level.Level, Map<BlockPos, BlockPos>> LAB_OF_PART = new WeakHashMap<>();

  /** Drops the cached lab of a part; whole levels drop out of the weak map on their own. */
  public static void forgetPart(net.minecraft.world.level.Level level, BlockPos pos) {
    // Nothing is created for a level that has no cache.
    Map<BlockPos, BlockPos> known = LAB_OF_PART.get(level);
    if (known != null) known.remove(pos);
  }

  /**
   * Slot layout: {@code [0, inputSlots)} inputs, then one slot per output stack.
   */
  record MachineItems(AutoMachine machine, ServerLevel level) implements IItemHandler {
    /**
     * Read from the machine on each call, so the slot split follows the machine's current input
     * count.
     */
    private int inputs() {
      return machine.inputSlots();
    }

    @Override
    public int getSlots() {
      // For example, 2 inputs and 3 output stacks give slots 0 to 4, with slot 3 mapping to output
      // stack 1.
      return inputs() + machine.core().outputStacks();
    }

    /** Inputs show what the machine holds, outputs their stacks, both as copies. */
    @Override
    public ItemStack getStackInSlot(int slot) {
      if (slot < 0) return ItemStack.EMPTY;
      // Any slot from the input count upward goes to the core's output stacks.
      return slot < inputs() ? machine.shownInput(slot).copy() : machine.core().outputStack(slot - inputs()).copy();
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      if (stack.isEmpty() || slot < 0 || slot >= inputs()) return stack;
      // The machine's answer is clamped to between 0 and the stack size, so the returned remainder
      // can never be negative or larger than the offer.
      int n = Math.max(0, Math.min(stack.getCount(), machine.accept(level, slot, stack, simulate)));
      if (n <= 0) return stack;
      // Only a real insert marks the block entity changed, so simulations leave no save trace.
      if (!simulate) machine.self().setChanged();
      // Returns what did not go in: offering 10 when the machine accepts 4 leaves a stack of 6.
      return stack.copyWithCount(stack.getCount() - n);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
      // only output slots can be extracted
      if (slot < inputs() || amount <= 0) return ItemStack.EMPTY;
      // Slot numbers past the last output are passed to the core as-is.
      ItemStack out = machine.core().extract(slot - inputs(), amount, simulate);
      if (!simulate && !out.isEmpty()) machine.self().setChanged();
      return out;
    }

    /** accept() decides how much actually fits. */
    @Override
    public int getSlotLimit(int slot) {
      return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      // Probes with a single simulated item, so validity does not depend on the offered count.
      return slot >= 0 && slot < inputs() && machine.accept(level, slot, stack.copyWithCount(1), true) > 0;
    }
  }

  /**
   * The cellar's port: three crate feeds and one output slot.
   */
  record CellarItems(CellarLabBlockEntity lab, ServerLevel level) implements IItemHandler {
    /**
     * Slots 0 to 2 are the coca, precursor and reagent feeds, and slot 3 is the output.
     */
    private static final int OUT = 3;

    /**
     * Crate counts currently held per feed slot, used to estimate room in simulated inserts.
     */
    private int loaded(int slot) {
      return switch (slot) {
        case 0 -> lab.coca();
        case 1 -> lab.precursor();
        case 2 -> lab.reagent();
        default -> 0;
      };
    }

    private boolean fits(int slot, net.minecraft.world.item.ItemStack stack) {
      return switch (slot) {
        case 0 -> stack.is(com.obnerel.streettrade.registry.ModItems.COCA_CRATE.get());
        case 1 -> stack.is(com.obnerel.streettrade.registry.ModItems.PRECURSOR_CRATE.get());
        case 2 -> stack.is(com.obnerel.streettrade.registry.ModItems.REAGENT_CRATE.get());
        default -> false;
      };
    }

    @Override
    public int getSlots() {
      return 4;
    }

    @Override
    public net.minecraft.world.item.ItemStack getStackInSlot(int slot) {
      return switch (slot) {
        // Feed contents are kept as counts, so a matching crate stack is built on each call. Its
        // size can exceed the item's usual stack size.
        case 0 -> lab.coca() > 0 ? new net.minecraft.world.item.ItemStack(
            com.obnerel.streettrade.registry.ModItems.COCA_CRATE.get(), lab.coca())
            : net.minecraft.world.item.ItemStack.EMPTY;
        case 1 -> lab.precursor() > 0 ? new net.minecraft.world.item.ItemStack(
            com.obnerel.streettrade.registry.ModItems.PRECURSOR_CRATE.get(), lab.precursor())
            : net.minecraft.world.item.ItemStack.EMPTY;
        case 2 -> lab.reagent() > 0 ? new net.minecraft.world.item.ItemStack(
            com.obnerel.streettrade.registry.ModItems.REAGENT_CRATE.get(), lab.reagent())
            : net.minecraft.world.item.ItemStack.EMPTY;
        case OUT -> {
          // settle catches the lab up to the current game time so the output copy reflects
          // finished work.
          lab.settle(level, level.getGameTime()); // bring the output up to date first
          yield lab.output().copy();
        }
        default -> net.minecraft.world.item.ItemStack.EMPTY;
      };
    }

    @Override
    public net.minecraft.world.item.ItemStack insertItem(int slot, net.minecraft.world.item.ItemStack stack,
        boolean simulate) {
      // An unformed lab takes nothing, and each feed slot takes only its own crate type.
      if (stack.isEmpty() || !lab.formed() || !fits(slot, stack)) return stack;
      // a simulation estimates from the configured capacity, a real insert lets the lab decide
      int n = simulate ? Math.min(stack.getCount(), com.obnerel.streettrade.Config.CELLAR_INPUT_CAPACITY.get() - loaded(slot))
          : lab.insert(level, stack);
      // lab.insert is not told the slot. It takes the stack, and only the returned count is used.
      n = Math.max(0, n);
      return n <= 0 ? stack : stack.copyWithCount(stack.getCount() - n);
    }

    @Override
    public net.minecraft.world.item.ItemStack extractItem(int slot, int amount, boolean simulate) {
      if (slot != OUT || amount <= 0) return net.minecraft.world.item.ItemStack.EMPTY;
      // Settled before reading, as in getStackInSlot, so extraction sees all finished output.
      lab.settle(level, level.getGameTime());
      if (lab.output().isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
      // A simulation copies up to the requested amount without changing the lab. A real extract
      // removes through takeOutput.
      return simulate ? lab.output().copyWithCount(Math.min(amount, lab.output().getCount()))
          : lab.takeOutput(level, amount);
    }

    @Override
    public int getSlotLimit(int slot) {
      // feed slots are limited by the configured input capacity
      return slot < OUT ? Math.max(1, com.obnerel.streettrade.Config.CELLAR_INPUT_CAPACITY.get()) : 64;
    }

    @Override
    public boolean isItemValid(int slot, net.minecraft.world.item.ItemStack stack) {
      return fits(slot, stack);
    }
  }

  /** The shell company's port: dirty cash goes in while the company has an owner and room left;
   * nothing comes out. */
  record ShellItems(ShellCompanyBlockEntity company, ServerLevel level) implements IItemHandler {
    @Override
    public int getSlots() {
      return 1;
    }

    @Override
    public net.minecraft.world.item.ItemStack getStackInSlot(int slot) {
      // the held value is never shown as items
      return net.minecraft.world.item.ItemStack.EMPTY;
    }

    @Override
    public net.minecraft.world.item.ItemStack insertItem(int slot, net.minecraft.world.item.ItemStack stack, boolean simulate) {
      // Rejects anything that is not dirty cash, and rejects everything while the company has no
      // owner.
      if (slot != 0 || stack.isEmpty() || company.owner() == null || !com.obnerel.money.api.MoneyAPI.isDirty(stack)) return stack;
      // The value of one item, so multiples can be fitted into the remaining room.
      long each = com.obnerel.money.api.MoneyAPI.cashValue(stack.copyWithCount(1));
      if (each <= 0) return stack;
      long now = level.getGameTime();
      // Only real inserts settle. A simulation reads room() without bringing it up to date first.
      if (!simulate) company.settle(level, now);
      // Whole items only: with 250 room and 100 per item, 5 offered gives 2, fills 200 and returns
      // 3. The cast is bounded by the stack count.
      int n = (int) Math.min(stack.getCount(), company.room() / each);
      if (n <= 0) return stack; // no room left
      // n * each is computed as a long because each is a long.
      if (!simulate) company.fill(n * each, now);
      return stack.copyWithCount(stack.getCount() - n);
    }

    @Override
    public net.minecraft.world.item.ItemStack extractItem(int slot, int amount, boolean simulate) {
      return net.minecraft.world.item.ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
      return 64;
    }

    @Override
    public boolean isItemValid(int slot, net.minecraft.world.item.ItemStack stack) {
      // Checks only slot and dirtiness. Owner and room are decided in insertItem.
      return slot == 0 && com.obnerel.money.api.MoneyAPI.isDirty(stack);
    }
  }

  record MachineEnergy(AutoMachine machine) implements IEnergyStorage {
    @Override
    public int receiveEnergy(int max, boolean simulate) {
      // The core decides how much fits, and the block is marked changed only when a real transfer
      // moved energy.
      int n = machine.core().receiveEnergy(max, simulate);
      if (n > 0 && !simulate) machine.self().setChanged();
      return n;
    }

    @Override
    public int extractEnergy(int max, boolean simulate) {
      // Machines only consume, so nothing can ever be drawn out, which matches canExtract.
      return 0;
    }

    @Override
    public int getEnergyStored() {
      return machine.core().energy();
    }

    @Override
    public int getMaxEnergyStored() {
      return machine.core().energyCapacity();
    }

    @Override
    public boolean canExtract() {
      return false;
    }

    @Override
    public boolean canReceive() {
      return true;
    }
  }
}
