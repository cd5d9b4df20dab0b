// Stand-in for the citizens mod's look of a citizen, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncitizens.citizen;

/**
 * How a citizen looks.
 *
 * @param textureKey the skin's key
 */
public record CitizenLook(String textureKey) {

    public static final CitizenLook DEFAULT = new CitizenLook("tycooncitizens:citizen/ada");
}
