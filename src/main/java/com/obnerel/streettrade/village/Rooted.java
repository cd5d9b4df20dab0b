/*
 * Final class with only a private constructor: cannot be instantiated or extended.
 */
package com.obnerel.streettrade.village;

public final class Rooted {

    private Rooted() {
    }
}
