// Stand-in for the money mod's AccountId, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money.api;

import java.util.Objects;
import java.util.UUID;

/**
 * A bank account's key. Value-equal, so ids made from the same player UUID are the same account.
 *
 * @param kind what owns the account ("player" for the accounts the mod uses)
 * @param owner the owner's UUID
 */
public record AccountId(String kind, UUID owner) {

    public static final String PLAYER = "player";

    public AccountId {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(owner, "owner");
    }

    /** The personal account of the player with this UUID. */
    public static AccountId ofPlayer(UUID player) {
        return new AccountId(PLAYER, player);
    }

    /** The form {@link #toString} writes, "kind:uuid", back to an id; null when malformed. */
    public static AccountId parse(String text) {
        int colon = text == null ? -1 : text.indexOf(':');
        if (colon <= 0) return null;
        try {
            return new AccountId(text.substring(0, colon), UUID.fromString(text.substring(colon + 1)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return kind + ":" + owner;
    }
}
