package com.obnerel.streettrade.packing;

import com.obnerel.streettrade.Config;

import org.jetbrains.annotations.Nullable;

/**
 * Pack sizes, each with its weight in grams.
 */
public enum PackSize {
	/**
	 * Declaration order is the order next() cycles through, so inserting a size changes the cycle.
	 */
	GRAM("gram", 1),
	EIGHTH("eighth", 3),
	OUNCE("ounce", 28),
	BRICK("brick", 56),
	KILO("kilo", 1000);

	private final String key;
	private final int grams;

	PackSize(String key, int grams) {
		this.key = key;
		this.grams = grams;
	}

	public String key() {
		return key;
	}

	public int grams() {
		return grams;
	}

	public PackSize next() {
		PackSize[] all = values();
		// The last size wraps back to the first; for example, KILO.next() is GRAM.
		return all[(ordinal() + 1) % all.length];
	}

	/**
	 * Buying more buys less: the configured per-cent off the per-gram price for this size.
	 */
	public int discountPercent() {
		return switch (this) {
			case GRAM -> 0;
			case EIGHTH -> Config.PACK_DISCOUNT_EIGHTH.get();
			case OUNCE -> Config.PACK_DISCOUNT_OUNCE.get();
			case BRICK -> Config.PACK_DISCOUNT_BRICK.get();
			case KILO -> Config.PACK_DISCOUNT_KILO.get();
		};
	}

	/** What a pack of this size costs at a per-gram price. */
	public long price(long centsPerGram) {
		// Multiplying before dividing keeps the cents, and integer division then drops any
		// remainder. For example, 100 cents a gram for an OUNCE at 10% off gives 100 * 28 * 90 /
		// 100 = 2520.
		return centsPerGram * grams * (100L - discountPercent()) / 100L;
	}

	public static @Nullable PackSize byKey(String key) {
		for (PackSize size : values()) {
			if (size.key.equals(key)) {
				return size;
			}
		}
		// An unknown key gives null; callers choose their own fallback.
		return null;
	}
}
