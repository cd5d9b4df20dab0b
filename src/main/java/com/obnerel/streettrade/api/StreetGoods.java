/*
 * Describes a tradeable ware as an immutable record and builds it through a fluent builder. The
 * compact constructor rejects missing ids, group, item, unit and key. It also normalizes every
 * number into a consistent range and copies the display stack and phrasing list, so all other code
 * can rely on the invariants. Callers then use the ware to pick a phrasing by variant, check
 * reputation unlocks, round order sizes to whole steps and test whether a stack satisfies it.
 */
package com.obnerel.streettrade.api;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A ware that can be crafted, sorted and loaded for customers.
 *
 * @param display how the ware is shown in order menus; an empty or missing stack falls back to
 *     the item itself.
 * @param group the {@link StreetTradeApi.Group} the ware belongs to.
 * @param item which stack answers for this ware.
 * @param askKeys the possible phrasings a buyer uses when ordering, translation keys. {@link
 *     #askKey} is always the first one.
 * @param minReputation the standing this ware unlocks at.
 * @param step orders are rounded down to a multiple of this, never below one step.
 */
public record StreetGoods(
    ResourceLocation id,
    ResourceLocation group,
    Item item,
    Unit unit,
    int unitsPerItem,
    int minCents,
    int maxCents,
    int smallest,
    int largestNoRep,
    int largestTopRep,
    String askKey,
    @Nullable Predicate<ItemStack> accepts,
    ItemStack display,
    List<String> askKeys,
    int minReputation,
    int step) {

  /**
   * GRAM wares count several units per item (set by unitsPerItem), while PIECE wares count one
   * unit per item.
   */
  public enum Unit {
    GRAM,
    PIECE
  }

  /** Defaults: shown as the item itself, one phrasing, open from the start, step of one. */
  public StreetGoods(ResourceLocation id, ResourceLocation group, Item item, Unit unit,
      int unitsPerItem, int minCents, int maxCents, int smallest, int largestNoRep,
      int largestTopRep, String askKey, @Nullable Predicate<ItemStack> accepts) {
    // Delegates with an empty display, a single-phrasing list, no reputation gate and a step of
    // one, and the compact constructor then fills in the display from the item.
    this(id, group, item, unit, unitsPerItem, minCents, maxCents, smallest, largestNoRep,
        largestTopRep, askKey, accepts, ItemStack.EMPTY, List.of(askKey), 0, 1);
  }

  /**
   * Every record instance passes through here, including those made by the convenience constructor
   * and the builder. Values are clamped in dependency order so the ranges chain: minCents ≥ 1,
   * maxCents ≥ minCents, smallest ≥ 1, largestNoRep ≥ smallest, largestTopRep ≥ largestNoRep.
   */
  public StreetGoods {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(group, "group");
    Objects.requireNonNull(item, "item");
    Objects.requireNonNull(unit, "unit");
    Objects.requireNonNull(askKey, "askKey");
    unitsPerItem = Math.max(1, unitsPerItem);
    minCents = Math.max(1, minCents);
    maxCents = Math.max(minCents, maxCents);
    smallest = Math.max(1, smallest);
    largestNoRep = Math.max(smallest, largestNoRep);
    largestTopRep = Math.max(largestNoRep, largestTopRep);
    // The incoming display is copied so later changes to the caller's stack cannot alter the
    // record.
    display = display == null || display.isEmpty() ? new ItemStack(item) : display.copy();
    // List.copyOf yields an unmodifiable list, so askKey(int) always cycles over the keys as they
    // were at construction.
    askKeys = askKeys == null || askKeys.isEmpty() ? List.of(askKey) : List.copyOf(askKeys);
    // one canonical phrasing, whatever the key and the list were told
    if (!askKeys.get(0).equals(askKey)) {
      askKey = askKeys.get(0);
    }
    // The step is clamped only after this point, so the amount bounds are raised again below.
    minReputation = Math.max(0, minReputation);
    step = Math.max(1, step);
    // The step raises the amount floor and the bounds chain is re-applied. For example, step 5
    // with smallest 3, largestNoRep 4 and largestTopRep 4 ends as 5, 5 and 5.
    smallest = Math.max(step, smallest);
    largestNoRep = Math.max(smallest, largestNoRep);
    largestTopRep = Math.max(largestNoRep, largestTopRep);
  }

  /** A copy, the record keeps its own safe. */
  public ItemStack display() {
    // The constructor stored its own copy, and this second copy keeps callers from mutating that
    // stored stack.
    return display.copy();
  }

  /** The phrasing an order is built from, cycling through the possible ones by variant. */
  public String askKey(int variant) {
    // floorMod keeps the index in range for negative variants: with three keys, variant -1 picks
    // index 2 and variant 4 picks index 1.
    return askKeys.get(Math.floorMod(variant, askKeys.size()));
  }

  public boolean unlocked(int reputation) {
    return reputation >= minReputation;
  }

  /**
   * An order for {@code units} arrives in whole steps.
   *
   * <p>Rounds down to a multiple of the step, but never below one step.</p>
   */
  public long stepped(long units) {
    // Integer division truncates before the multiply. With step 5, 12 units become 10, and 3 units
    // become 0, which is raised to 5. The result is therefore never below step.
    return Math.max(step, units / step * step);
  }

  /**
   * Does this stack satisfy the ware?
   */
  public boolean fits(ItemStack stack) {
    // The empty check comes first, and the optional predicate is consulted only after the item
    // matches. A null predicate means any stack of the item fits.
    return !stack.isEmpty() && stack.is(item) && (accepts == null || accepts.test(stack));
  }

  public static Builder builder(ResourceLocation id, ResourceLocation group, Item item) {
    return new Builder(id, group, item);
  }

  @Nullable
  public Predicate<ItemStack> accepts() {
    return accepts;
  }

  /**
   * Defaults give a piece ware at 100 to 200 cents with amounts 1, 1 and 4. It has no phrasing, so
   * build() fails until ask(...) is called.
   */
  public static final class Builder {
    private final ResourceLocation id;
    private final ResourceLocation group;
    private final Item item;
    private Unit unit = Unit.PIECE;
    private int unitsPerItem = 1;
    private int minCents = 100;
    private int maxCents = 200;
    private int smallest = 1;
    private int largestNoRep = 1;
    private int largestTopRep = 4;
    private List<String> askKeys = List.of();
    private Predicate<ItemStack> accepts;
    private ItemStack display = ItemStack.EMPTY;
    private int minReputation = 0;
    private int step = 1;

    private Builder(ResourceLocation id, ResourceLocation group, Item item) {
      this.id = id;
      this.group = group;
      this.item = item;
    }

    /**
     * The gram count is clamped to at least one by the record constructor, not here.
     */
    public Builder grams(int gramsPerItem) {
      unit = Unit.GRAM;
      unitsPerItem = gramsPerItem;
      return this;
    }

    public Builder pieces() {
      unit = Unit.PIECE;
      unitsPerItem = 1;
      return this;
    }

    public Builder price(int minCents, int maxCents) {
      this.minCents = minCents;
      this.maxCents = maxCents;
      return this;
    }

    public Builder amounts(int smallest, int largestNoRep, int largestTopRep) {
      this.smallest = smallest;
      this.largestNoRep = largestNoRep;
      this.largestTopRep = largestTopRep;
      return this;
    }

    /** A single phrasing. */
    public Builder ask(String translationKey) {
      return ask(new String[] {translationKey});
    }

    /** Orders cycle through these phrasings, the first one is the canonical key. */
    public Builder ask(String... translationKeys) {
      // Replaces any earlier phrasings rather than appending. List.of rejects null elements, so a
      // null key fails here before build().
      this.askKeys = List.of(translationKeys);
      return this;
    }

    /** An extra check on top of the item. */
    public Builder accepts(Predicate<ItemStack> check) {
      this.accepts = check;
      return this;
    }

    /** The ware's face in order menus. */
    public Builder display(ItemStack stack) {
      // Copies so later edits to the passed stack cannot reach the built ware, and a null stack
      // becomes empty so the record falls back to the item.
      this.display = stack == null ? ItemStack.EMPTY : stack.copy();
      return this;
    }

    /** Standing needed before the ware unlocks. */
    public Builder minReputation(int points) {
      this.minReputation = points;
      return this;
    }

    /** Orders arrive in multiples of this. */
    public Builder step(int units) {
      this.step = units;
      return this;
    }

    public StreetGoods build() {
      // The first key becomes the record's canonical askKey, so an empty list or a blank key is
      // rejected before construction.
      if (askKeys.isEmpty() || askKeys.stream().anyMatch(k -> k == null || k.isEmpty())) {
        throw new IllegalStateException("a ware needs an ask text: " + id);
      }
      return new StreetGoods(
          id, group, item, unit, unitsPerItem, minCents, maxCents,
          smallest, largestNoRep, largestTopRep, askKeys.get(0), accepts, display, askKeys,
          minReputation, step);
    }
  }
}
