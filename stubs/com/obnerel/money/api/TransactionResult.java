// Stand-in for the money mod's TransactionResult, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money.api;

/**
 * The outcome of a bank booking.
 *
 * @param success whether the booking was made
 * @param amount the cents booked (0 when it failed)
 * @param balance the account's balance after the attempt
 */
public record TransactionResult(boolean success, long amount, long balance) {

    public static TransactionResult ok(long amount, long balance) {
        return new TransactionResult(true, amount, balance);
    }

    public static TransactionResult failed(long balance) {
        return new TransactionResult(false, 0L, balance);
    }
}
