/*
 * Finds a held stack of given wares, takes one dose out of it, and returns what is left to the
 * inventory. find returns the live inventory stack; take copies one item as the dose, and for a
 * pack asks rest to break the remaining grams into smaller packs, then shrinks the original.
 */
package com.obnerel.streettrade.consume;

import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Finding and taking one use of a ware out of whatever it is held in. */
public final class Doses {

  private Doses() {}

  /**
   * One dose out of a stack the player is holding: returned for consumption,
   * the rest going back into the inventory.
   *
   * <p>With infinite materials the stack is left untouched and nothing is
   * handed back.
   */
  public static ItemStack take(Player player, ItemStack stack) {
    // copyWithCount keeps the components, such as grade and mix, that consume reads.
    ItemStack dose = stack.copyWithCount(1);
    if (player.hasInfiniteMaterials()) {
      return dose;
    }

    // rest reads the stack before shrink, because a stack of one shrinks to empty and then reads
    // as air.
    List<ItemStack> rest = rest(stack);
    stack.shrink(1);
    for (ItemStack part : rest) {
      // What has no room in the inventory is dropped by placeItemBackInInventory.
      player.getInventory().placeItemBackInInventory(part);
    }
    return dose;
  }

  /**
   * What is left over from opening a pack: its grams minus one, as the
   * largest smaller pack sizes that fit. A stack that is no pack gives
   * nothing.
   *
   * <p>Counts above an item's max stack size are split into several stacks.
   */
  public static List<ItemStack> rest(ItemStack stack) {
    List<ItemStack> parts = new ArrayList<>();

    var pack = Product.pack(stack);
    if (pack == null) {
      return parts;
    }

    // Example with sizes of 1, 3 and 10 grams: a 10-gram pack leaves 9, returned as three 3-gram
    // packs; grams no size can cover are not returned.
    int leftover = pack.size().grams() - 1;
    PackSize[] largestFirst = PackSize.values().clone();
    Arrays.sort(largestFirst, Comparator.comparingInt(PackSize::grams).reversed());

    for (PackSize size : largestFirst) {
      if (leftover <= 0) {
        break;
      }
      if (size.grams() >= pack.size().grams()) {
        continue;
      }
      Item item = pack.product().packItem(size);
      // A product with no item for a size gives count 0, so that size is skipped.
      int count = item == null ? 0 : leftover / size.grams();
      if (count <= 0) {
        continue;
      }
      leftover -= count * size.grams();
      while (count > 0) {
        int stackSize = Math.min(count, item.getDefaultMaxStackSize());
        // transmuteCopy keeps the pack's components, such as its grade.
        parts.add(stack.transmuteCopy(item, stackSize));
        count -= stackSize;
      }
    }
    return parts;
  }

  /** The first matching stack: off-hand first, then the main inventory. */
  @Nullable
  public static ItemStack find(Player player, Ware... wares) {
    ItemStack off = player.getOffhandItem();
    if (matches(off, wares)) {
      return off;
    }
    // items is the main inventory only, and the stack returned is the live one, so take shrinks
    // the player's own stack.
    for (ItemStack stack : player.getInventory().items) {
      if (matches(stack, wares)) {
        return stack;
      }
    }
    return null;
  }

  private static boolean matches(ItemStack stack, Ware... wares) {
    // Stacks that are not a ware never match; wares are compared by identity.
    Ware ware = Ware.of(stack);
    if (ware == null) {
      return false;
    }
    for (Ware w : wares) {
      if (w == ware) {
        return true;
      }
    }
    return false;
  }
}
