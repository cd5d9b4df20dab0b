// Stand-in for the citizens mod's name generator, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncitizens.citizen;

import java.util.List;

import net.minecraft.util.RandomSource;

/** Generated "First Last" names for new citizens. */
public final class CitizenNames {

    public static final List<String> FIRST = List.of(
            "Ada", "Ben", "Cleo", "Dario", "Edith", "Felix", "Greta", "Hugo", "Ines", "Jonas",
            "Kira", "Luca", "Mara", "Nils", "Olga", "Paul", "Rosa", "Sami", "Tilda", "Vera",
            "Wim", "Yara", "Zeno", "Lena", "Omar", "Nora", "Emil", "Ida", "Milo", "Juna");

    public static final List<String> LAST = List.of(
            "Adler", "Berger", "Costa", "Dietz", "Engel", "Fischer", "Graf", "Hahn", "Ivanov", "Jansen",
            "Keller", "Lang", "Moreau", "Novak", "Ortiz", "Peters", "Quinn", "Roth", "Santos", "Tanaka",
            "Ulrich", "Vogel", "Weber", "Young", "Ziegler", "Brandt", "Kowalski", "Lindqvist", "Meyer", "Rossi");

    private CitizenNames() {
    }

    public static String random(RandomSource random) {
        return FIRST.get(random.nextInt(FIRST.size())) + " " + LAST.get(random.nextInt(LAST.size()));
    }
}
