/*
 * Declares every balance value of the mod as a NeoForge config entry and builds them all into a
 * single spec. Every field is static and is defined in source order on one shared builder, so
 * class initialization creates the entries one after another, and the closing SPEC captures
 * everything defined above it. Dotted key paths such as police.heatPerSale group the keys into
 * sections of the config file, and each comment string is written above its key. Two helpers add
 * entries in groups: CustomerType defines thirteen keys per customer type, and auto defines the
 * energy and timing keys of an automatic station. The fields hold value handles rather than
 * numbers, so a number is only fixed when some code calls get() on a handle.
 */
package com.obnerel.streettrade;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Balance values of the mod. Every entry is defined on one shared builder;
 * {@link #SPEC} is built from it at the end.
 */
public final class Config {
    /**
     * The private constructor keeps the class a pure holder of static entries. Nothing needs an
     * instance, and creating one would register nothing, because every define runs in a static
     * initializer.
     */
    private Config() {}

    /**
     * This must stay the first static field. Static initializers run top to bottom, and every
     * define below, every CustomerType constructor and the auto helper use BUILDER while the class
     * initializes. If this field were moved lower, it would still be null when the first define
     * ran, which would throw a NullPointerException.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * A comment call applies only to the define that follows it, which is why every entry chains
     * comment and define on the same builder. The lower bound of 0.01 keeps drying time above
     * zero. At the default of 1.0 and twenty real minutes per day, a branch hangs for twenty
     * minutes.
     */
    public static final ModConfigSpec.DoubleValue DRYING_DAYS = BUILDER
            .comment(
                    "How long a branch hangs on the drying rack before it is dry, in Minecraft days",
                    "(one day = 20 real minutes). Read when a branch is hung up, so changing it does",
                    "not affect branches already on a rack.")
            .defineInRange("dryingDays", 1.0, 0.01, 30.0);

    // --- Haschpresse ---------------------------------------------------
    public static final ModConfigSpec.DoubleValue PRESS_HOURS = BUILDER
            .comment("Wie lange die Haschpresse fuer eine Pressung braucht, in Minecraft-Stunden",
                    "(eine Stunde = 50 echte Sekunden). Gelesen, wenn die Platte heruntergeht - eine",
                    "laufende Pressung behaelt ihre Zeit.")
            .defineInRange("hash.pressHours", 2.0, 0.01, 240.0);

    // --- Polizei --------------------------------------------------------
    public static final ModConfigSpec.DoubleValue HEAT_PER_SALE = BUILDER
            .comment("Wie viel Hitze ein verkaufter Beutel im Dorf erzeugt. Hitze haengt am Ort, nicht",
                    "am Spieler: wer dasselbe Dorf melkt, heizt dieselbe Gegend auf.")
            .defineInRange("police.heatPerSale", 1.0, 0.0, 100.0);

    /**
     * The lower bound of 1.0 keeps the cap positive. At the default heatPerSale of 1.0, forty
     * sales in one village reach the cap of 40, not counting any cooling in between.
     */
    public static final ModConfigSpec.DoubleValue HEAT_MAX = BUILDER
            .comment("Obergrenze der Hitze eines Dorfes. Bremst, wie schlimm es maximal werden kann.")
            .defineInRange("police.heatMax", 40.0, 1.0, 1000.0);

    /**
     * The lower bound of 0.05 keeps the half-life above zero, so this value is never zero. At the
     * default of 1.0, a heat of 40 falls to 20 after one quiet day and to 10 after two.
     */
    public static final ModConfigSpec.DoubleValue HEAT_HALF_LIFE_DAYS = BUILDER
            .comment("In wie vielen Minecraft-Tagen sich die Hitze eines Dorfes halbiert.",
                    "1.0 heisst: nach einem Tag Ruhe ist die Haelfte vergessen.")
            .defineInRange("police.heatHalfLifeDays", 1.0, 0.05, 100.0);

    /**
     * Worked with the defaults: heat 6 brings one officer, 12 brings two and 18 brings three.
     * Above 18 the count stays at three because of maxOfficers, so the cap of 40 is far beyond the
     * last step. The minimum of 0.5 keeps the step positive.
     */
    public static final ModConfigSpec.DoubleValue HEAT_PER_OFFICER = BUILDER
            .comment("Ab dieser Hitze kommt ein Beamter, bei doppeltem Wert zwei, und so weiter -",
                    "begrenzt durch police.maxOfficers.")
            .defineInRange("police.heatPerOfficer", 6.0, 0.5, 1000.0);

    /**
     * Zero is allowed here, and at zero villages get no patrol officers however hot they are. The
     * maximum of 20 bounds how many officers a single village can be given.
     */
    public static final ModConfigSpec.IntValue MAX_OFFICERS = BUILDER
            .comment("Wie viele Beamte ein Dorf hoechstens bekommt.")
            .defineInRange("police.maxOfficers", 3, 0, 20);

    /**
     * The range 8 to 256 blocks sets how far patrols reach when a village has just crossed its
     * officer threshold. The next entry widens this per point of heat.
     */
    public static final ModConfigSpec.IntValue PATROL_RADIUS_BASE = BUILDER
            .comment("Streifenradius bei gerade erreichter Schwelle, in Bloecken. Je heisser das Dorf,",
                    "desto weiter reichen die Patrouillen hinaus - das ist die Antwort des Konzepts auf",
                    "'Entfernung ist die Waehrung': nah am Dorf ist schnell, aber eng.")
            .defineInRange("police.patrolRadiusBase", 28, 8, 256);

    /**
     * At the default of 3, each point of heat adds three blocks to the base radius of 28, so ten
     * more points of heat widen the patrol by thirty blocks. Zero keeps every patrol at the base
     * radius.
     */
    public static final ModConfigSpec.IntValue PATROL_RADIUS_PER_HEAT = BUILDER
            .comment("Wie viele Bloecke der Streifenradius je Punkt Hitze zusaetzlich waechst.")
            .defineInRange("police.patrolRadiusPerHeat", 3, 0, 64);

    /**
     * Defaults of 10 blocks here and 3 in the next entry make goods in the hand more than three
     * times as visible as goods in the bag. Both ranges start at 1, so an officer always sees at
     * least one block.
     */
    public static final ModConfigSpec.IntValue SEARCH_RANGE_HAND = BUILDER
            .comment("Auf wie viele Bloecke ein Beamter Ware in der HAND sieht. Offen getragen ist",
                    "offen getragen.")
            .defineInRange("police.searchRangeHand", 10, 1, 64);

    /**
     * The two sight ranges are separate entries, and the spec imposes no order between them.
     * dealer.talkDays describes a case where bagged goods are seen at the hand range instead.
     */
    public static final ModConfigSpec.IntValue SEARCH_RANGE_BAG = BUILDER
            .comment("Auf wie viele Bloecke Ware im Rucksack auffaellt. Deutlich weniger - wer sie",
                    "wegpackt und Abstand haelt, kommt durch.")
            .defineInRange("police.searchRangeBag", 3, 1, 64);

    /**
     * The value is in cents and stored as a double. The default of 2500 cents is 25 dollars for
     * each seized unit, so four units cost 100 dollars, and only as much as the player carries in
     * cash is taken.
     */
    public static final ModConfigSpec.DoubleValue FINE_PER_UNIT_CENTS = BUILDER
            .comment("Bussgeld je beschlagnahmter Einheit, in Cent. Gezahlt wird aus dem Bargeld, das",
                    "der Spieler bei sich hat; was fehlt, bleibt offen - niemand wird ins Minus",
                    "getrieben.")
            .defineInRange("police.finePerUnitCents", 2500.0, 0.0, 1_000_000.0);

    /**
     * The range allows zero, which lets a search with a find add no heat at all. At the default of
     * 3, a find counts as much as three sales at heatPerSale 1.0.
     */
    public static final ModConfigSpec.DoubleValue HEAT_PER_SEARCH = BUILDER
            .comment("Wie viel Hitze eine Kontrolle mit Fund zusaetzlich erzeugt. Wer auffaellt, faellt",
                    "weiter auf.")
            .defineInRange("police.heatPerSearch", 3.0, 0.0, 100.0);

    /**
     * Zero is allowed and means no pause after a search. The default of 0.5 is half a Minecraft
     * day, which is ten real minutes at twenty minutes per day.
     */
    public static final ModConfigSpec.DoubleValue SEARCH_COOLDOWN_DAYS = BUILDER
            .comment("Wie lange ein Spieler nach einer Kontrolle in Ruhe gelassen wird, in",
                    "Minecraft-Tagen. Ohne das wuerde eine Patrouille denselben Spieler im Sekundentakt",
                    "filzen.")
            .defineInRange("police.searchCooldownDays", 0.5, 0.0, 30.0);

    // --- Polizeiwache ---------------------------------------------------
    public static final ModConfigSpec.BooleanValue STATION_ENABLED = BUILDER
            .comment("Ob grosse Doerfer eine Polizeiwache bekommen. Sie wird im laufenden Spiel gebaut,",
                    "weil bei der Weltgenerierung noch kein einziger Dorfbewohner da ist - ohne die waere",
                    "'ab einer bestimmten Groesse' nicht zu haben. Gesetzt wird nur auf freier, ebener",
                    "Flaeche; ueber Gebautes geht sie nie.")
            .define("police.stationEnabled", true);

    /**
     * Zero is allowed here, so every village could qualify by this count. The default of 15 is
     * more than seven times the supplier threshold of 2 and well above the launderer threshold of
     * 4, so only larger villages get a station.
     */
    public static final ModConfigSpec.IntValue STATION_MIN_VILLAGERS = BUILDER
            .comment("Ab wie vielen Dorfbewohnern eine Wache gebaut wird. Ein Weiler bleibt unbeobachtet,",
                    "eine Stadt nicht - und in der Wache hat immer ein Beamter Dienst, auch wenn das Dorf",
                    "kalt ist.")
            .defineInRange("police.stationMinVillagers", 15, 0, 200);

    // --- Lieferant im Dorf ----------------------------------------------
    public static final ModConfigSpec.BooleanValue SUPPLIER_IN_VILLAGES = BUILDER
            .comment("Ob ein Dorf ohne Lieferanten in der Naehe einen bekommt, der im Dorf wohnt. Noetig",
                    "ueberall, wo die Samenfarm nie generiert wird - vor allem auf SkyBlock-Servern, wo",
                    "Spieler ihre Doerfer selbst bauen. In normalen Welten schadet es nicht: wer schon",
                    "einen Lieferanten im Umkreis von 96 Bloecken hat, bekommt keinen zweiten.")
            .define("supplier.inVillages", true);

    /**
     * The default of 2 is the lowest villager threshold in this file. The launderer needs 4, the
     * wholesaler 6 and the police station 15, so a village gets its supplier before any of these.
     */
    public static final ModConfigSpec.IntValue SUPPLIER_MIN_VILLAGERS = BUILDER
            .comment("Ab wie vielen Dorfbewohnern ein Dorf mit Glocke seinen Lieferanten bekommt. Klein",
                    "gehalten, weil ohne ihn niemand an den ersten Samen kommt.")
            .defineInRange("supplier.villageMinVillagers", 2, 0, 200);

    // --- Bank ------------------------------------------------------------
    public static final ModConfigSpec.IntValue BANK_SAFE_DOLLARS = BUILDER
            .comment("Bis zu dieser Summe schmutziger Einzahlungen (in Dollar, verblassend) schoepft die",
                    "Bank keinen Verdacht. Spielwert - die echte Meldeschwelle von 10.000 Dollar am Tag",
                    "wuerde an einer Strassenecke nie erreicht.")
            .defineInRange("bank.safeDollars", 500, 0, 1_000_000_000);

    /**
     * Worked with the defaults: above 500 dollars, each further 50 dollars adds one percent,
     * because a hundredth of 5000 is 50. A fading total of 3000 dollars therefore gives 50
     * percent, which stays under the maxReportChance of 0.8. The minimum of 1 keeps the scale from
     * being zero.
     */
    public static final ModConfigSpec.IntValue BANK_SCALE_DOLLARS = BUILDER
            .comment("Ueber der sicheren Summe steigt die Chance auf eine Meldung um 1 % je so vielen",
                    "Hundertsteln dieses Werts: bei safeDollars + scaleDollars waere sie 100 %.")
            .defineInRange("bank.scaleDollars", 5000, 1, 1_000_000_000);

    /**
     * The range 0.0 to 1.0 keeps this a probability. At the default of 0.8, every fifth dirty
     * deposit at least goes unreported, however large the fading total is.
     */
    public static final ModConfigSpec.DoubleValue BANK_MAX_CHANCE = BUILDER
            .comment("Hoechste Chance, dass eine einzelne schmutzige Einzahlung gemeldet wird (0 bis 1).")
            .defineInRange("bank.maxReportChance", 0.8, 0.0, 1.0);

    /**
     * The lower bound of 0.05 keeps the half-life positive. At the default of 7 days, 1000 dirty
     * dollars count as 500 after a week and as 250 after two.
     */
    public static final ModConfigSpec.DoubleValue BANK_MEMORY_HALF_LIFE_DAYS = BUILDER
            .comment("In wie vielen Minecraft-Tagen die Bank die Haelfte der schmutzigen Einzahlungen",
                    "eines Spielers vergessen hat.")
            .defineInRange("bank.memoryHalfLifeDays", 7.0, 0.05, 1000.0);

    /**
     * Worked: a reported deposit of 800 dollars at the default of 50 percent fines 400 dollars. If
     * the account holds only 300, only 300 is taken. At 0 a report costs no money, and it still
     * brings heat through heatPerReport.
     */
    public static final ModConfigSpec.IntValue BANK_FINE_PERCENT = BUILDER
            .comment("Bussgeld bei einer Meldung, in Prozent der gemeldeten Einzahlung. Abgebucht vom",
                    "Konto, nur so weit es reicht.")
            .defineInRange("bank.finePercent", 50, 0, 100);

    /**
     * Added to the village at the machine, on the same scale as police.heatPerSale. The default of
     * 5 equals five street sales, and it nearly reaches the heatPerOfficer step of 6.
     */
    public static final ModConfigSpec.DoubleValue BANK_HEAT = BUILDER
            .comment("Wie viel Hitze eine Meldung dem Dorf am Automaten bringt.")
            .defineInRange("bank.heatPerReport", 5.0, 0.0, 100.0);

    // --- Waschsalon ------------------------------------------------------
    public static final ModConfigSpec.IntValue LAUNDERER_MIN_VILLAGERS = BUILDER
            .comment("Ab wie vielen Dorfbewohnern ein Dorf einen Geldwaescher hat.")
            .defineInRange("laundering.laundererMinVillagers", 4, 0, 200);

    /**
     * Each launderer rolls its own share once, within the range set here and by laundererCutMax.
     * The spec checks each bound only against its own 0 to 100 range and does not order the two
     * against each other.
     */
    public static final ModConfigSpec.IntValue LAUNDERER_CUT_MIN = BUILDER
            .comment("Kleinster Anteil, den ein Geldwaescher behaelt, in Prozent. Jeder hat seinen eigenen,",
                    "fest fuer immer.")
            .defineInRange("laundering.laundererCutMin", 20, 0, 100);

    /**
     * With the defaults, a launderer keeps between 20 and 30 percent. Laundering 1000 dollars
     * therefore returns between 700 and 800.
     */
    public static final ModConfigSpec.IntValue LAUNDERER_CUT_MAX = BUILDER
            .comment("Groesster Anteil, den ein Geldwaescher behaelt, in Prozent.")
            .defineInRange("laundering.laundererCutMax", 30, 0, 100);

    /**
     * Worked with the defaults: 50 dollars per villager reaches the daily cap of 1500 at 30
     * villagers. A village of 12 allows 600 dollars a day.
     */
    public static final ModConfigSpec.IntValue FRONT_DOLLARS_PER_VILLAGER = BUILDER
            .comment("Wie viel eine Tarnfirma je Dorfbewohner am Tag glaubhaft umsetzen kann, in Dollar.")
            .defineInRange("laundering.frontDollarsPerVillager", 50, 0, 1_000_000);

    /**
     * This cap applies however many villagers there are. With the default per-villager amount of
     * 50, any village above 30 villagers adds nothing more.
     */
    public static final ModConfigSpec.IntValue FRONT_MAX_DAILY_DOLLARS = BUILDER
            .comment("Obergrenze fuer den Tagesumsatz einer Tarnfirma, in Dollar.")
            .defineInRange("laundering.frontMaxDailyDollars", 1_500, 0, 1_000_000_000);

    /**
     * The default of 10 percent turns 1500 washed dollars into 1350 for the player. It is separate
     * from the launderer's own share.
     */
    public static final ModConfigSpec.IntValue FRONT_COST_PERCENT = BUILDER
            .comment("Was die Tarnfirma vom gewaschenen Geld fuer Betrieb und Steuern kostet, in Prozent.")
            .defineInRange("laundering.frontCostPercent", 10, 0, 100);

    // --- Pilze -----------------------------------------------------------
    public static final ModConfigSpec.IntValue SHROOM_MAX_LIGHT = BUILDER
            .comment("Bis zu welcher Lichtstufe eine Pilzkiste waechst (0 bis 15). Pilze wollen es dunkel:",
                    "ein Keller, eine Hoehle, ein Raum ohne Fenster. Das Gegenstueck zum Hanf, der Licht braucht.")
            .defineInRange("shrooms.maxLight", 7, 0, 15);

    /**
     * In hours, stored as a double, with a lower bound of 0.01. The default of 4 hours is twice
     * the hash press default of 2 hours.
     */
    public static final ModConfigSpec.DoubleValue SHROOM_DRY_HOURS = BUILDER
            .comment("Wie lange der Doerrautomat fuer eine Ladung braucht, in Minecraft-Stunden.")
            .defineInRange("shrooms.dryHours", 4.0, 0.01, 240.0);

    // --- Kokain ----------------------------------------------------------
    public static final ModConfigSpec.DoubleValue COCA_SOAK_HOURS = BUILDER
            .comment("Wie lange Kokablaetter im Extraktionsfass liegen, bis Paste daraus wird, in",
                    "Minecraft-Stunden.")
            .defineInRange("coca.soakHours", 6.0, 0.01, 240.0);

    /**
     * The lab bench, lab oven and coca barrel share the same range of 0.01 to 240 hours. The bench
     * default of 1 hour is a third of the oven's 3.
     */
    public static final ModConfigSpec.DoubleValue LAB_BENCH_HOURS = BUILDER
            .comment("Wie lange eine Ladung auf der Laborbank dauert, in Minecraft-Stunden.")
            .defineInRange("lab.benchHours", 1.0, 0.01, 240.0);

    /**
     * Together with the bench, one batch spends 4 hours at the defaults, 1 hour on the bench plus
     * 3 in the oven, measured in Minecraft hours.
     */
    public static final ModConfigSpec.DoubleValue LAB_OVEN_HOURS = BUILDER
            .comment("Wie lange der Laborofen eine Ladung backt, in Minecraft-Stunden.")
            .defineInRange("lab.ovenHours", 3.0, 0.01, 240.0);

    /**
     * The default of 6 equals heatPerOfficer. One unhooded firing next to an otherwise cold
     * village is therefore enough to call the first officer.
     */
    public static final ModConfigSpec.DoubleValue LAB_FUMES_HEAT = BUILDER
            .comment("Wie viel Hitze ein Laborofen ohne Abzugshaube beim Anheizen dem naechsten Dorf",
                    "(bis 96 Bloecke) bringt. Wer weit draussen kocht, riecht niemandem in die Nase.")
            .defineInRange("lab.fumesHeat", 6.0, 0.0, 100.0);

    // --- Dealer ----------------------------------------------------------
    public static final ModConfigSpec.IntValue DEALER_MIN_PURCHASES = BUILDER
            .comment("Wie oft ein Kunde bei einem Spieler gekauft haben muss, bevor er sich als Dealer",
                    "anwerben laesst. Niemand verkauft fuer einen Fremden.")
            .defineInRange("dealer.minPurchases", 3, 0, 1000);

    /**
     * Paid in cash, in whole dollars. Zero makes hiring free once dealer.minPurchases is met.
     */
    public static final ModConfigSpec.IntValue DEALER_HIRE_DOLLARS = BUILDER
            .comment("Handgeld beim Anwerben, in Dollar, bar bezahlt.")
            .defineInRange("dealer.hireDollars", 250, 0, 1_000_000);

    /**
     * The share is fixed when the dealer is hired. At the default of 20, a 50-dollar sale leaves
     * the dealer 10 dollars and the player 40.
     */
    public static final ModConfigSpec.IntValue DEALER_CUT_PERCENT = BUILDER
            .comment("Welchen Anteil ein Dealer vom Verkauf behaelt, in Prozent. Fest ab dem Anwerben.")
            .defineInRange("dealer.cutPercent", 20, 0, 100);

    /**
     * Worked with the defaults: a village at heat 10 gives 0.05 + 10 × 0.02 = 0.25 per sale. The
     * 75 percent ceiling is reached at heat 35, which is still below police.heatMax of 40.
     */
    public static final ModConfigSpec.DoubleValue DEALER_ARREST_BASE = BUILDER
            .comment("Grundchance je Verkauf, dass ein Dealer festgenommen wird, wenn ein Beamter in der",
                    "Naehe ist (0 bis 1). Ohne Beamten in 24 Bloecken passiert nichts.")
            .defineInRange("dealer.arrestChanceBase", 0.05, 0.0, 1.0);

    /**
     * Per point of village heat, stored as a double between 0 and 1. Zero leaves only the base
     * chance.
     */
    public static final ModConfigSpec.DoubleValue DEALER_ARREST_PER_HEAT = BUILDER
            .comment("Zusaetzliche Festnahme-Chance je Punkt Hitze im Dorf. Hoechstens 75 % insgesamt.")
            .defineInRange("dealer.arrestChancePerHeat", 0.02, 0.0, 1.0);

    /**
     * The default of 2 days is forty real minutes at twenty minutes per day. Zero is allowed and
     * means the arrest reveals nothing.
     */
    public static final ModConfigSpec.DoubleValue DEALER_TALK_DAYS = BUILDER
            .comment("Wie lange die Polizei nach der Festnahme eines Dealers weiss, fuer wen er gearbeitet",
                    "hat, in Minecraft-Tagen. So lange sehen Beamte die Ware dieses Spielers auch im",
                    "Rucksack auf die volle Reichweite.")
            .defineInRange("dealer.talkDays", 2.0, 0.0, 100.0);

    // --- Qualitaet ------------------------------------------------------
    public static final ModConfigSpec.IntValue QUALITY_BONUS_GOOD = BUILDER
            .comment("What a customer pays on top for a bag of good quality, in percent of her own price.",
                    "Standard goods - everything grown without special care - always sell at her price.")
            .defineInRange("quality.bonusGoodPercent", 15, 0, 1000);

    /**
     * Worked: on a customer price of 20 dollars, the defaults give 23 for good (+15 percent), 26
     * for premium (+30 percent) and 30 for top shelf (+50 percent). The ranges go up to 1000
     * percent.
     */
    public static final ModConfigSpec.IntValue QUALITY_BONUS_PREMIUM = BUILDER
            .comment("The same for premium quality.")
            .defineInRange("quality.bonusPremiumPercent", 30, 0, 1000);

    /**
     * Nothing in the spec keeps top at or above premium, or premium at or above good. Each of the
     * three entries is bounded only by its own range of 0 to 1000.
     */
    public static final ModConfigSpec.IntValue QUALITY_BONUS_TOP = BUILDER
            .comment("The same for top-shelf quality.")
            .defineInRange("quality.bonusTopPercent", 50, 0, 1000);

    // --- Trockenraum ------------------------------------------------------
    public static final ModConfigSpec.IntValue DRY_ROOM_CAPACITY = BUILDER
            .comment("How many fresh buds the dry room (the 3x3x3 structure) holds at once. The drying rack",
                    "keeps its twenty pegs whatever this says.")
            .defineInRange("dryRoom.capacity", 64, 1, 1024);

    /**
     * Worked: at dryingDays 1.0 and the default of 0.75, a batch dries in 0.75 days, which is
     * fifteen real minutes against twenty on the rack. A value above 1.0, allowed up to 10, makes
     * the room slower than the rack.
     */
    public static final ModConfigSpec.DoubleValue DRY_ROOM_SPEED = BUILDER
            .comment("How long a bud dries in the dry room, as a share of the drying rack's time (dryingDays).",
                    "0.75 = a quarter faster than the rack. Read when a batch goes in.")
            .defineInRange("dryRoom.speedFactor", 0.75, 0.05, 10.0);

    /**
     * The lower bound of 0.01 keeps a positive rest. With the defaults, a batch in the room takes
     * 0.75 days to dry plus 2 days to cure.
     */
    public static final ModConfigSpec.DoubleValue DRY_ROOM_CURE_DAYS = BUILDER
            .comment("Minecraft days a dry batch has to rest in the room after drying before it counts as cured.",
                    "Cured buds come out one grade better (see cureBonus). Taking them earlier gives them dry as they are.")
            .defineInRange("dryRoom.cureDays", 2.0, 0.01, 60.0);

    /**
     * Capped at 3 grades, which is the gap from standard to top shelf in the grade order standard,
     * good, premium and top shelf.
     */
    public static final ModConfigSpec.IntValue DRY_ROOM_CURE_BONUS = BUILDER
            .comment("Grades a cured batch gains, at most up to top-shelf. 0 turns curing off.")
            .defineInRange("dryRoom.cureBonus", 1, 0, 3);

    // --- Gewaechshaus -----------------------------------------------------
    public static final ModConfigSpec.IntValue GREENHOUSE_PLOTS = BUILDER
            .comment("How many hemp plants the greenhouse (the 5x4x4 structure) grows at once. The beds inside are six.")
            .defineInRange("greenhouse.plots", 6, 1, 6);

    /**
     * Worked: the default of 12,000 ticks is 600 seconds at twenty ticks per second. Seven steps
     * take 84,000 ticks, or seventy minutes per plant. The minimum of 200 ticks keeps a step at
     * ten seconds or more.
     */
    public static final ModConfigSpec.IntValue GREENHOUSE_STEP_TICKS = BUILDER
            .comment("Ticks one growth step of a plant takes in the greenhouse (a plant has seven), at the speed of a classic",
                    "strain without the fan. Outdoors a step takes about 19000 ticks on average. 12000 = 10 minutes.")
            .defineInRange("greenhouse.stepTicks", 12000, 200, 2_400_000);

    /**
     * Added on top of the base growth speed. The default of 25 turns a 12,000-tick step into about
     * 9,600 ticks, because 12,000 divided by 1.25 is 9,600.
     */
    public static final ModConfigSpec.IntValue GREENHOUSE_FAN_SPEED = BUILDER
            .comment("Extra growth speed in percent when the optional fan stands in the back wall. 0 = the fan does nothing.")
            .defineInRange("greenhouse.fanSpeedPercent", 25, 0, 500);

    /**
     * When this is false, the energy per second and the stored energy set below have no effect on
     * growing.
     */
    public static final ModConfigSpec.BooleanValue GREENHOUSE_REQUIRES_ENERGY = BUILDER
            .comment("true = the lamp rails need FE (energyPerSecond) while plants grow; without power the plants stand still.",
                    "false = the greenhouse needs no power (FE is ignored).")
            .define("greenhouse.requireEnergy", true);

    /**
     * Worked: 80 FE per second against the default energyCapacity of 20,000 runs a full store for
     * 250 seconds of growing without any refill.
     */
    public static final ModConfigSpec.IntValue GREENHOUSE_ENERGY_PER_SECOND = BUILDER
            .comment("FE the greenhouse uses per second while at least one plant grows (when greenhouse.requireEnergy is on).")
            .defineInRange("greenhouse.energyPerSecond", 80, 1, 1_000_000);

    /**
     * Worked: six plants through seven steps at 100 mB each use 4,200 mB per full crop. That is
     * more than the default tank of 4,000 mB, so the supply has to keep up. Zero drops the water
     * condition entirely.
     */
    public static final ModConfigSpec.IntValue GREENHOUSE_WATER_PER_STEP = BUILDER
            .comment("Water in mB one growth step of one plant uses. Only a step with water counts as well tended;",
                    "without water the plant still grows, but the grade stays plain. 0 = no water needed.")
            .defineInRange("greenhouse.waterPerStep", 100, 0, 100_000);

    /**
     * The lower bound of 100 mB keeps the tank large enough for at least one step at the default
     * waterPerStep of 100.
     */
    public static final ModConfigSpec.IntValue GREENHOUSE_WATER_CAPACITY = BUILDER
            .comment("How much water in mB the greenhouse holds. Filled by pipes, by a water bucket on the controller,",
                    "or by a water source block directly under one of the irrigation blocks.")
            .defineInRange("greenhouse.waterCapacity", 4000, 100, 1_000_000);

    /**
     * At the default of 100 mB per second, an empty 4,000 mB tank refills from a source block in
     * forty seconds.
     */
    public static final ModConfigSpec.IntValue GREENHOUSE_WATER_FROM_SOURCE = BUILDER
            .comment("mB per second the greenhouse draws from a water source block under an irrigation block. 0 = off.")
            .defineInRange("greenhouse.waterFromSource", 100, 0, 100_000);

    /**
     * The minimum of 100 keeps a non-empty store. This value and energyPerSecond together set how
     * long the greenhouse runs on a full store.
     */
    public static final ModConfigSpec.IntValue GREENHOUSE_ENERGY_CAPACITY = BUILDER
            .comment("FE the greenhouse stores.")
            .defineInRange("greenhouse.energyCapacity", 20_000, 100, 100_000_000);

    /**
     * Counted in fresh buds. Once the output is full, ripe plants wait instead of being harvested.
     */
    public static final ModConfigSpec.IntValue GREENHOUSE_OUTPUT_CAPACITY = BUILDER
            .comment("How many fresh buds wait in the output before the plants stop being harvested (they stay ripe inside).")
            .defineInRange("greenhouse.outputCapacity", 256, 1, 10_000);

    /**
     * Per real minute, not per Minecraft day. At the default of 0.3, an unfiltered greenhouse adds
     * 6 heat in twenty minutes, one heatPerOfficer step at the defaults.
     */
    public static final ModConfigSpec.DoubleValue GREENHOUSE_HEAT_PER_MINUTE = BUILDER
            .comment("Heat a lit greenhouse with plants adds to the nearest village (within 96 blocks) per real minute,",
                    "before the filter. 0 = none. A plant lamp adds lamp.heatPerMinute; the greenhouse glows more.")
            .defineInRange("greenhouse.heatPerMinute", 0.3, 0.0, 1000.0);

    /**
     * Worked: at the default of 80 percent, the greenhouse's 0.3 heat per minute drops to 0.06 per
     * minute, so 6 heat takes 100 minutes instead of 20.
     */
    public static final ModConfigSpec.IntValue GREENHOUSE_FILTER_HEAT_CUT = BUILDER
            .comment("Percent of the greenhouse heat the optional exhaust filter removes.")
            .defineInRange("greenhouse.filterHeatCutPercent", 80, 0, 100);

    // --- Extraktionsanlage ------------------------------------------------
    public static final ModConfigSpec.IntValue EXTRACTION_BATCH = BUILDER
            .comment("Most hash lumps or paste lumps (nominal output) the extraction plant makes in one run.")
            .defineInRange("extraction.batchSize", 16, 1, 1024);

    /**
     * Worked: the default of 1200 ticks is sixty seconds. At 120 FE per second, one run uses 7,200
     * FE, so the default 20,000 FE store covers two full runs with power left over.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_BATCH_TICKS = BUILDER
            .comment("Ticks one run of the extraction plant takes, whatever its size. 1200 = one minute.")
            .defineInRange("extraction.batchTicks", 1200, 20, 2_400_000);

    /**
     * When this is false, energyPerSecond and energyCapacity have no effect on whether a run
     * proceeds.
     */
    public static final ModConfigSpec.BooleanValue EXTRACTION_REQUIRES_ENERGY = BUILDER
            .comment("true = the plant needs FE (energyPerSecond) while a run is on.",
                    "false = no power needed.")
            .define("extraction.requireEnergy", true);

    /**
     * Charged per second of a running batch. Multiplied by batchTicks divided by 20, it gives the
     * energy one run uses.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_ENERGY_PER_SECOND = BUILDER
            .comment("FE the extraction plant uses per second while a run is on (when extraction.requireEnergy is on).")
            .defineInRange("extraction.energyPerSecond", 120, 1, 1_000_000);

    /**
     * The minimum of 100 FE keeps a non-empty store.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_ENERGY_CAPACITY = BUILDER
            .comment("FE the extraction plant stores.")
            .defineInRange("extraction.energyCapacity", 20_000, 100, 100_000_000);

    /**
     * The minimum of 1000 mB guarantees room for at least one canister. The default of 16,000 mB
     * holds sixteen canisters.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_SOLVENT_CAPACITY = BUILDER
            .comment("mB of solvent the tank holds. A canister of solvent is 1000 mB.")
            .defineInRange("extraction.solventCapacity", 16_000, 1000, 10_000_000);

    /**
     * Worked: a full default batch of 16 hash lumps at 200 mB uses 3,200 mB. The default 16,000 mB
     * tank covers five such runs before anything flows back.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_HASH_SOLVENT = BUILDER
            .comment("mB of solvent one hash lump uses.")
            .defineInRange("extraction.hashSolventPerUnit", 200, 0, 100_000);

    /**
     * Worked: a full batch of 16 paste lumps at 500 mB uses 8,000 mB, half of the default tank.
     * With 25 percent recovered, 2,000 mB flows back. With the condenser's 75 percent, 6,000 mB
     * does.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_PASTE_SOLVENT = BUILDER
            .comment("mB of solvent one lump of coca paste uses. The barrel by hand uses 500 as well (one canister makes two lumps).")
            .defineInRange("extraction.pasteSolventPerUnit", 500, 0, 100_000);

    /**
     * The range starts at 1, so a run never yields nothing. The default of 100 matches the hand
     * tools, and the condenser value below raises it.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_YIELD = BUILDER
            .comment("Output of a run in percent of what the hand tools give for the same goods (before waste).")
            .defineInRange("extraction.yieldPercent", 100, 1, 1000);

    /**
     * At the default of 125, goods worth eight lumps by hand would give ten in the plant with the
     * condenser, before waste is taken off.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_CONDENSER_YIELD = BUILDER
            .comment("The same with the optional condenser built on top.")
            .defineInRange("extraction.condenserYieldPercent", 125, 1, 1000);

    /**
     * Worked: a run yielding 20 lumps at 10 percent waste leaves 18 good and 2 waste. With the
     * condenser's 4 percent, the same 20 gives roughly 19 good and 1 waste.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_WASTE = BUILDER
            .comment("Percent of the output of a run that is waste - last run: x good, y waste. Waste is lost.")
            .defineInRange("extraction.wastePercent", 10, 0, 100);

    /**
     * Bounded to 0 to 100 like the plain waste value. The spec does not require this to be lower
     * than extraction.wastePercent.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_CONDENSER_WASTE = BUILDER
            .comment("The same with the condenser.")
            .defineInRange("extraction.condenserWastePercent", 4, 0, 100);

    /**
     * Applied to the solvent one run used, not to the tank's contents. The default of 25 returns
     * 800 mB of a 3,200 mB hash run.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_RECOVER = BUILDER
            .comment("Percent of the solvent a run used that flows back into the tank at its end.")
            .defineInRange("extraction.solventRecoverPercent", 25, 0, 100);

    /**
     * At the default of 75, a 3,200 mB hash run gives 2,400 mB back, so each run really costs only
     * 800 mB.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_CONDENSER_RECOVER = BUILDER
            .comment("The same with the condenser (the solvent cycle).")
            .defineInRange("extraction.condenserRecoverPercent", 75, 0, 100);

    /**
     * Counted per kind of plant matter, so the totals held inside can exceed this number when
     * several kinds are loaded.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_INPUT_CAPACITY = BUILDER
            .comment("How many of each kind of plant matter wait inside.")
            .defineInRange("extraction.inputCapacity", 512, 1, 100_000);

    /**
     * A run starts only while the stored lumps are below this count. At the default of 256,
     * sixteen full batches of 16 fill it.
     */
    public static final ModConfigSpec.IntValue EXTRACTION_OUTPUT_CAPACITY = BUILDER
            .comment("How many hash or paste lumps wait inside before no new run starts.")
            .defineInRange("extraction.outputCapacity", 256, 1, 100_000);

    /**
     * Per real minute while a run is on. At the default of 0.2, thirty minutes of running add 6
     * heat, one heatPerOfficer step at the defaults.
     */
    public static final ModConfigSpec.DoubleValue EXTRACTION_HEAT_PER_MINUTE = BUILDER
            .comment("Heat a running extraction plant adds to the nearest village (within 96 blocks) per real minute. 0 = none.")
            .defineInRange("extraction.heatPerMinute", 0.2, 0.0, 1000.0);

    // --- Laborreaktor -------------------------------------------------------
    public static final ModConfigSpec.IntValue REACTOR_BATCH = BUILDER
            .comment("Most units (crystal sheets, or sets of six pills) the lab reactor makes in one run.")
            .defineInRange("reactor.batchSize", 8, 1, 1024);

    /**
     * Worked: the default of 1800 ticks is ninety seconds. At 200 FE per second, one run uses
     * 18,000 FE, so the default 40,000 FE store covers two runs.
     */
    public static final ModConfigSpec.IntValue REACTOR_BATCH_TICKS = BUILDER
            .comment("Ticks one run of the lab reactor takes. 1800 = 90 seconds.")
            .defineInRange("reactor.batchTicks", 1800, 20, 2_400_000);

    /**
     * When this is false, the reactor runs regardless of its energyPerSecond and energyCapacity.
     */
    public static final ModConfigSpec.BooleanValue REACTOR_REQUIRES_ENERGY = BUILDER
            .comment("true = the reactor needs FE (energyPerSecond) while a run is on.",
                    "false = no power needed.")
            .define("reactor.requireEnergy", true);

    /**
     * Charged per second of a running batch, like the extraction plant, but with a default of 200
     * instead of 120.
     */
    public static final ModConfigSpec.IntValue REACTOR_ENERGY_PER_SECOND = BUILDER
            .comment("FE the lab reactor uses per second while a run is on (when reactor.requireEnergy is on).")
            .defineInRange("reactor.energyPerSecond", 200, 1, 1_000_000);

    /**
     * The minimum of 100 FE keeps a non-empty store. The default of 40,000 is double that of the
     * greenhouse and the extraction plant.
     */
    public static final ModConfigSpec.IntValue REACTOR_ENERGY_CAPACITY = BUILDER
            .comment("FE the lab reactor stores.")
            .defineInRange("reactor.energyCapacity", 40_000, 100, 100_000_000);

    /**
     * At the default coolantPerRun of 500 mB, a full 4,000 mB tank covers eight runs.
     */
    public static final ModConfigSpec.IntValue REACTOR_COOLANT_CAPACITY = BUILDER
            .comment("mB of cooling water the reactor holds (bucket on the controller, or pipes into the cooler).")
            .defineInRange("reactor.coolantCapacity", 4000, 100, 10_000_000);

    /**
     * Zero is allowed, and then the cooler never runs short of water.
     */
    public static final ModConfigSpec.IntValue REACTOR_COOLANT_PER_RUN = BUILDER
            .comment("mB of cooling water one run uses when the optional cooler is built. 0 = the cooler needs no water.")
            .defineInRange("reactor.coolantPerRun", 500, 0, 100_000);

    /**
     * Worked with the defaults: 30 percent base waste minus 12 with working cooling and minus 10
     * with the hood leaves 8 percent waste, or purity 92. With the cooler built but dry, 30 plus
     * 20 gives 50 percent waste and purity 50.
     */
    public static final ModConfigSpec.IntValue REACTOR_WASTE = BUILDER
            .comment("Percent of a run that is waste with neither cooling nor hood. Purity = 100 minus waste.")
            .defineInRange("reactor.baseWastePercent", 30, 0, 100);

    /**
     * In percentage points, subtracted from baseWastePercent. It applies only while the cooler has
     * water.
     */
    public static final ModConfigSpec.IntValue REACTOR_COOLING_CUT = BUILDER
            .comment("Percentage points less waste when the cooler is built and has water.")
            .defineInRange("reactor.coolingWasteCutPercent", 12, 0, 100);

    /**
     * In percent of the output, separate from the waste cut. Both apply when the cooler has water.
     */
    public static final ModConfigSpec.IntValue REACTOR_COOLING_YIELD = BUILDER
            .comment("Percent more output when the cooler is built and has water.")
            .defineInRange("reactor.coolingYieldBonusPercent", 10, 0, 500);

    /**
     * In percentage points and independent of the cooler. It stacks with coolingWasteCutPercent.
     */
    public static final ModConfigSpec.IntValue REACTOR_HOOD_CUT = BUILDER
            .comment("Percentage points less waste when the optional extraction hood stands on top.")
            .defineInRange("reactor.hoodWasteCutPercent", 10, 0, 100);

    /**
     * In percentage points, added to the base waste. The spec does not stop base plus misuse from
     * going past 100 percent.
     */
    public static final ModConfigSpec.IntValue REACTOR_MISUSE_WASTE = BUILDER
            .comment("Percentage points more waste when the cooler is built but has no water (a badly run reactor).")
            .defineInRange("reactor.misuseWastePercent", 20, 0, 100);

    /**
     * Defaults to false, so a dry cooler only costs purity unless an operator enables this.
     */
    public static final ModConfigSpec.BooleanValue REACTOR_EXPLOSIONS = BUILDER
            .comment("true = a badly run reactor (cooler built, no water) can blow up in a small blast that harms no blocks.",
                    "false = it only makes waste, never an explosion.")
            .define("reactor.explosions", false);

    /**
     * Worked: a full default batch of 8 pill units at 200 mB uses 1,600 mB. The default 8,000 mB
     * tank covers five runs.
     */
    public static final ModConfigSpec.IntValue REACTOR_PILL_SOLVENT = BUILDER
            .comment("mB of solvent one unit of pills uses (the same kind of solvent as the extraction plant).")
            .defineInRange("reactor.pillSolventPerUnit", 200, 0, 100_000);

    /**
     * The minimum of 1000 mB matches the smallest extraction tank, which is one canister.
     */
    public static final ModConfigSpec.IntValue REACTOR_SOLVENT_CAPACITY = BUILDER
            .comment("mB of solvent the reactor holds.")
            .defineInRange("reactor.solventCapacity", 8000, 1000, 10_000_000);

    /**
     * Counted per ingredient, like the extraction plant's input capacity.
     */
    public static final ModConfigSpec.IntValue REACTOR_INPUT_CAPACITY = BUILDER
            .comment("How many of each ingredient wait inside.")
            .defineInRange("reactor.inputCapacity", 256, 1, 100_000);

    /**
     * A run starts only while the stored output is below this count. At the default batch of 8,
     * thirty-two runs fill the store.
     */
    public static final ModConfigSpec.IntValue REACTOR_OUTPUT_CAPACITY = BUILDER
            .comment("How many crystal sheets or pills wait inside before no new run starts.")
            .defineInRange("reactor.outputCapacity", 256, 1, 100_000);

    /**
     * At the default of 0.6 per real minute, the unfiltered reactor runs twice as hot as the
     * greenhouse's 0.3.
     */
    public static final ModConfigSpec.DoubleValue REACTOR_HEAT_PER_MINUTE = BUILDER
            .comment("Heat a running lab reactor adds to the nearest village (within 96 blocks) per real minute, before the filter. 0 = none.")
            .defineInRange("reactor.heatPerMinute", 0.6, 0.0, 1000.0);

    /**
     * Worked: at the default of 80 percent, 0.6 heat per minute becomes 0.12, so 6 heat builds up
     * in fifty minutes instead of ten.
     */
    public static final ModConfigSpec.IntValue REACTOR_FILTER_HEAT_CUT = BUILDER
            .comment("Percent of the reactor heat the optional exhaust filter removes.")
            .defineInRange("reactor.filterHeatCutPercent", 80, 0, 100);

    // --- Substrat -----------------------------------------------------------
    public static final ModConfigSpec.IntValue SOIL_LOAM_FORGIVES = BUILDER
            .comment("Seedbed soil, loam mix: how many missing care conditions (dry, no open sky, crowded, wrong climate)",
                    "a growth step may have and still count as well tended. Plain farmland forgives none.")
            .defineInRange("soil.loamForgives", 1, 0, 4);

    /**
     * The range of 0 to 4 matches the four care conditions listed for the loam mix. At 4, a step
     * counts as tended even when all four are missing.
     */
    public static final ModConfigSpec.IntValue SOIL_RICH_FORGIVES = BUILDER
            .comment("The same for the rich mix.")
            .defineInRange("soil.richForgives", 1, 0, 4);

    /**
     * The default of 2 lets a prime-mix step miss half of the four conditions and still count as
     * tended.
     */
    public static final ModConfigSpec.IntValue SOIL_PRIME_FORGIVES = BUILDER
            .comment("The same for the prime mix.")
            .defineInRange("soil.primeForgives", 2, 0, 4);

    /**
     * As a percentage of farmland speed. The range starts at 10, so no mix stops growth entirely.
     */
    public static final ModConfigSpec.IntValue SOIL_LOAM_SPEED = BUILDER
            .comment("How fast hemp grows on the loam mix, in percent of farmland (100 = the same).")
            .defineInRange("soil.loamSpeedPercent", 100, 10, 500);

    /**
     * At the default of 125, a step that takes 100 time units on farmland takes about 80 on the
     * rich mix, because 100 divided by 1.25 is 80.
     */
    public static final ModConfigSpec.IntValue SOIL_RICH_SPEED = BUILDER
            .comment("The same for the rich mix.")
            .defineInRange("soil.richSpeedPercent", 125, 10, 500);

    /**
     * At the default of 150, the same step takes about 67 units.
     */
    public static final ModConfigSpec.IntValue SOIL_PRIME_SPEED = BUILDER
            .comment("The same for the prime mix.")
            .defineInRange("soil.primeSpeedPercent", 150, 10, 500);

    /**
     * Multiplied with soil, strain and genes. At the defaults, a prime-mix plant in a frame grows
     * at 1.5 × 1.25 = 1.875 times farmland speed, before genes and strain.
     */
    public static final ModConfigSpec.IntValue GROW_FRAME_SPEED = BUILDER
            .comment("How fast hemp grows in a grow frame, in percent (since 0.4.2; multiplied with soil, strain and genes).")
            .defineInRange("soil.growFrameSpeedPercent", 125, 10, 500);

    /**
     * Capped at 3, like the dry room's cure bonus. At 0, fertilizer has no effect on grade.
     */
    public static final ModConfigSpec.IntValue FERTILIZER_BONUS = BUILDER
            .comment("Grades a fertilized plant's buds gain at harvest, at most up to top-shelf. 0 turns fertilizer off.")
            .defineInRange("fertilizer.gradeBonus", 1, 0, 3);

    /**
     * The grade scale used here counts 0 standard, 1 good, 2 premium and 3 top shelf, which gives
     * the range its upper bound of 3. A value of 3 means only top-shelf plants qualify, and they
     * are already at the top.
     */
    public static final ModConfigSpec.IntValue FERTILIZER_MIN_GRADE = BUILDER
            .comment("The grade (0 standard, 1 good, 2 premium) a plant must have earned by its own care before",
                    "fertilizer lifts it. 1 = fertilizer raises good plants and up, never plain ones.")
            .defineInRange("fertilizer.minGrade", 1, 0, 3);

    /**
     * The ceiling of never below standard means a standard plant does not wither. Zero turns the
     * decay off.
     */
    public static final ModConfigSpec.IntValue WITHER_ONE_IN = BUILDER
            .comment("Harvest window: a ripe plant of good quality or better drops one grade (never below standard)",
                    "on about one random tick in this many. With randomTickSpeed 3 a given block gets a random tick",
                    "roughly every 68 seconds, so 6 costs a ripe plant a grade about every 7 minutes and the default 18",
                    "about every 20 minutes. 0 = never.")
            .defineInRange("harvest.witherOneIn", 18, 0, 1000);

    /**
     * Zero means ripe plants never return a seed. The greenhouse case of a bred plant is an
     * always, outside this chance.
     */
    public static final ModConfigSpec.IntValue SEED_RETURN_PERCENT = BUILDER
            .comment("Chance in percent that a ripe plant also gives one seed of its own strain.",
                    "0 = ripe plants give none, as before 0.3.9; 25 = about every fourth plant. The supplier stays",
                    "the only source of new strains. In the greenhouse a bred plant (genes not all 1, or a cross strain) always",
                    "gives its seed back.")
            .defineInRange("seeds.returnPercent", 25, 0, 100);

    /**
     * The upper bound of 64 caps the cost of one seed at 64 fresh buds. Zero closes this route
     * through the sieve.
     */
    public static final ModConfigSpec.IntValue SEEDS_BUDS_PER_SEED = BUILDER
            .comment("Fresh buds of one strain the sieve (by hand or the shaker sieve) shakes into one seed of that strain",
                    "(since 0.4.1). Fresh buds remember their strain; their grade is lost in the seed. 12 fresh buds are",
                    "worth far more as dried weed than a seed costs at the supplier - it is the way to keep a strain going",
                    "without him, not a cheap one. 0 = the sieve takes no fresh buds.")
            .defineInRange("seeds.budsPerSeed", 12, 0, 64);

    /**
     * Worked: a growth gene of 5 is four points above 1. At the default of 5 percent per point,
     * that makes growth 20 percent faster.
     */
    public static final ModConfigSpec.IntValue GENES_GROWTH_PERCENT = BUILDER
            .comment("Growth gene: every point above 1 makes the plant grow this many percent faster (1 = as before).")
            .defineInRange("genes.growthPercentPerPoint", 5, 0, 100);

    /**
     * Worked: a yield gene of 5 gives 4 × 6 = 24 percent more buds at the default.
     */
    public static final ModConfigSpec.IntValue GENES_YIELD_PERCENT = BUILDER
            .comment("Yield gene: every point above 1 gives this many percent more buds at harvest (1 = as before).")
            .defineInRange("genes.yieldPercentPerPoint", 6, 0, 100);

    /**
     * Worked: a potency gene of 5 gives a 16 percent chance of one grade above what the care
     * earned, at 4 percent per point.
     */
    public static final ModConfigSpec.IntValue GENES_POTENCY_PERCENT = BUILDER
            .comment("Potency gene: every point above 1 is this many percent chance that the harvest is one grade",
                    "better than the care earned (never above top shelf).")
            .defineInRange("genes.potencyPercentPerPoint", 4, 0, 100);

    /**
     * Stored as a double because it widens a temperature range. At the default of 0.15, a
     * hardiness of 5 widens each end by 0.6.
     */
    public static final ModConfigSpec.DoubleValue GENES_HARDINESS_TEMPERATURE = BUILDER
            .comment("Hardiness gene: every point above 1 widens the temperature range the strain likes by this much",
                    "on both ends.")
            .defineInRange("genes.hardinessTemperaturePerPoint", 0.15, 0.0, 5.0);

    /**
     * The range of 1 to 11 sets aside 11 as never. The default of 7 is reached before
     * hardinessIgnoresClimateFrom at 10.
     */
    public static final ModConfigSpec.IntValue GENES_HARDINESS_RAIN = BUILDER
            .comment("Hardiness from which the strain no longer minds rain or dry weather. 11 = never.")
            .defineInRange("genes.hardinessIgnoresRainFrom", 7, 1, 11);

    /**
     * The spec does not keep this at or above hardinessIgnoresRainFrom. Each of the two is bounded
     * only by its own range.
     */
    public static final ModConfigSpec.IntValue GENES_HARDINESS_CLIMATE = BUILDER
            .comment("Hardiness from which the strain grows in every climate. 11 = never.")
            .defineInRange("genes.hardinessIgnoresClimateFrom", 10, 1, 11);

    // --- Zuechten: der Samenzuechter ------------------------------------
    public static final ModConfigSpec.IntValue BREEDING_IMPROVE_BASE = BUILDER
            .comment("Seed breeder: chance in percent that a gene of a child comes out one point above the mean of its",
                    "parents, before stability. Never below the mean.")
            .defineInRange("breeding.improveBasePercent", 15, 0, 100);

    /**
     * Worked: at stability 5, the defaults give 15 + 5 × 5 = 40 percent per gene. At stability 17
     * the sum would pass 100.
     */
    public static final ModConfigSpec.IntValue BREEDING_IMPROVE_PER_STABILITY = BUILDER
            .comment("Extra chance in percent per point of the child's stability that a gene improves.")
            .defineInRange("breeding.improvePercentPerStability", 5, 0, 100);

    /**
     * The range of 1 to 11 keeps 11 for never. Below the threshold, an improved gene rises by a
     * single point.
     */
    public static final ModConfigSpec.IntValue BREEDING_DOUBLE_STEP_FROM = BUILDER
            .comment("Stability from which an improved gene goes up two points in one of four cases. 11 = never.")
            .defineInRange("breeding.doubleStepFromStability", 8, 1, 11);

    /**
     * Worked: at stability 6, five points above 1, a fitting pair gains 10 percent at the default
     * of 2, on top of its strain's cross chance.
     */
    public static final ModConfigSpec.IntValue BREEDING_CROSS_PER_STABILITY = BUILDER
            .comment("Extra chance in percent per point of the child's stability above 1 that a fitting pair gives",
                    "its cross strain (on top of the cross_chance of that strain).")
            .defineInRange("breeding.crossPercentPerStability", 2, 0, 100);

    /**
     * Stored as a double between 0 and 100. A value of 0.5 halves every cross chance, and by the
     * comment above that chance still never drops below 1 percent.
     */
    public static final ModConfigSpec.DoubleValue BREEDING_CROSS_MULTIPLIER = BUILDER
            .comment("Multiplies every cross chance (1.0 = as in the strain data; a chance never drops below 1 %).")
            .defineInRange("breeding.crossChanceMultiplier", 1.0, 0.0, 100.0);

    /**
     * The minimum of 1 keeps every round productive. The default of 2 turns one seed of each
     * parent into two children.
     */
    public static final ModConfigSpec.IntValue BREEDING_SEEDS_PER_ROUND = BUILDER
            .comment("Seeds the seed breeder makes from one seed of each parent per round.")
            .defineInRange("breeding.seedsPerRound", 2, 1, 16);

    /**
     * Zero is allowed, and then a round needs only the two parent seeds.
     */
    public static final ModConfigSpec.IntValue BREEDING_BONE_MEAL = BUILDER
            .comment("Bone meal the seed breeder uses per round. 0 = none needed.")
            .defineInRange("breeding.boneMealPerRound", 1, 0, 64);

    // --- Pflanzenlampe als Himmelsersatz ---------------------------------
    public static final ModConfigSpec.BooleanValue LAMP_REQUIRES_ENERGY = BUILDER
            .comment("true = the plant lamp only counts as sky while it is fed with FE (energyPerSecond), without power it",
                    "stays dark. false = it needs no power (FE is ignored). A redstone signal always switches it off.")
            .define("lamp.requireEnergy", false);

    /**
     * Charged only while the lamp is lit and lamp.requireEnergy is true. The default is false.
     */
    public static final ModConfigSpec.IntValue LAMP_ENERGY_PER_SECOND = BUILDER
            .comment("FE a lit plant lamp uses per second when lamp.requireEnergy is on.")
            .defineInRange("lamp.energyPerSecond", 40, 1, 100_000);

    /**
     * A reach of 2 blocks to each side covers a 5 by 5 square under the lamp. The maximum of 6
     * covers 13 by 13.
     */
    public static final ModConfigSpec.IntValue LAMP_REACH = BUILDER
            .comment("How far to each side a plant lamp lights plants (blocks, below it).")
            .defineInRange("lamp.reach", 2, 0, 6);

    /**
     * Counted downward from the lamp. With the default of 4, a plant four blocks below still
     * counts and a plant five blocks below does not.
     */
    public static final ModConfigSpec.IntValue LAMP_HEIGHT = BUILDER
            .comment("How many blocks below the lamp a plant may stand and still count it as sky.")
            .defineInRange("lamp.height", 4, 1, 12);

    /**
     * The default of 0.05 per real minute adds one heatPerOfficer step of 6 in 120 minutes.
     */
    public static final ModConfigSpec.DoubleValue LAMP_HEAT_PER_MINUTE = BUILDER
            .comment("Heat a lit plant lamp with plants under it adds to the nearest village (within 96 blocks) per",
                    "real minute - the glow gives indoor growers away. 0 = none.")
            .defineInRange("lamp.heatPerMinute", 0.05, 0.0, 100.0);

    // --- Gebinde -----------------------------------------------------------
    public static final ModConfigSpec.IntValue PACK_DISCOUNT_EIGHTH = BUILDER
            .comment("How much cheaper per gram an eighth (3 g) sells than the same grams in zip bags, in percent.")
            .defineInRange("packs.discountEighthPercent", 3, 0, 90);

    /**
     * Worked: with bags at 1 dollar per gram, an ounce of 28 grams sells for 28 × 0.92 = 25.76 at
     * the default of 8 percent.
     */
    public static final ModConfigSpec.IntValue PACK_DISCOUNT_OUNCE = BUILDER
            .comment("The same for an ounce (28 g).")
            .defineInRange("packs.discountOuncePercent", 8, 0, 90);

    /**
     * All four pack discounts, for eighth, ounce, brick and kilo, share the range of 0 to 90
     * percent, so no pack is ever given away. The spec does not require bigger packs to have
     * bigger discounts.
     */
    public static final ModConfigSpec.IntValue PACK_DISCOUNT_BRICK = BUILDER
            .comment("The same for a brick (56 g).")
            .defineInRange("packs.discountBrickPercent", 15, 0, 90);

    // --- Sonderwuensche der Kundschaft ----------------------------------
    public static final ModConfigSpec.IntValue CLAIM_CHANCE = BUILDER
            .comment("Chance in percent that a NEW customer (met for the first time) has a claim: she only buys goods of",
                    "a minimum quality (good, premium or top shelf) and turns standard goods down. Customers who",
                    "already exist in a world never get one. 0 = nobody has a claim.")
            .defineInRange("customer.claimChancePercent", 15, 0, 100);

    /**
     * Added after the quality bonus. A top-shelf bag at a 20-dollar price gives 30 from quality
     * plus a 4-dollar claim bonus at the defaults.
     */
    public static final ModConfigSpec.IntValue CLAIM_BONUS = BUILDER
            .comment("What a customer with a claim pays on top when the goods meet it, in percent of her price",
                    "(added after the quality bonus).")
            .defineInRange("customer.claimBonusPercent", 20, 0, 1000);

    /**
     * Zero is allowed and turns the regular steps off. With the default of 5, a customer's fifth,
     * tenth and fifteenth purchases each start a new step.
     */
    public static final ModConfigSpec.IntValue REGULAR_STEP_PURCHASES = BUILDER
            .comment("Regulars: every this many purchases a customer has made from one player, she is hungry again",
                    "sooner (see customer.regularStepShortenPercent). 0 = regulars buy no more often.")
            .defineInRange("customer.regularStepPurchases", 5, 0, 1000);

    /**
     * Each step shortens the wait by this percentage. With the default of 10 and the maximum of
     * 40, four steps reach the limit, which is twenty purchases at the default of 5.
     */
    public static final ModConfigSpec.IntValue REGULAR_STEP_SHORTEN = BUILDER
            .comment("How much shorter the wait for the next purchase gets per step, in percent.")
            .defineInRange("customer.regularStepShortenPercent", 10, 0, 100);

    /**
     * The maximum of 90 keeps every wait above a tenth of its normal length.
     */
    public static final ModConfigSpec.IntValue REGULAR_MAX_SHORTEN = BUILDER
            .comment("The most the wait can be shortened for the best regulars, in percent.")
            .defineInRange("customer.regularMaxShortenPercent", 40, 0, 90);

    // --- Grosshaendler -----------------------------------------------------
    public static final ModConfigSpec.IntValue WHOLESALER_MIN_LEVEL = BUILDER
            .comment("Relationship level (0..4, as shown in a supplier's screen) a player needs with any supplier in a",
                    "village before that village gets a wholesaler. 3 = about $1,200 spent with one supplier.")
            .defineInRange("wholesale.minLevel", 3, 0, 4);

    /**
     * The default of 6 lies between the launderer's 4 and the police station's 15.
     */
    public static final ModConfigSpec.IntValue WHOLESALER_MIN_VILLAGERS = BUILDER
            .comment("How many villagers a village needs to hide a wholesaler.")
            .defineInRange("wholesale.minVillagers", 6, 0, 100);

    /**
     * Worked: a middle street price of 10 dollars per gram gives a wholesaler figure between 6 and
     * 8 dollars at the defaults. A brick of 56 grams then pays 336 to 448.
     */
    public static final ModConfigSpec.IntValue WHOLESALER_PRICE_MIN = BUILDER
            .comment("A wholesaler pays between wholesale.pricePercentMin and ...Max percent of the product's middle",
                    "street price per gram (his own figure, fixed for life). Ounces and bricks only.")
            .defineInRange("wholesale.pricePercentMin", 60, 1, 500);

    /**
     * The spec checks this only against its own range of 1 to 500. It does not compare it with
     * pricePercentMin.
     */
    public static final ModConfigSpec.IntValue WHOLESALER_PRICE_MAX = BUILDER
            .comment("The upper end of the wholesaler's price, in percent of the middle street price.")
            .defineInRange("wholesale.pricePercentMax", 80, 1, 500);

    /**
     * Shared by all players. The default of 560 grams is twenty ounces or ten bricks per Minecraft
     * day.
     */
    public static final ModConfigSpec.IntValue WHOLESALER_DAILY_GRAMS = BUILDER
            .comment("How many grams a wholesaler takes per Minecraft day, in all, from everybody.")
            .defineInRange("wholesale.dailyGrams", 560, 1, 1_000_000);

    /**
     * Worked: 56 grams at heatPerSale 1.0 and a product heat of 1 would bring 56 heat as bags. A
     * brick at the default of 20 percent brings 11.2, which is still over the police.heatMax of 40
     * only if it is repeated.
     */
    public static final ModConfigSpec.IntValue WHOLESALER_HEAT_PERCENT = BUILDER
            .comment("Heat a wholesale deal gives the village, in percent of what the same grams in bags would give",
                    "(police.heatPerSale x the product's heat x grams). Big deals are quieter per gram.")
            .defineInRange("wholesale.heatPercent", 20, 0, 1000);

    /**
     * Worked: at a product fine rate of 1, each gram costs 10 percent of 2500 cents, which is 2.50
     * dollars. A 28-gram ounce therefore costs 70 dollars.
     */
    public static final ModConfigSpec.IntValue WHOLESALER_FINE_PERCENT = BUILDER
            .comment("If an officer is within 24 blocks of a wholesale deal he fines it by the grams sold: this percent",
                    "of police.finePerUnitCents x the product's fine rate x grams, paid from the cash you carry.",
                    "0 = no fine.")
            .defineInRange("wholesale.finePercent", 10, 0, 1000);

    // --- Stammmarke -------------------------------------------------------
    public static final ModConfigSpec.IntValue REP_MAX = BUILDER
            .comment("The highest reputation a brand can reach in one village (it starts at 0).")
            .defineInRange("brand.maxReputation", 100, 1, 100_000);

    /**
     * Worked: at the default maximum reputation of 100, a reputation of 40 gives 40 percent of 25,
     * which is a 10 percent bonus.
     */
    public static final ModConfigSpec.IntValue REP_MAX_BONUS = BUILDER
            .comment("What a village pays on top for branded, uncut ware at the highest reputation, in percent of the",
                    "price; below that it grows in proportion to the reputation. Ware without a brand never gets it.")
            .defineInRange("brand.maxBonusPercent", 25, 0, 1000);

    /**
     * Reputation gains for good, premium and top shelf are separate entries. Each is bounded by 0
     * to 1000, with no order kept between them.
     */
    public static final ModConfigSpec.IntValue REP_GAIN_GOOD = BUILDER
            .comment("Reputation a sale of uncut branded ware of good quality earns (standard quality earns none).")
            .defineInRange("brand.gainGood", 1, 0, 1000);

    /**
     * The default of 2 is twice the good-quality gain.
     */
    public static final ModConfigSpec.IntValue REP_GAIN_PREMIUM = BUILDER
            .comment("Reputation a sale of uncut branded ware of premium quality earns.")
            .defineInRange("brand.gainPremium", 2, 0, 1000);

    /**
     * Worked: from reputation 0, the default of 3 per sale reaches the maximum of 100 after
     * thirty-four top-shelf sales.
     */
    public static final ModConfigSpec.IntValue REP_GAIN_TOP = BUILDER
            .comment("Reputation a sale of uncut branded ware of top-shelf quality earns.")
            .defineInRange("brand.gainTop", 3, 0, 1000);

    /**
     * Worked: at the defaults, one cut sale costs 10, which takes away what ten good sales or four
     * top-shelf sales earned.
     */
    public static final ModConfigSpec.IntValue REP_CUT_PENALTY = BUILDER
            .comment("Reputation a sale of cut branded ware costs - in the village where it was sold.")
            .defineInRange("brand.cutPenalty", 10, 0, 1000);

    // --- Schnitt -----------------------------------------------------------
    public static final ModConfigSpec.IntValue CUT_EXTRA_PERCENT = BUILDER
            .comment("How much more a pile on the scale becomes when a cutting agent is mixed in, in percent",
                    "(33 = three units become four). The pile also drops one quality grade (never below standard).")
            .defineInRange("cut.extraPercent", 33, 1, 1000);

    public static final ModConfigSpec.IntValue CUT_PRICE_PERCENT = BUILDER
            .comment("No longer used since AP16 (0.3.16): cut ware sells at the full price of its (lower) grade.",
                    "Kept only so that older config files stay valid.")
            .defineInRange("cut.pricePercent", 100, 1, 100);

    // --- Mischer -------------------------------------------------------------
    public static final ModConfigSpec.IntValue MIX_GRAMS_PER_INGREDIENT = BUILDER
            .comment("Grams of ware one ingredient mixes on the mixing table (a step needs grams / this, rounded up).")
            .defineInRange("mix.gramsPerIngredient", 20, 1, 10_000);

    /**
     * Worked: a 20-dollar price inside the sweet spot becomes 24 at the default bonus of 20
     * percent.
     */
    public static final ModConfigSpec.IntValue MIX_SWEET_BONUS = BUILDER
            .comment("Percent more a customer pays for mixed ware whose strength is inside her sweet spot.")
            .defineInRange("mix.sweetSpotBonusPercent", 20, 0, 1000);

    /**
     * Worked: at the default of 10 percent per point, the floor of 60 percent is reached four
     * points below the sweet spot. Anything weaker still brings 60 percent.
     */
    public static final ModConfigSpec.IntValue MIX_WEAK_STEP = BUILDER
            .comment("Percent less per strength point a mixed ware is below her sweet spot (at most down to mix.weakFloorPercent).")
            .defineInRange("mix.weakStepPercent", 10, 0, 100);

    /**
     * The range is 0 to 100, so a weak mix never pays more than full price.
     */
    public static final ModConfigSpec.IntValue MIX_WEAK_FLOOR = BUILDER
            .comment("What a far too weak mixed ware still brings, in percent.")
            .defineInRange("mix.weakFloorPercent", 60, 0, 100);

    /**
     * Per favourite effect carried. Two favourite effects at the default add 30 percent.
     */
    public static final ModConfigSpec.IntValue MIX_FAVOURITE_BONUS = BUILDER
            .comment("Percent more per favourite effect of the customer the ware carries.")
            .defineInRange("mix.favouriteBonusPercent", 15, 0, 1000);

    /**
     * The zone described here ends one point below refuseOver. At the default of 3, that covers
     * one and two points too strong.
     */
    public static final ModConfigSpec.IntValue MIX_STRONG_PAY = BUILDER
            .comment("A ware a little too strong (up to mix.refuseOver - 1 points over her sweet spot): what she still pays,",
                    "in percent. It also heats the village twice as much and costs the brand mix.strongRepPenalty reputation.")
            .defineInRange("mix.strongPayPercent", 50, 0, 100);

    /**
     * The minimum of 1 makes even one point over the sweet spot a refusal, which leaves no
     * too-strong zone in between.
     */
    public static final ModConfigSpec.IntValue MIX_REFUSE_OVER = BUILDER
            .comment("From this many strength points over her sweet spot a customer refuses - and makes a scene (heat).")
            .defineInRange("mix.refuseOver", 3, 1, 100);

    /**
     * Applies only to branded ware, on the same reputation scale as brand.cutPenalty.
     */
    public static final ModConfigSpec.IntValue MIX_STRONG_REP_PENALTY = BUILDER
            .comment("Reputation a too strong branded ware costs in the village.")
            .defineInRange("mix.strongRepPenalty", 3, 0, 1000);

    /**
     * Worked: at the default of 10 points per day, full addiction of 100 fades to nothing after
     * ten days without new ware.
     */
    public static final ModConfigSpec.IntValue MIX_ADDICTION_DECAY = BUILDER
            .comment("Addiction points a customer (or a dispatch buyer) loses per day without new ware.")
            .defineInRange("mix.addictionDecayPerDay", 10, 0, 100);

    /**
     * Worked: a ware with an addiction value of 50 adds 10 points per sale at the default of 20
     * percent.
     */
    public static final ModConfigSpec.IntValue MIX_ADDICTION_SHARE = BUILDER
            .comment("Of the addiction value of a sold ware, this percent goes onto the buyer per sale.")
            .defineInRange("mix.addictionPerSalePercent", 20, 0, 100);

    /**
     * Worked: at 50 addiction points and the default of 100 percent, a customer wants half as many
     * grams again. A 4-gram habit becomes 6 grams.
     */
    public static final ModConfigSpec.IntValue MIX_ADDICTION_APPETITE = BUILDER
            .comment("Fully addicted (100 points), a customer wants this percent more grams; in between in proportion.")
            .defineInRange("mix.addictionAppetitePercent", 100, 0, 1000);

    /**
     * The maximum of 90 keeps every wait above a tenth of its length even at full addiction.
     */
    public static final ModConfigSpec.IntValue MIX_ADDICTION_WAIT = BUILDER
            .comment("Fully addicted, her wait until she wants again is this percent shorter.")
            .defineInRange("mix.addictionWaitPercent", 50, 0, 90);

    /**
     * Worked: at the default of 100, a ware with 50 addiction lets a wholesaler take half as many
     * grams again. A daily 560 grams becomes 840.
     */
    public static final ModConfigSpec.IntValue MIX_WHOLESALE_GRAMS = BUILDER
            .comment("A wholesaler takes this percent more grams a day of a ware with 100 addiction (in proportion below).")
            .defineInRange("mix.wholesaleAddictionGramsPercent", 100, 0, 1000);

    /**
     * Added when the ware falls inside the wished strength range. This is the dispatch counterpart
     * of sweetSpotBonusPercent.
     */
    public static final ModConfigSpec.IntValue MIX_SHIP_WISH_BONUS = BUILDER
            .comment("Dispatch order: percent more when the mixed ware is inside the wished strength range.")
            .defineInRange("mix.shipWishBonusPercent", 20, 0, 1000);

    /**
     * Bounded to at most 100, so a ware stronger than wished never earns more than one that
     * matches.
     */
    public static final ModConfigSpec.IntValue MIX_SHIP_STRONG_PAY = BUILDER
            .comment("Dispatch order: what a mixed ware stronger than wished still brings, in percent.")
            .defineInRange("mix.shipStrongPayPercent", 60, 0, 100);

    /**
     * At the default of 100, buyers at 50 addiction points make orders half as big again.
     */
    public static final ModConfigSpec.IntValue MIX_SHIP_ADDICTION_SIZE = BUILDER
            .comment("Dispatch: with 100 addiction points of the player's buyers, orders are this percent bigger",
                    "(and come half as long after each other); in proportion below.")
            .defineInRange("mix.shipAddictionSizePercent", 100, 0, 1000);

    // --- Tarnladen ---------------------------------------------------------
    public static final ModConfigSpec.IntValue COVER_DOLLARS_PER_VILLAGER = BUILDER
            .comment("What a cover shop can plausibly take in per villager and day, in dollars. Lower than the",
                    "laundromat (laundering.frontDollarsPerVillager): a shop has to look like it sells something.")
            .defineInRange("coverShop.dollarsPerVillager", 40, 0, 1_000_000);

    /**
     * Worked: at the default of 40 dollars per villager, the daily cap of 1200 is reached at
     * thirty villagers.
     */
    public static final ModConfigSpec.IntValue COVER_MAX_DAILY_DOLLARS = BUILDER
            .comment("The most a cover shop's takings can be per day, in dollars - however full its shelf is.")
            .defineInRange("coverShop.maxDailyDollars", 1200, 0, 1_000_000_000);

    /**
     * Worked: 1200 washed dollars at the default of 15 percent leave 1020 for the player.
     */
    public static final ModConfigSpec.IntValue COVER_COST_PERCENT = BUILDER
            .comment("What the shop keeps of the washed money for running costs and taxes, in percent.")
            .defineInRange("coverShop.costPercent", 15, 0, 100);

    /**
     * Worked: six filled places at 5 percent add 30 percent. A village worth 600 dollars a day
     * then reaches 780, still under the 1200 cap.
     */
    public static final ModConfigSpec.IntValue COVER_SHELF_BONUS_PERCENT = BUILDER
            .comment("Each filled place on the front shelf makes the takings more believable: this percent more per day",
                    "per filled place (six places), still below coverShop.maxDailyDollars. 0 = the shelf is decoration.")
            .defineInRange("coverShop.shelfBonusPercent", 5, 0, 100);

    /**
     * Worked: a 50-dollar street sale at the default of 30 percent puts 15 into the till and gives
     * 35 to the player while the till has room.
     */
    public static final ModConfigSpec.IntValue COVER_BACK_SHARE_PERCENT = BUILDER
            .comment("The back room: this percent of what a customer pays you in the village goes straight into the shop's",
                    "till (as dirty cash waiting to be washed) while there is room in it. The rest, and everything when",
                    "the till is full, comes to you as usual. 0 = off.")
            .defineInRange("coverShop.backSharePercent", 30, 0, 100);

    /**
     * Zero is allowed, and then a sale must take place at the shop's own position.
     */
    public static final ModConfigSpec.IntValue COVER_BACK_RADIUS = BUILDER
            .comment("How close to the shop a street sale must be for the back room to take its share, in blocks.")
            .defineInRange("coverShop.backRadius", 96, 0, 512);

    // --- Kurier ------------------------------------------------------------
    public static final ModConfigSpec.IntValue COURIER_HIRE_DOLLARS = BUILDER
            .comment("What a courier costs to hire (paid in cash, with a burner phone used on the shop), in dollars.")
            .defineInRange("courier.hireDollars", 1000, 0, 1_000_000);

    /**
     * The default of 112 grams is four ounces or two bricks.
     */
    public static final ModConfigSpec.IntValue COURIER_CAPACITY_GRAMS = BUILDER
            .comment("How many grams a courier carries on one trip at most.")
            .defineInRange("courier.capacityGrams", 112, 1, 100_000);

    /**
     * Worked: at 4 grams per villager, a destination of 28 villagers takes the full 112 grams. A
     * village of 10 takes 40 grams.
     */
    public static final ModConfigSpec.IntValue COURIER_GRAMS_PER_VILLAGER = BUILDER
            .comment("How many grams per villager the destination village takes from one trip (the destination shop's",
                    "village, as it was when you last opened that shop).")
            .defineInRange("courier.gramsPerVillager", 4, 0, 10_000);

    /**
     * Zero is allowed, and then any other shop counts as a separate market.
     */
    public static final ModConfigSpec.IntValue COURIER_MIN_DISTANCE = BUILDER
            .comment("Two shops closer than this (blocks) are the same market: the courier goes only to a shop at least",
                    "this far away.")
            .defineInRange("courier.minDistance", 200, 0, 100_000);

    /**
     * The spec does not compare this with minDistance. If minDistance is set above it, no shop
     * lies in between.
     */
    public static final ModConfigSpec.IntValue COURIER_MAX_DISTANCE = BUILDER
            .comment("The courier does not go further than this, in blocks.")
            .defineInRange("courier.maxDistance", 4000, 1, 1_000_000);

    /**
     * Worked: a shop 1500 blocks away means 3000 blocks there and back, which is two days at the
     * default speed. A shop 300 blocks away would take 0.4 days and is raised to the half-day
     * minimum.
     */
    public static final ModConfigSpec.IntValue COURIER_BLOCKS_PER_DAY = BUILDER
            .comment("How far a courier gets in one Minecraft day (20 minutes). There and back takes twice the distance,",
                    "at least half a day.")
            .defineInRange("courier.blocksPerDay", 1500, 1, 1_000_000);

    /**
     * The base for the far village's price. The distance bonus and the courier's cut are applied
     * after this.
     */
    public static final ModConfigSpec.IntValue COURIER_PRICE_PERCENT = BUILDER
            .comment("What the far village pays for the cargo, in percent of the middle street price (before the distance",
                    "bonus and the courier's cut).")
            .defineInRange("courier.pricePercent", 70, 1, 500);

    /**
     * Worked: 600 blocks between shops give 12 percent at the default of 2 per 100 blocks. The
     * maxBonusPercent of 20 is reached at 1000 blocks.
     */
    public static final ModConfigSpec.IntValue COURIER_BONUS_PER_100 = BUILDER
            .comment("Distance is the currency: this percent more per 100 blocks between the two shops.")
            .defineInRange("courier.bonusPercentPer100Blocks", 2, 0, 100);

    /**
     * The cap on the distance bonus, which courier.bonusPercentPer100Blocks cannot pass.
     */
    public static final ModConfigSpec.IntValue COURIER_MAX_BONUS = BUILDER
            .comment("The most the distance bonus can come to, in percent.")
            .defineInRange("courier.maxBonusPercent", 20, 0, 1000);

    /**
     * Taken from the proceeds after the distance bonus has been added.
     */
    public static final ModConfigSpec.IntValue COURIER_CUT_PERCENT = BUILDER
            .comment("What the courier keeps of the proceeds, in percent.")
            .defineInRange("courier.cutPercent", 20, 0, 100);

    /**
     * Zero is allowed and means a trip never fails. At the default of 10, about one trip in ten
     * loses its cargo.
     */
    public static final ModConfigSpec.IntValue COURIER_CAUGHT_PERCENT = BUILDER
            .comment("Chance in percent that a trip goes wrong: the cargo is lost and no money comes back. Rolled when he",
                    "sets off. 0 = never.")
            .defineInRange("courier.caughtPercent", 10, 0, 100);

    /**
     * Its key puts it in the packs section next to the other pack discounts, though it is declared
     * among the courier entries. At the default of 20 percent, a kilo sells at 800 dollars for
     * every 1000 dollars in bags.
     */
    public static final ModConfigSpec.IntValue PACK_DISCOUNT_KILO = BUILDER
            .comment("What a kilo pack (1000 g of cocaine or crystal, made by the cellar lab) is cheaper per gram than",
                    "bags, in percent of the street price.")
            .defineInRange("packs.discountKiloPercent", 20, 0, 90);

    // --- Versand -------------------------------------------------------
    public static final ModConfigSpec.BooleanValue SHIPPING_CALENDAR_DAYS = BUILDER
            .comment("On, and with Tycoon Calendar, every day of the way without a village is a calendar day at its",
                    "tempo: shipping and orders, the cellar lab's kilos, the shell company's daily amount and the order",
                    "terminal's daily limits. Careful: at 24 calendar days per Minecraft day all of that runs 24 times",
                    "as fast. Off (default), or without Tycoon Calendar, a day is a Minecraft day (20 minutes); dates",
                    "are shown by the calendar either way.")
            .define("shipping.calendarDays", false);

    /**
     * Worked: at the default of 55, grams beyond a request with a middle street price of 10
     * dollars pay 5.50 dollars each.
     */
    public static final ModConfigSpec.IntValue SHIPPING_PRICE_PERCENT = BUILDER
            .comment("What grams beyond a request pay, in percent of the middle street price (grade",
                    "surcharges count). No limit on the amount.")
            .defineInRange("shipping.pricePercent", 55, 1, 500);

    /**
     * Rolled once, when the order comes in. With the defaults, a 10-dollar middle price gives an
     * order paying 7 to 8 dollars per gram.
     */
    public static final ModConfigSpec.IntValue SHIPPING_ORDER_MIN_PERCENT = BUILDER
            .comment("An order pays between this and shipping.orderMaxPercent of the middle street price; rolled when",
                    "the order comes in.")
            .defineInRange("shipping.orderMinPercent", 70, 1, 500);

    /**
     * Each end of the order price range is checked only against its own range of 1 to 500.
     */
    public static final ModConfigSpec.IntValue SHIPPING_ORDER_MAX_PERCENT = BUILDER
            .comment("See shipping.orderMinPercent.")
            .defineInRange("shipping.orderMaxPercent", 80, 1, 500);

    /**
     * Worked: a free shipment with a 10 percent chance of interception gives an order of the same
     * size 5 percent at the default of 50.
     */
    public static final ModConfigSpec.IntValue SHIPPING_ORDER_INTERCEPT_PERCENT = BUILDER
            .comment("The chance that an order is intercepted, in percent of that of a free shipment of the same size.")
            .defineInRange("shipping.orderInterceptPercent", 50, 0, 100);

    /**
     * At or below this many grams, a shipment uses smallDays. The default of 10,000 grams is 10
     * kilos.
     */
    public static final ModConfigSpec.IntValue SHIPPING_SMALL_GRAMS = BUILDER
            .comment("A shipment of up to this many grams is on its way shipping.smallDays days.")
            .defineInRange("shipping.smallGrams", 10_000, 1, 1_000_000_000);

    /**
     * Zero is allowed and makes small shipments arrive without waiting a day.
     */
    public static final ModConfigSpec.IntValue SHIPPING_SMALL_DAYS = BUILDER
            .comment("See shipping.smallGrams.")
            .defineInRange("shipping.smallDays", 1, 0, 1000);

    /**
     * Worked with the defaults: 50,000 grams take 2 days and 150,000 grams take largeDays, which
     * is 3. The spec does not check that this is larger than smallGrams.
     */
    public static final ModConfigSpec.IntValue SHIPPING_MEDIUM_GRAMS = BUILDER
            .comment("Up to this many grams: shipping.mediumDays days; more: shipping.largeDays.")
            .defineInRange("shipping.mediumGrams", 100_000, 1, 1_000_000_000);

    /**
     * Days for shipments above smallGrams up to mediumGrams.
     */
    public static final ModConfigSpec.IntValue SHIPPING_MEDIUM_DAYS = BUILDER
            .comment("See shipping.mediumGrams.")
            .defineInRange("shipping.mediumDays", 2, 0, 1000);

    /**
     * Days for shipments above mediumGrams. The spec does not require this to be longer than
     * mediumDays.
     */
    public static final ModConfigSpec.IntValue SHIPPING_LARGE_DAYS = BUILDER
            .comment("See shipping.mediumGrams.")
            .defineInRange("shipping.largeDays", 3, 0, 1000);

    /**
     * Worked: a 1000-gram shipment loses between 20 and 80 grams at the defaults of 2 and 8
     * percent.
     */
    public static final ModConfigSpec.IntValue SHIPPING_SHRINK_MIN = BUILDER
            .comment("Every shipment loses between this and shipping.shrinkMaxPercent of its ware on the way (rolled",
                    "when it is sent).")
            .defineInRange("shipping.shrinkMinPercent", 2, 0, 100);

    /**
     * The other end of the shrink range, rolled together with shrinkMinPercent when the shipment
     * is sent.
     */
    public static final ModConfigSpec.IntValue SHIPPING_SHRINK_MAX = BUILDER
            .comment("See shipping.shrinkMinPercent.")
            .defineInRange("shipping.shrinkMaxPercent", 8, 0, 100);

    /**
     * Worked with the defaults: 5 percent base plus 1 per 10 kilos gives 10 percent at 50 kilos.
     * The 30 percent cap is reached at 250 kilos.
     */
    public static final ModConfigSpec.IntValue SHIPPING_INTERCEPT_BASE = BUILDER
            .comment("Chance in percent that a shipment is intercepted: this, plus shipping.interceptPerTenKilos per",
                    "10 kg, at most shipping.interceptMaxPercent.")
            .defineInRange("shipping.interceptBasePercent", 5, 0, 100);

    /**
     * Added for every 10 kilos of the shipment, as part of the interception chance described under
     * interceptBasePercent.
     */
    public static final ModConfigSpec.IntValue SHIPPING_INTERCEPT_PER_10KG = BUILDER
            .comment("See shipping.interceptBasePercent.")
            .defineInRange("shipping.interceptPerTenKilos", 1, 0, 100);

    /**
     * The ceiling on the interception chance. The default of 30 is reached at 250 kilos.
     */
    public static final ModConfigSpec.IntValue SHIPPING_INTERCEPT_MAX = BUILDER
            .comment("See shipping.interceptBasePercent.")
            .defineInRange("shipping.interceptMaxPercent", 30, 0, 100);

    /**
     * Worked: at maximum reputation and the default of 50, a 20 percent chance falls to 10 percent
     * for the branded share. At half the maximum reputation, the trust it earns is proportionally
     * less.
     */
    public static final ModConfigSpec.IntValue SHIPPING_REPUTATION_CUT = BUILDER
            .comment("Your own brand, uncut, is trusted: at the highest reputation (brand.maxReputation, your best",
                    "village) the chance of being intercepted drops by this many percent, for the branded share.")
            .defineInRange("shipping.reputationCutPercent", 50, 0, 100);

    /**
     * Worked: an intercepted 1000 grams lose between 300 and 1000 grams at the defaults.
     */
    public static final ModConfigSpec.IntValue SHIPPING_INTERCEPT_LOSS_MIN = BUILDER
            .comment("An intercepted shipment loses between this and shipping.interceptLossMaxPercent of its ware.")
            .defineInRange("shipping.interceptLossMinPercent", 30, 0, 100);

    /**
     * The default of 100 means an intercepted shipment can lose everything.
     */
    public static final ModConfigSpec.IntValue SHIPPING_INTERCEPT_LOSS_MAX = BUILDER
            .comment("See shipping.interceptLossMinPercent.")
            .defineInRange("shipping.interceptLossMaxPercent", 100, 0, 100);

    // --- Geldtransfer ----------------------------------------------------
    public static final ModConfigSpec.IntValue SHIPPING_MIDDLEMAN_MIN = BUILDER
            .comment("The middleman keeps between this and shipping.middlemanMaxPercent of the money.")
            .defineInRange("shipping.middlemanMinPercent", 5, 0, 100);

    /**
     * Worked: 1000 dollars sent through the middleman come back as 850 to 950 at the defaults.
     */
    public static final ModConfigSpec.IntValue SHIPPING_MIDDLEMAN_MAX = BUILDER
            .comment("See shipping.middlemanMinPercent.")
            .defineInRange("shipping.middlemanMaxPercent", 15, 0, 100);

    /**
     * Worked: at the default of 5 percent, one transfer in twenty returns half of the money.
     */
    public static final ModConfigSpec.IntValue SHIPPING_SCAM_PERCENT = BUILDER
            .comment("Chance in percent that the middleman rips you off: only half of the money comes back.")
            .defineInRange("shipping.scamPercent", 5, 0, 100);

    // --- Auftraege ---------------------------------------------------------
    public static final ModConfigSpec.IntValue SHIPPING_ORDER_DAYS = BUILDER
            .comment("Days an order waits. Too late, it lapses; the ware stays and can be shipped freely.")
            .defineInRange("shipping.orderDays", 3, 1, 1000);

    /**
     * Zero is allowed and lets the next order come in right away.
     */
    public static final ModConfigSpec.IntValue SHIPPING_ORDER_PAUSE_DAYS = BUILDER
            .comment("Days after an order was delivered or lapsed until the next one comes in.")
            .defineInRange("shipping.orderPauseDays", 1, 0, 1000);

    /**
     * Worked: at the default of 250 grams, a player at the highest reputation sees orders of up to
     * 500 grams.
     */
    public static final ModConfigSpec.IntValue SHIPPING_ORDER_GRAMS_0 = BUILDER
            .comment("The size of an order in grams without a cellar lab; it grows with your best reputation, up to",
                    "twice this at brand.maxReputation.")
            .defineInRange("shipping.orderGramsNoLab", 250, 1, 1_000_000_000);

    /**
     * Order size with a tier 1 cellar lab. Each tier's order size is a separate entry with a range
     * of 1 to 1,000,000,000.
     */
    public static final ModConfigSpec.IntValue SHIPPING_ORDER_GRAMS_1 = BUILDER
            .comment("The same with a cellar lab of tier 1.")
            .defineInRange("shipping.orderGramsTier1", 1000, 1, 1_000_000_000);

    /**
     * The spec does not require tier 2 orders to be larger than tier 1. The defaults of 1000 and
     * 3000 grams simply rise.
     */
    public static final ModConfigSpec.IntValue SHIPPING_ORDER_GRAMS_2 = BUILDER
            .comment("The same with a cellar lab of tier 2.")
            .defineInRange("shipping.orderGramsTier2", 3000, 1, 1_000_000_000);

    /**
     * The default of 10,000 grams equals shipping.smallGrams, so a base tier 3 order still falls
     * into the one-day band.
     */
    public static final ModConfigSpec.IntValue SHIPPING_ORDER_GRAMS_3 = BUILDER
            .comment("The same with a cellar lab of tier 3.")
            .defineInRange("shipping.orderGramsTier3", 10_000, 1, 1_000_000_000);

    // --- Versandkiste ----------------------------------------------------------
    public static final ModConfigSpec.IntValue SHIPPING_MAX_LOTS = BUILDER
            .comment("How many different wares (lots) a dispatch box holds at once; the grams of a lot have no limit.")
            .defineInRange("shipping.maxLots", 27, 1, 1000);

    /**
     * Worked: 40 points of heat on a player add 10 percentage points at the default of 0.25, still
     * under interceptMaxPercent.
     */
    public static final ModConfigSpec.DoubleValue SHIPPING_HEAT_INTERCEPT = BUILDER
            .comment("Police attention on a player (the heat of his cellar labs, cooling like village heat) adds this",
                    "many percentage points per point of heat to the chance that his shipments are intercepted.")
            .defineInRange("shipping.heatInterceptPercent", 0.25, 0.0, 100.0);

    // --- Messenger ------------------------------------------------------------
    public static final ModConfigSpec.BooleanValue MESSENGER_NOTIFY = BUILDER
            .comment("Show a short note above the hotbar when a customer writes a new request or a shipment is back.")
            .define("messenger.notify", true);

    public static final ModConfigSpec.IntValue MESSENGER_MAX_OPEN_NO_REP = BUILDER
            .comment("Unused since 0.4.2: every customer may have one request open (3 customers without reputation, 12 at the best).")
            .defineInRange("messenger.maxOpenNoRep", 2, 1, 50);
    public static final ModConfigSpec.IntValue MESSENGER_MAX_OPEN_TOP_REP = BUILDER
            .comment("Unused since 0.4.2, see messenger.maxOpenNoRep.")
            .defineInRange("messenger.maxOpenTopRep", 6, 1, 50);
    public static final ModConfigSpec.DoubleValue MESSENGER_EVERY_DAYS_SLOW = BUILDER
            .comment("Unused since 0.4.2, see messenger.requestsPerDayNoRep.")
            .defineInRange("messenger.requestEveryDaysSlow", 1.0, 0.01, 100.0);
    public static final ModConfigSpec.DoubleValue MESSENGER_EVERY_DAYS_FAST = BUILDER
            .comment("Unused since 0.4.2, see messenger.requestsPerDayNoRep.")
            .defineInRange("messenger.requestEveryDaysFast", 0.25, 0.01, 100.0);

    public static final ModConfigSpec.DoubleValue MESSENGER_PER_DAY_NO_REP = BUILDER
            .comment("Unused since 0.4.2 (customer system V3): every customer writes from his own demand, see messenger.triggerDays.")
            .defineInRange("messenger.requestsPerDayNoRep", 10.0, 0.01, 10000.0);
    public static final ModConfigSpec.DoubleValue MESSENGER_PER_DAY_TOP_REP = BUILDER
            .comment("Unused since 0.4.2, see messenger.requestsPerDayNoRep.")
            .defineInRange("messenger.requestsPerDayTopRep", 80.0, 0.01, 10000.0);

    /**
     * The lower bound of 0.01 keeps the wait positive. The default of 1.0 is one Minecraft day.
     */
    public static final ModConfigSpec.DoubleValue MESSENGER_EXPIRE_DAYS = BUILDER
            .comment("Days a request waits for an answer; then the customer found someone else.")
            .defineInRange("messenger.expireDays", 1.0, 0.01, 100.0);
    public static final ModConfigSpec.IntValue MESSENGER_GRAMS_NO_REP = BUILDER
            .comment("Unused since 0.4.2 (customer system V3): the grams come from the customer type, see messenger.type.*.gramsMin.")
            .defineInRange("messenger.gramsNoRep", 7, 1, 1_000_000);
    public static final ModConfigSpec.IntValue MESSENGER_GRAMS_TOP_REP = BUILDER
            .comment("Unused since 0.4.2, see messenger.gramsNoRep.")
            .defineInRange("messenger.gramsTopRep", 112, 1, 1_000_000);

    public static final ModConfigSpec.IntValue MESSENGER_BULK_PERCENT = BUILDER
            .comment("Unused since 0.4.2 (customer system V3): bulk requests come from small dealers and the cartel (messenger.type.*).")
            .defineInRange("messenger.bulkPercent", 35, 0, 100);
    /**
     * Zero is allowed and makes every request ask for plain ware.
     */
    public static final ModConfigSpec.IntValue MESSENGER_WISH_PERCENT = BUILDER
            .comment("The chance in percent that a request also asks for mixed ware (a strength, maybe an effect).")
            .defineInRange("messenger.wishPercent", 40, 0, 100);

    /**
     * Worked: a 10-gram request at the default of 50 percent allows up to 15 grams. A 1-gram
     * request still allows 2, because the margin rounds up to at least one gram.
     */
    public static final ModConfigSpec.IntValue MESSENGER_MAX_OVER_PERCENT = BUILDER
            .comment("How far a shipment may go over the request, in percent of it (rounded up, at least one gram or piece).",
                    "When only bigger packs are there (a brick for a 3 g request) nothing is sent: pack smaller first.")
            .defineInRange("messenger.maxOverPercent", 50, 0, 10000);

    // --- Messenger: Bindung ---------------------------------------------------
    public static final ModConfigSpec.IntValue MESSENGER_BOND_START = BUILDER
            .comment("Bond (0..100) a new customer starts with. Stages: 0-24 New, 25-49 Occasional, 50-74 Regular, 75-100 Loyal.")
            .defineInRange("messenger.bondStart", 20, 0, 100);
    /**
     * Worked with the defaults: a new customer at 20 plus one complete delivery (5) and the
     * better-quality bonus (3) reaches 28, which crosses into Occasional.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_DELIVERED = BUILDER
            .comment("Bond gained when a shipment arrives complete (at least the grams asked for, after shrinkage).")
            .defineInRange("messenger.bondDelivered", 5, 0, 100);
    /**
     * Added on top of bondDelivered when the quality condition holds, so it never applies alone.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_QUALITY = BUILDER
            .comment("Bond gained on top when the ware was better than asked for: the average grade of the grams asked for",
                    "(extra grams on top do not count) at least half a grade above the lowest grade of the request.")
            .defineInRange("messenger.bondQuality", 3, 0, 100);
    /**
     * A customer at the start bond of 20 who gets one short delivery drops to 16.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_SHORT = BUILDER
            .comment("Bond lost when a shipment arrives with fewer grams than asked for (shrinkage on the way; send a little more).")
            .defineInRange("messenger.bondShort", 4, 0, 100);
    /**
     * At the default of 6, declining costs less bond than letting a request lapse, which costs 8.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_DECLINED = BUILDER
            .comment("Bond lost when the player declines a request.")
            .defineInRange("messenger.bondDeclined", 6, 0, 100);
    /**
     * The default of 8 lies between declining (6) and interception (12).
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_EXPIRED = BUILDER
            .comment("Bond lost when a request lapses unanswered (the customer waited in vain).")
            .defineInRange("messenger.bondExpired", 8, 0, 100);
    /**
     * The largest loss from a single setback at the defaults. One interception undoes more than
     * two complete deliveries.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_LOST = BUILDER
            .comment("Bond lost when a shipment is intercepted on the way.")
            .defineInRange("messenger.bondLost", 12, 0, 100);
    /**
     * Zero is allowed, and then fading starts from the first day without contact.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_DECAY_AFTER_DAYS = BUILDER
            .comment("Days without contact (no request, no answer) before the bond starts to fade.")
            .defineInRange("messenger.bondDecayAfterDays", 5, 0, 1000);
    /**
     * Worked: a customer at 30 with the default of 1 per day needs twenty qualifying days to reach
     * bondLeaveBelow at 10, and fading stops there.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_DECAY_PER_DAY = BUILDER
            .comment("Bond lost per further day without contact - only on days the player is online with a ware live, one",
                    "day's loss per such day (no catching up after a break), never below messenger.bondLeaveBelow.")
            .defineInRange("messenger.bondDecayPerDay", 1, 0, 100);
    public static final ModConfigSpec.IntValue MESSENGER_BOND_FREQUENCY_PERCENT = BUILDER
            .comment("Unused since 0.4.2 (customer system V3): every customer writes from his own supply; the bond raises his",
                    "price tolerance, word of mouth and counter-offers instead.")
            .defineInRange("messenger.bondFrequencyPercent", 100, 0, 1000);
    /**
     * Worked: at bond 60 and the default of 25, requests are 15 percent larger.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_GRAMS_PERCENT = BUILDER
            .comment("How much bigger the requests of a customer at bond 100 are, in percent (linear from bond 0).")
            .defineInRange("messenger.bondGramsPercent", 25, 0, 1000);
    /**
     * Worked: at bond 60 and the default of 10, a 20-dollar offer rises to 21.20.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_PRICE_PERCENT = BUILDER
            .comment("How much more a customer at bond 100 pays, in percent of his offer (linear from bond 0).")
            .defineInRange("messenger.bondPricePercent", 10, 0, 100);
    /**
     * Zero is allowed and means nobody leaves. Fading stops at this same value, so fading alone
     * never pushes a customer below it.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_LEAVE_BELOW = BUILDER
            .comment("Below this bond a customer may stop writing for good after a setback (declined, lapsed, short,",
                    "lost; not fading, which stops at this bond): the chance grows to messenger.bondLeavePercent at bond 0. 0 = customers never leave.")
            .defineInRange("messenger.bondLeaveBelow", 10, 0, 100);
    /**
     * The chance at bond 0, on the scale described under messenger.bondLeaveBelow.
     */
    public static final ModConfigSpec.IntValue MESSENGER_BOND_LEAVE_PERCENT = BUILDER
            .comment("See messenger.bondLeaveBelow.")
            .defineInRange("messenger.bondLeavePercent", 50, 0, 100);

    /**
     * Together with startParty, the defaults give a new player twelve customers. The maximum of 60
     * each stays below the default maxCustomers of 150.
     */
    public static final ModConfigSpec.IntValue MESSENGER_START_OCCASIONAL = BUILDER
            .comment("Customers a new player starts with: this many occasional smokers (they write on the first day).")
            .defineInRange("messenger.startOccasional", 8, 0, 60);
    /**
     * The number of party customers added on top of startOccasional when a player starts.
     */
    public static final ModConfigSpec.IntValue MESSENGER_START_PARTY = BUILDER
            .comment("See messenger.startOccasional: this many party customers on top.")
            .defineInRange("messenger.startParty", 4, 0, 60);

    /**
     * The minimum of 1 keeps room for at least one customer.
     */
    public static final ModConfigSpec.IntValue MESSENGER_MAX_CUSTOMERS = BUILDER
            .comment("The most active customers a player can have (only a safeguard; word of mouth slows down near it).")
            .defineInRange("messenger.maxCustomers", 150, 1, 500);
    /**
     * Zero is allowed, and then a customer writes only when his supply is gone.
     */
    public static final ModConfigSpec.DoubleValue MESSENGER_TRIGGER_DAYS = BUILDER
            .comment("A customer writes when his supply is below this many days of his use.")
            .defineInRange("messenger.triggerDays", 1.0, 0.0, 100.0);
    /**
     * Worked: a customer using 1 gram a day uses 1.3 grams on Friday and Saturday at the default
     * of 130.
     */
    public static final ModConfigSpec.IntValue MESSENGER_WEEKEND_USE_PERCENT = BUILDER
            .comment("Use of all customers but the party ones on Friday and Saturday (calendar day index modulo 7 = 5 or 6), in percent.")
            .defineInRange("messenger.weekendUsePercent", 130, 0, 1000);
    /**
     * At the default of 10, a party customer writes on about one weekday in ten outside Friday and
     * Saturday.
     */
    public static final ModConfigSpec.IntValue MESSENGER_PARTY_WEEKDAY_PERCENT = BUILDER
            .comment("Party customers write only on Friday and Saturday - except on this share of the other days (in percent).",
                    "Their first request comes at once on any day.")
            .defineInRange("messenger.partyWeekdayPercent", 10, 0, 100);
    /**
     * The formula multiplies this base chance, and the room left below maxCustomers scales the
     * result down as a player nears the cap.
     */
    public static final ModConfigSpec.IntValue MESSENGER_REFER_PERCENT = BUILDER
            .comment("The chance in percent that a customer brings a friend after a complete shipment (not short, not lost).",
                    "Times (1 + bond/100 x referBondPercent/100) x (1 + reputation x referRepPercent/100), plus referGradePercent",
                    "when the ware was better than asked, times the room left below messenger.maxCustomers.")
            .defineInRange("messenger.referPercent", 50, 0, 100);
    /**
     * One factor of the referral formula under messenger.referPercent, for the customer's bond.
     */
    public static final ModConfigSpec.IntValue MESSENGER_REFER_BOND_PERCENT = BUILDER
            .comment("See messenger.referPercent.")
            .defineInRange("messenger.referBondPercent", 100, 0, 1000);
    /**
     * One factor of the referral formula under messenger.referPercent, for the player's
     * reputation.
     */
    public static final ModConfigSpec.IntValue MESSENGER_REFER_REP_PERCENT = BUILDER
            .comment("See messenger.referPercent.")
            .defineInRange("messenger.referRepPercent", 50, 0, 1000);
    /**
     * Added when the ware beats the request, as described under messenger.referPercent.
     */
    public static final ModConfigSpec.IntValue MESSENGER_REFER_GRADE_PERCENT = BUILDER
            .comment("See messenger.referPercent.")
            .defineInRange("messenger.referGradePercent", 25, 0, 1000);
    /**
     * Applied to each friend the customer brought.
     */
    public static final ModConfigSpec.IntValue MESSENGER_REFER_BOND = BUILDER
            .comment("Bond the friends a customer brought lose when he has a setback (declined, lapsed, short, lost).")
            .defineInRange("messenger.referBond", 3, 0, 100);
    /**
     * Rolled separately for each friend, so a customer with four friends loses two of them on
     * average at the default of 50.
     */
    public static final ModConfigSpec.IntValue MESSENGER_REFER_LEAVE_PERCENT = BUILDER
            .comment("The chance in percent that each friend a customer brought goes with him when he goes.")
            .defineInRange("messenger.referLeavePercent", 50, 0, 100);
    /**
     * At the default of 15, about one friend in seven comes in one type higher.
     */
    public static final ModConfigSpec.IntValue MESSENGER_UPGRADE_PERCENT = BUILDER
            .comment("The chance in percent that a friend is of the next better type the reputation unlocks",
                    "(high earner, small dealer; a small dealer may bring the cartel).")
            .defineInRange("messenger.upgradePercent", 15, 0, 100);
    /**
     * Applies only when the referring customer is of the party type.
     */
    public static final ModConfigSpec.IntValue MESSENGER_ADDICT_REFER_PERCENT = BUILDER
            .comment("The chance in percent that a friend of a party customer is an addict when the party customer got cocaine, crack or synthetics.")
            .defineInRange("messenger.addictReferPercent", 20, 0, 100);

    // --- Messenger: Kundentypen nach Ruf ------------------------------------
    public static final ModConfigSpec.IntValue MESSENGER_RICH_REP_PERCENT = BUILDER
            .comment("High earners come from this reputation (percent of brand.maxReputation).")
            .defineInRange("messenger.richRepPercent", 25, 0, 100);
    /**
     * Worked: at brand.maxReputation of 100, small dealers come from reputation 40 at the default.
     */
    public static final ModConfigSpec.IntValue MESSENGER_DEALER_REP_PERCENT = BUILDER
            .comment("Small dealers come from this reputation (percent of brand.maxReputation) or with a cellar lab.")
            .defineInRange("messenger.dealerRepPercent", 40, 0, 100);
    /**
     * Worked: at maximum reputation 100, the cartel needs reputation 75 and a cellar lab.
     */
    public static final ModConfigSpec.IntValue MESSENGER_CARTEL_REP_PERCENT = BUILDER
            .comment("The cartel comes only from this reputation (percent of brand.maxReputation) and with a cellar lab.")
            .defineInRange("messenger.cartelRepPercent", 75, 0, 100);
    /**
     * Worked: halfway to the best reputation, requests are 25 percent larger at the default.
     */
    public static final ModConfigSpec.IntValue MESSENGER_REP_GRAMS_PERCENT = BUILDER
            .comment("How much bigger requests are at the best reputation, in percent (linear from none).")
            .defineInRange("messenger.repGramsPercent", 50, 0, 1000);
    /**
     * Worked: a 1-gram addict grows by 5 percent per complete shipment at the defaults. The cap of
     * 150 percent stops him at 1.5 grams.
     */
    public static final ModConfigSpec.IntValue MESSENGER_ADDICT_GROW_PERCENT = BUILDER
            .comment("How much the use of an addict grows per complete shipment of addictive ware, in percent,",
                    "up to messenger.addictMaxPercent of his starting use.")
            .defineInRange("messenger.addictGrowPercent", 5, 0, 100);
    /**
     * The minimum of 100 keeps the cap at or above the starting use.
     */
    public static final ModConfigSpec.IntValue MESSENGER_ADDICT_MAX_PERCENT = BUILDER
            .comment("See messenger.addictGrowPercent.")
            .defineInRange("messenger.addictMaxPercent", 150, 100, 1000);

    // --- Messenger: Preise --------------------------------------------------
    public static final ModConfigSpec.IntValue MESSENGER_PRICE_MIN = BUILDER
            .comment("The lowest price a player can set for a ware in the app, in percent of its middle street price.")
            .defineInRange("messenger.priceMin", 50, 1, 1000);
    /**
     * The spec does not require this to be above priceMin. Each is bounded only by its own range
     * of 1 to 1000.
     */
    public static final ModConfigSpec.IntValue MESSENGER_PRICE_MAX = BUILDER
            .comment("The highest price a player can set for a ware in the app, in percent of its middle street price.")
            .defineInRange("messenger.priceMax", 200, 1, 1000);
    /**
     * With the defaults, a price of 100 reaches the floor of 50 after five presses and the ceiling
     * of 200 after ten.
     */
    public static final ModConfigSpec.IntValue MESSENGER_PRICE_STEP = BUILDER
            .comment("How far the -/+ buttons move the price, in percentage points.")
            .defineInRange("messenger.priceStep", 10, 1, 100);

    // --- Messenger: Konkurrenz ----------------------------------------------
    public static final ModConfigSpec.IntValue MESSENGER_RIVAL_CENTER = BUILDER
            .comment("The rival's street price swings around this percent of the middle street price, per player, ware and day.")
            .defineInRange("messenger.rivalCenter", 100, 1, 1000);
    /**
     * Worked: at the default center of 100 and swing of 15, the rival's daily price lies between
     * 85 and 115 percent.
     */
    public static final ModConfigSpec.IntValue MESSENGER_RIVAL_SWING = BUILDER
            .comment("How far the rival's street price swings each day, in percentage points up and down.")
            .defineInRange("messenger.rivalSwing", 15, 0, 500);
    /**
     * Worked: a customer with tolerance 10 and bond 50 accepts 15 points over the street price. At
     * 18 points over, the default gives a 15 percent chance that he buys from the rival.
     */
    public static final ModConfigSpec.IntValue MESSENGER_RIVAL_PER_POINT = BUILDER
            .comment("Per percentage point the player's price lies above the street price plus the customer's tolerance",
                    "(by type, plus bond/10), the chance in percent that he buys from the rival instead of writing.")
            .defineInRange("messenger.rivalPerPoint", 5, 0, 100);
    /**
     * Applies from bond 50, the Regular stage.
     */
    public static final ModConfigSpec.IntValue MESSENGER_LOYAL_HAGGLE_PERCENT = BUILDER
            .comment("The chance in percent that a regular or loyal customer (bond 50+) names a lower price of his own.")
            .defineInRange("messenger.loyalHagglePercent", 20, 0, 100);
    /**
     * Worked: a counterPercent of 60 at bond 40 gives 60 + 20 = 80 at the default. A 10-point gap
     * leaves 70.
     */
    public static final ModConfigSpec.IntValue MESSENGER_COUNTER_BOND_PERCENT = BUILDER
            .comment("A counter-offer is taken with the type's counterPercent plus bond x this / 100, minus the gap in",
                    "percentage points between his price and the player's.")
            .defineInRange("messenger.counterBondPercent", 50, 0, 1000);

    /** Die Werte eines Kundentyps, alle unter messenger.type.&lt;name&gt;. */
    public static final class CustomerType {
        /**
         * The thirteen fields are built in the constructor in the order listed. The class keeps no
         * name field, so the name lives only in the key prefix.
         */
        public final ModConfigSpec.DoubleValue gramsMin;
        public final ModConfigSpec.DoubleValue gramsMax;
        public final ModConfigSpec.DoubleValue daysMin;
        public final ModConfigSpec.DoubleValue daysMax;
        /**
         * Tolerance is the only customer-type value whose range allows negatives, down to minus
         * 100.
         */
        public final ModConfigSpec.IntValue tolerance;
        public final ModConfigSpec.IntValue payMin;
        public final ModConfigSpec.IntValue payMax;
        public final ModConfigSpec.IntValue haggle;
        public final ModConfigSpec.IntValue haggleMin;
        public final ModConfigSpec.IntValue haggleMax;
        /**
         * The base acceptance for counter-offers used by messenger.counterBondPercent.
         */
        public final ModConfigSpec.IntValue counter;
        /**
         * As a percentage of the messenger.bond* value, so 200 doubles every setback for this
         * type.
         */
        public final ModConfigSpec.IntValue setback;
        /**
         * A share of messenger.maxCustomers, from 0 to 100.
         */
        public final ModConfigSpec.IntValue maxPercent;

        /**
         * The fourteen positional parameters map in order to name, the four gram and day bounds,
         * tolerance, pay min and max, haggle chance, haggle min and max, counter chance, setback
         * and max share. The array below depends on this order.
         */
        CustomerType(String name, double gMin, double gMax, double dMin, double dMax, int tol, int pMin, int pMax,
                int hag, int hMin, int hMax, int ctr, int set, int max) {
            // Worked: the name occasional gives keys such as messenger.type.occasional.gramsMin.
            // Each type needs a distinct name, or its keys would collide.
            String prefix = "messenger.type." + name + ".";
            // Each define uses the shared BUILDER, so constructing a CustomerType adds keys to the
            // spec. This only works before SPEC is built.
            gramsMin = BUILDER
                    .comment("Customer type " + name + ": grams of a request, lowest.")
                    .defineInRange(prefix + "gramsMin", gMin, 0.1, 1_000_000.0);
            // For party customers, the grams are later multiplied by a clique of 1 to 4, as the
            // key's comment says.
            gramsMax = BUILDER
                    .comment("Grams of a request, highest (party: times a clique of 1 to 4).")
                    .defineInRange(prefix + "gramsMax", gMax, 0.1, 1_000_000.0);
            daysMin = BUILDER
                    .comment("Days one request lasts him, lowest (his rhythm).")
                    .defineInRange(prefix + "daysMin", dMin, 0.1, 1000.0);
            daysMax = BUILDER
                    .comment("Days one request lasts him, highest.")
                    .defineInRange(prefix + "daysMax", dMax, 0.1, 1000.0);
            // The only bound here that can be negative. A value of minus 100 would make the
            // customer look at the rival even at the street price.
            tolerance = BUILDER
                    .comment("Percentage points the player's price may lie above the street price before he looks at the rival.")
                    .defineInRange(prefix + "tolerance", tol, -100, 1000);
            payMin = BUILDER
                    .comment("What he pays, in percent of the player's price, lowest.")
                    .defineInRange(prefix + "payMin", pMin, 1, 1000);
            payMax = BUILDER
                    .comment("What he pays, in percent of the player's price, highest.")
                    .defineInRange(prefix + "payMax", pMax, 1, 1000);
            haggle = BUILDER
                    .comment("The chance in percent that he names a lower price of his own (haggling).")
                    .defineInRange(prefix + "hagglePercent", hag, 0, 100);
            // haggleMin and haggleMax are bounded to 1 to 100, so a haggled price never exceeds
            // the player's own price.
            haggleMin = BUILDER
                    .comment("His own price when haggling, in percent of the player's, lowest.")
                    .defineInRange(prefix + "haggleMin", hMin, 1, 100);
            haggleMax = BUILDER
                    .comment("His own price when haggling, in percent of the player's, highest.")
                    .defineInRange(prefix + "haggleMax", hMax, 1, 100);
            counter = BUILDER
                    .comment("The base chance in percent that he takes a counter-offer (see messenger.counterBondPercent).")
                    .defineInRange(prefix + "counterPercent", ctr, 0, 100);
            setback = BUILDER
                    .comment("How hard a setback (declined, lapsed, short, lost) hits his bond, in percent of the",
                            "messenger.bond* value (the cartel goes at once, whatever this says).")
                    .defineInRange(prefix + "setbackPercent", set, 0, 1000);
            // Both this bound and the 0 to 100 range are in percent of messenger.maxCustomers.
            maxPercent = BUILDER
                    .comment("At most this share of messenger.maxCustomers may be of this type (rounded down, at",
                            "least 1 above 0). A friend of a full type is of the referrer's own type or the next free one.")
                    .defineInRange(prefix + "maxPercent", max, 0, 100);
        }
    }

    /**
     * Worked: the addict entry gives gramsMin 1.0, gramsMax 2.0, daysMin and daysMax 1.0,
     * tolerance 0, pay 100 to 100, haggle 30 at 75 to 90 percent, counter 70, setback 200 and
     * maxPercent 30. The array is created during static initialization, before SPEC, so all six
     * types are in the spec.
     */
    public static final CustomerType[] MESSENGER_TYPES = {
            new CustomerType("occasional", 1.0, 7.0, 1.0, 2.0, 10, 100, 100, 0, 80, 95, 60, 50, 100),
            new CustomerType("party", 1.0, 5.0, 7.0, 7.0, 15, 100, 100, 0, 80, 95, 50, 100, 100),
            new CustomerType("addict", 1.0, 2.0, 1.0, 1.0, 0, 100, 100, 30, 75, 90, 70, 200, 30),
            new CustomerType("rich", 3.0, 14.0, 2.0, 4.0, 60, 130, 160, 0, 80, 95, 80, 150, 20),
            new CustomerType("dealer", 28.0, 250.0, 7.0, 7.0, 10, 100, 100, 60, 70, 85, 40, 100, 15),
            new CustomerType("cartel", 1000.0, 20000.0, 7.0, 14.0, 0, 55, 70, 0, 80, 95, 30, 100, 5)};

    // --- Kellerlabor ------------------------------------------------------
    public static final ModConfigSpec.IntValue CELLAR_TIER_1_DOLLARS = BUILDER
            .comment("What the first tier of a cellar lab costs, in dollars from the bank account (clean money).")
            .defineInRange("cellarLab.tier1Dollars", 50_000, 0, 1_000_000_000);

    /**
     * Tier prices are separate entries. The spec does not require tier 2 to cost more than tier 1.
     */
    public static final ModConfigSpec.IntValue CELLAR_TIER_2_DOLLARS = BUILDER
            .comment("The second tier.")
            .defineInRange("cellarLab.tier2Dollars", 500_000, 0, 1_000_000_000);

    /**
     * The range allows up to 1,000,000,000, with a default of 5,000,000.
     */
    public static final ModConfigSpec.IntValue CELLAR_TIER_3_DOLLARS = BUILDER
            .comment("The third tier.")
            .defineInRange("cellarLab.tier3Dollars", 5_000_000, 0, 1_000_000_000);

    /**
     * Worked: a tier 1 lab makes 1.0 kilo per day. Over a Minecraft day of twenty minutes, that is
     * one kilo pack every twenty minutes while crates last.
     */
    public static final ModConfigSpec.DoubleValue CELLAR_KILOS_1 = BUILDER
            .comment("Kilos a cellar lab of tier 1 makes per day (a Minecraft day, see shipping.calendarDays), while it",
                    "has crates to work. All labs of one player together make at most what his best lab makes.")
            .defineInRange("cellarLab.tier1KilosPerDay", 1.0, 0.0, 10000.0);

    /**
     * Daily output for tier 2, stored as a double.
     */
    public static final ModConfigSpec.DoubleValue CELLAR_KILOS_2 = BUILDER
            .comment("The same for tier 2.")
            .defineInRange("cellarLab.tier2KilosPerDay", 3.0, 0.0, 10000.0);

    /**
     * Zero is allowed for every tier, and then that tier makes nothing.
     */
    public static final ModConfigSpec.DoubleValue CELLAR_KILOS_3 = BUILDER
            .comment("The same for tier 3.")
            .defineInRange("cellarLab.tier3KilosPerDay", 10.0, 0.0, 10000.0);

    /**
     * Both capacities are capped at 64.
     */
    public static final ModConfigSpec.IntValue CELLAR_OUTPUT_CAPACITY = BUILDER
            .comment("Kilo packs a cellar lab holds before it stops.")
            .defineInRange("cellarLab.outputCapacity", 64, 1, 64);

    /**
     * Counted per kind of crate.
     */
    public static final ModConfigSpec.IntValue CELLAR_INPUT_CAPACITY = BUILDER
            .comment("Crates of each kind a cellar lab holds.")
            .defineInRange("cellarLab.inputCapacity", 64, 1, 64);

    /**
     * Worked: with the factors below, one kilo gives 2 heat by default, 0.5 underground at 25
     * percent and 3.0 under open sky at 150 percent.
     */
    public static final ModConfigSpec.DoubleValue CELLAR_HEAT_PER_KILO = BUILDER
            .comment("Heat a cellar lab adds per kilo made, before the factors below: always to its owner (makes his",
                    "shipments riskier, shipping.heatInterceptPercent), and to the nearest village within 96 blocks.")
            .defineInRange("cellarLab.heatPerKilo", 2.0, 0.0, 1000.0);

    /**
     * As a percentage of heatPerKilo. Values above 100, up to 1000, would make underground labs
     * hotter.
     */
    public static final ModConfigSpec.IntValue CELLAR_UNDERGROUND_HEAT = BUILDER
            .comment("Under the earth (no sky above the lab and cellarLab.undergroundCover solid blocks above it) the",
                    "heat is this percent of cellarLab.heatPerKilo.")
            .defineInRange("cellarLab.undergroundHeatPercent", 25, 0, 1000);

    /**
     * Zero is allowed, and then no solid cover is required, only the absence of sky.
     */
    public static final ModConfigSpec.IntValue CELLAR_UNDERGROUND_COVER = BUILDER
            .comment("Solid blocks there must be above the controller's column for a cellar lab to count as underground",
                    "(besides no sky above any part of its top).")
            .defineInRange("cellarLab.undergroundCover", 3, 0, 64);

    /**
     * The default of 150 makes a lab under open sky six times as hot as an underground one at the
     * default of 25.
     */
    public static final ModConfigSpec.IntValue CELLAR_SURFACE_HEAT = BUILDER
            .comment("Under the open sky the heat is this percent of cellarLab.heatPerKilo.")
            .defineInRange("cellarLab.surfaceHeatPercent", 150, 0, 1000);

    // --- Bestellterminal ----------------------------------------------------
    public static final ModConfigSpec.IntValue TERMINAL_DELIVERY_TICKS = BUILDER
            .comment("Ticks an order from the order terminal takes to arrive (20 ticks = 1 second).")
            .defineInRange("orderTerminal.deliveryTicks", 2400, 0, 1_000_000);

    /**
     * Worked: a 100-dollar supplier price after discount becomes 110 at the default surcharge of
     * 10 percent.
     */
    public static final ModConfigSpec.IntValue TERMINAL_SURCHARGE = BUILDER
            .comment("Percent the order terminal adds to the supplier's price (after his discount) for the anonymous delivery.")
            .defineInRange("orderTerminal.surchargePercent", 10, 0, 1000);

    /**
     * Counts both deliveries on the way and deliveries that have arrived.
     */
    public static final ModConfigSpec.IntValue TERMINAL_MAX_DELIVERIES = BUILDER
            .comment("Orders an order terminal holds at once, on the way or arrived.")
            .defineInRange("orderTerminal.maxDeliveries", 32, 1, 256);

    /**
     * Worked: a supplier daily amount of 7 at the default of 50 percent gives a stock of 4,
     * because 3.5 rounds up.
     */
    public static final ModConfigSpec.IntValue TERMINAL_STOCK_PERCENT = BUILDER
            .comment("Each offer at the order terminal has a stock per player, like a villager's trade: this percent of the",
                    "supplier's daily amount at the player's level (rounded up, at least 1). Shared by all his terminals;",
                    "order stations do not take from it. (Since 0.4.1.)")
            .defineInRange("orderTerminal.stockPercent", 50, 1, 1000);

    /**
     * The minimum of 200 ticks bounds how often stocks can fill up.
     */
    public static final ModConfigSpec.IntValue TERMINAL_RESTOCK_TICKS = BUILDER
            .comment("The terminal's stocks fill up again every this many ticks of the time of day, at fixed times",
                    "(8000 = three times a day: 6:00, 14:00 and 22:00). Sleeping and /time count; with the daylight cycle",
                    "off they fill up after this many ticks. (Since 0.4.1.)")
            .defineInRange("orderTerminal.restockTicks", 8000, 200, 240_000);

    /**
     * Defaults to false. In that case stockPercent and restockTicks have no effect.
     */
    public static final ModConfigSpec.BooleanValue TERMINAL_LIMITED_STOCK = BUILDER
            .comment("Whether the offers at the order terminal have a stock (orderTerminal.stockPercent, filled up every",
                    "orderTerminal.restockTicks). Off: order as much as you like. (Since 0.4.2; before, always on.)")
            .define("orderTerminal.limitedStock", false);

    // --- Briefkastenfirma ---------------------------------------------------
    public static final ModConfigSpec.IntValue SHELL_CUT_MIN = BUILDER
            .comment("The shell company keeps between this and shellCompany.cutMaxPercent percent of what it washes.",
                    "Each company rolls its cut once when it is set up, but the range here always applies, live, also to",
                    "companies set up before: a roll outside it counts as the nearest end. Both the same = exactly that cut.")
            .defineInRange("shellCompany.cutMinPercent", 15, 0, 100);

    /**
     * Both ends default to 15, which fixes the cut at exactly 15 percent.
     */
    public static final ModConfigSpec.IntValue SHELL_CUT_MAX = BUILDER
            .comment("See shellCompany.cutMinPercent.")
            .defineInRange("shellCompany.cutMaxPercent", 15, 0, 100);

    /**
     * Worked: a tier 1 company washing 20,000 dollars at a cut of 15 percent books 17,000 clean
     * dollars per day.
     */
    public static final ModConfigSpec.IntValue SHELL_DAILY_1 = BUILDER
            .comment("Dirty dollars a shell company of tier 1 washes per day. All companies of one player together wash",
                    "at most the daily amount of his best one.")
            .defineInRange("shellCompany.tier1DailyDollars", 20_000, 0, 1_000_000_000);

    /**
     * The spec does not require the daily amounts to rise with the tier. Each is bounded only by
     * its own range.
     */
    public static final ModConfigSpec.IntValue SHELL_DAILY_2 = BUILDER
            .comment("The same for tier 2.")
            .defineInRange("shellCompany.tier2DailyDollars", 100_000, 0, 1_000_000_000);

    /**
     * The daily amount for tier 3, with the same range as the other tiers.
     */
    public static final ModConfigSpec.IntValue SHELL_DAILY_3 = BUILDER
            .comment("The same for tier 3 (400,000-425,000 clean dollars a day after the cut).")
            .defineInRange("shellCompany.tier3DailyDollars", 500_000, 0, 1_000_000_000);

    /**
     * Tier costs and daily amounts are independent entries.
     */
    public static final ModConfigSpec.IntValue SHELL_TIER_2_DOLLARS = BUILDER
            .comment("What tier 2 of a shell company costs, in clean dollars from the account.")
            .defineInRange("shellCompany.tier2Dollars", 100_000, 0, 1_000_000_000);

    /**
     * The cost of tier 3, paid in clean dollars from the account.
     */
    public static final ModConfigSpec.IntValue SHELL_TIER_3_DOLLARS = BUILDER
            .comment("What tier 3 costs.")
            .defineInRange("shellCompany.tier3Dollars", 1_000_000, 0, 1_000_000_000);

    /**
     * Worked: a tier 1 company at the default of 7 days takes at most 140,000 dirty dollars into
     * its till.
     */
    public static final ModConfigSpec.IntValue SHELL_TILL_DAYS = BUILDER
            .comment("Days of its daily amount a shell company takes in at most.")
            .defineInRange("shellCompany.tillDays", 7, 1, 365);

    // --- Automatische Stationen -------------------------------------------

    /** Energie- und Taktwerte einer automatischen Station; workTicks kann null sein. */
    public record Auto(ModConfigSpec.BooleanValue requireEnergy, ModConfigSpec.IntValue energyPerSecond,
            ModConfigSpec.IntValue energyCapacity, ModConfigSpec.IntValue workTicks) {}

    /** Baut die Config-Werte einer automatischen Station: Energiebedarf, Leistung,
     *  Kapazitaet und Ticks einer Runde. {@code ticks <= 0} laesst die Ticks weg
     *  (workTicks ist dann null). */
    private static Auto auto(String name, int perSecond, int ticks, String what) {
        // Defines three or four keys on BUILDER, in the order requireEnergy, energyPerSecond,
        // energyCapacity and workTicks. Worked: auto("autoScale", 40, 40, …) gives
        // autoScale.requireEnergy true, energyPerSecond 40, energyCapacity 10,000 and workTicks
        // 40. Every station shares the capacity default of 10,000 and the workTicks floor of 10.
        return new Auto(
                BUILDER.comment("true = the " + what + " needs FE (" + name + ".energyPerSecond) while it works.",
                                "false = no power needed.")
                        .define(name + ".requireEnergy", true),
                BUILDER.comment("FE the " + what + " uses per second while it works.")
                        .defineInRange(name + ".energyPerSecond", perSecond, 1, 1_000_000),
                BUILDER.comment("FE the " + what + " stores.")
                        .defineInRange(name + ".energyCapacity", 10_000, 100, 100_000_000),
                ticks <= 0 ? null
                        : BUILDER.comment("Ticks one round of the " + what + " takes (20 = one second).")
                                .defineInRange(name + ".workTicks", ticks, 10, 2_400_000));
    }

    /**
     * Forty ticks at twenty per second make a round of two seconds.
     */
    public static final Auto AUTO_SCALE = auto("autoScale", 40, 40, "automatic scale (packs all it can each round)");
    /**
     * A round of two seconds, like the automatic scale, at a lower default of 30 FE per second.
     */
    public static final Auto SHAKER_SIEVE = auto("shakerSieve", 30, 40, "shaker sieve");
    /**
     * Worked: at the default of 4 units per round and 40 ticks per round, the sieve handles two
     * units per second.
     */
    public static final ModConfigSpec.IntValue SHAKER_SIEVE_UNITS = BUILDER
            .comment("Buds or handfuls of trim the shaker sieve shakes through in one round.")
            .defineInRange("shakerSieve.unitsPerRound", 4, 1, 64);
    /**
     * Ticks of 0 make auto leave out workTicks, so HYDRAULIC_PRESS.workTicks() is null. Any reader
     * must check it before calling get().
     */
    public static final Auto HYDRAULIC_PRESS = auto("hydraulicPress", 40, 0, "hydraulic press");
    /**
     * Worked: a hand pressing of 2 hours takes 1.5 hours at the default of 75 percent. The minimum
     * of 1 keeps the time above zero.
     */
    public static final ModConfigSpec.IntValue HYDRAULIC_PRESS_PERCENT = BUILDER
            .comment("How long the hydraulic press takes for one pressing, in percent of the hand press time",
                    "(the hash press recipe or its config). 75 = a quarter faster.")
            .defineInRange("hydraulicPress.timePercent", 75, 1, 1000);
    /**
     * A round of twenty ticks is one second, the shortest among these stations.
     */
    public static final Auto TABLET_MACHINE = auto("tabletMachine", 60, 20, "tablet machine");
    /**
     * With the default round of one second and one press per round, the machine presses once per
     * second.
     */
    public static final ModConfigSpec.IntValue TABLET_MACHINE_PRESSES = BUILDER
            .comment("Pulls of the lever the tablet machine does in one round (each one portion of powder and one",
                    "charge of binder, like the pill press by hand).")
            .defineInRange("tabletMachine.pressesPerRound", 1, 1, 64);
    /**
     * A round of 100 ticks is five seconds.
     */
    public static final Auto MIXING_MACHINE = auto("mixingMachine", 60, 100,
            "mixing machine (one batch of the chosen recipe per round)");
    /**
     * A round of 1200 ticks is one minute.
     */
    public static final Auto DISPATCH_STATION = auto("dispatchStation", 40, 1200,
            "dispatch station (one dispatch per round: the open order when enough fitting ware is in, else everything free)");
    /**
     * Worked: a round of 200 ticks at the default stage time of 8192 ticks needs about forty-one
     * rounds per growth step.
     */
    public static final Auto GROW_CABINET = auto("growCabinet", 20, 200,
            "grow cabinet (every round each tray grows that many ticks; an empty tray takes substrate and a syringe)");
    /**
     * Each tray is one grow box's worth, so a cabinet of 4 trays grows four boxes at once.
     */
    public static final ModConfigSpec.IntValue GROW_CABINET_TRAYS = BUILDER
            .comment("Trays in one grow cabinet; each grows mushrooms like one grow box.")
            .defineInRange("growCabinet.trays", 4, 1, 16);
    /**
     * Worked: at the default of 8192 ticks, one step takes about 410 seconds, or almost seven
     * minutes.
     */
    public static final ModConfigSpec.IntValue GROW_CABINET_STAGE_TICKS = BUILDER
            .comment("Ticks a tray needs for one growth step (colonizing to pinning, pinning to ripe). A dark grow box",
                    "needs about 8192 ticks per step on average.")
            .defineInRange("growCabinet.stageTicks", 8192, 20, 10_000_000);
    /**
     * A round of 600 ticks is thirty seconds, and each round yields breeding.seedsPerRound
     * children.
     */
    public static final Auto SEED_BREEDER = auto("seedBreeder", 30, 600,
            "seed breeder (one seed of each parent and bone meal per round give breeding.seedsPerRound children)");
    /**
     * A round of 200 ticks is ten seconds.
     */
    public static final Auto ORDER_STATION = auto("orderStation", 20, 200,
            "order station (looks at its standing order once per round and orders like the order terminal)");
    /**
     * Zero is allowed and means no limit per player. The default of 576 is nine times 64.
     */
    public static final ModConfigSpec.IntValue ORDER_STATION_PLAYER_DAILY = BUILDER
            .comment("Items all order stations of one player may buy together per game day; each station's own daily",
                    "amount still applies within it. 0 = no limit. (Since 0.4.1.)")
            .defineInRange("orderStation.unitsPerDayPerPlayer", 576, 0, 1_000_000);

    // --- Selbststart der Stationen -------------------------------------------
    public static final ModConfigSpec.BooleanValue STATION_AUTO_START = BUILDER
            .comment("true = dehydrator, extraction barrel, lab bench and lab oven start a batch by themselves when",
                    "pipes filled them and everything for it is in (after stations.autoStartDelay ticks without new",
                    "goods). Redstone and the hand start work as before. false = only redstone or a player starts.")
            .define("stations.autoStart", true);

    /**
     * Worked: the default of 40 ticks is two seconds of no new goods from a pipe before the
     * station starts.
     */
    public static final ModConfigSpec.IntValue STATION_AUTO_START_DELAY = BUILDER
            .comment("Ticks a station waits after the last goods from a pipe before it starts by itself.")
            .defineInRange("stations.autoStartDelay", 40, 1, 12_000);

    // --- Automatische Buchung der Briefkastenfirma ----------------------------
    public static final ModConfigSpec.BooleanValue SHELL_AUTO_BOOK = BUILDER
            .comment("true = the shell company books its clean money onto the owner's account by itself, every",
                    "shellCompany.autoBookTicks ticks, also while the owner is away or offline. false = only a visit",
                    "of the owner books it.")
            .define("shellCompany.autoBook", true);

    /**
     * Worked: the default of 1200 ticks books once a minute. The minimum of 20 ticks is once per
     * second.
     */
    public static final ModConfigSpec.IntValue SHELL_AUTO_BOOK_TICKS = BUILDER
            .comment("Ticks between two automatic bookings of a shell company (1200 = one minute).")
            .defineInRange("shellCompany.autoBookTicks", 1200, 20, 1_728_000);

    /**
     * This is under the hydraulicPress key, like HYDRAULIC_PRESS and hydraulicPress.timePercent,
     * even though it is defined after the automatic-station block.
     */
    public static final ModConfigSpec.IntValue HYDRAULIC_PRESS_SHEETS = BUILDER
            .comment("Crystal sheets the hydraulic press breaks in one round when it has no kief to press (each like",
                    "the hammer: one sheet into its shards).")
            .defineInRange("hydraulicPress.sheetsPerRound", 4, 1, 64);

    /**
     * The boolean lets an operator turn off shear-picking by dispensers without affecting hand
     * picking.
     */
    public static final ModConfigSpec.BooleanValue DISPENSER_PICKS_COCA = BUILDER
            .comment("true = a dispenser with shears picks a ripe coca shrub in front of it like a player (the shears",
                    "wear by one).")
            .define("coca.dispenserPicks", true);

    /**
     * This must remain the last initializer. Entries defined after build() would not be part of
     * this spec, and the spec is what gets registered and read.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();
}
