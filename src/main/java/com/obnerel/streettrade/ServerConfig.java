/*
 * Declares the server-side balance numbers for consumption, addiction, withdrawal and face changes
 * on one shared ModConfigSpec builder. Each static field registers a dotted key, its in-game
 * comment, a default and an allowed range, so the dots become nested sections in the config file.
 * Java runs these static initializers in textual order, which is why BUILDER comes first and SPEC
 * is built last. Readers go through get, which falls back to the default whenever the spec is not
 * loaded.
 */
package com.obnerel.streettrade;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Alle Balance-Zahlen an einer Stelle. {@link #SPEC} ist die Server-Config.
 * Solange sie nicht geladen ist, liefert {@link #get} den hier definierten Default.
 */
public final class ServerConfig {

    /**
     * Shared by every field below; each define call adds one entry to it, and SPEC only holds the
     * entries defined before it is built.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ---------- Konsum (Wirkung / Sucht / Entzug) ----------

    public static final ModConfigSpec.BooleanValue CONSUMPTION_ENABLED = BUILDER
            .comment("true = players can consume their own ware (joint, glass pipe, snort tube, pills, mushrooms) with",
                    "highs, comedowns and addiction. false = nothing can be consumed and existing addiction does nothing.")
            .define("consumption.enabled", true);

    /**
     * Every drug group uses the same three keys. High seconds have a minimum of 1, so a high can
     * never be switched off here. Comedown seconds start at 0, which turns the comedown off.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_WEED_HIGH = BUILDER
            .comment("Seconds the high of hemp (a joint) lasts at standard grade, before tolerance.")
            .defineInRange("consumption.weed.highSeconds", 120, 1, 3600);
    public static final ModConfigSpec.IntValue CONSUMPTION_WEED_COMEDOWN = BUILDER
            .comment("Seconds the comedown after hemp (a joint) lasts. 0 = no comedown.")
            .defineInRange("consumption.weed.comedownSeconds", 60, 0, 3600);
    /**
     * This amount is added once per use. Without decay, 15 joints at the default 2.0 reach 30,
     * which is the default withdrawal threshold.
     */
    public static final ModConfigSpec.DoubleValue CONSUMPTION_WEED_ADDICTION = BUILDER
            .comment("Addiction (0..100) one use of hemp (a joint) adds to its group.")
            .defineInRange("consumption.weed.addiction", 2.0, 0, 100);

    /**
     * At the default 3.0 per use, ten joints reach the default withdrawal threshold of 30.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_HASH_HIGH = BUILDER
            .comment("Seconds the high of hash (a joint) lasts at standard grade, before tolerance.")
            .defineInRange("consumption.hash.highSeconds", 180, 1, 3600);
    public static final ModConfigSpec.IntValue CONSUMPTION_HASH_COMEDOWN = BUILDER
            .comment("Seconds the comedown after hash (a joint) lasts. 0 = no comedown.")
            .defineInRange("consumption.hash.comedownSeconds", 60, 0, 3600);
    public static final ModConfigSpec.DoubleValue CONSUMPTION_HASH_ADDICTION = BUILDER
            .comment("Addiction (0..100) one use of hash (a joint) adds to its group.")
            .defineInRange("consumption.hash.addiction", 3.0, 0, 100);

    /**
     * At 1.0 this is the mildest default addiction, so thirty uses are needed to reach a threshold
     * of 30.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_SHROOMS_HIGH = BUILDER
            .comment("Seconds the high of mushrooms lasts at standard grade, before tolerance.")
            .defineInRange("consumption.shrooms.highSeconds", 240, 1, 3600);
    public static final ModConfigSpec.IntValue CONSUMPTION_SHROOMS_COMEDOWN = BUILDER
            .comment("Seconds the comedown after mushrooms lasts. 0 = no comedown.")
            .defineInRange("consumption.shrooms.comedownSeconds", 60, 0, 3600);
    public static final ModConfigSpec.DoubleValue CONSUMPTION_SHROOMS_ADDICTION = BUILDER
            .comment("Addiction (0..100) one use of mushrooms adds to its group.")
            .defineInRange("consumption.shrooms.addiction", 1.0, 0, 100);

    /**
     * At 4.0 per pill, eight pills give 32, which is above the default threshold.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_PILLS_HIGH = BUILDER
            .comment("Seconds the high of a pill lasts at standard grade, before tolerance.")
            .defineInRange("consumption.pills.highSeconds", 180, 1, 3600);
    public static final ModConfigSpec.IntValue CONSUMPTION_PILLS_COMEDOWN = BUILDER
            .comment("Seconds the comedown after a pill lasts. 0 = no comedown.")
            .defineInRange("consumption.pills.comedownSeconds", 90, 0, 3600);
    public static final ModConfigSpec.DoubleValue CONSUMPTION_PILLS_ADDICTION = BUILDER
            .comment("Addiction (0..100) one use of a pill adds to its group.")
            .defineInRange("consumption.pills.addiction", 4.0, 0, 100);

    /**
     * At 480 seconds this is the longest default high, followed by a 180-second comedown.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_CRYSTAL_HIGH = BUILDER
            .comment("Seconds the high of crystal (glass pipe) lasts at standard grade, before tolerance.")
            .defineInRange("consumption.crystal.highSeconds", 480, 1, 3600);
    public static final ModConfigSpec.IntValue CONSUMPTION_CRYSTAL_COMEDOWN = BUILDER
            .comment("Seconds the comedown after crystal (glass pipe) lasts. 0 = no comedown.")
            .defineInRange("consumption.crystal.comedownSeconds", 180, 0, 3600);
    public static final ModConfigSpec.DoubleValue CONSUMPTION_CRYSTAL_ADDICTION = BUILDER
            .comment("Addiction (0..100) one use of crystal (glass pipe) adds to its group.")
            .defineInRange("consumption.crystal.addiction", 5.0, 0, 100);

    public static final ModConfigSpec.IntValue CONSUMPTION_COCAINE_HIGH = BUILDER
            .comment("Seconds the high of cocaine (snort tube) lasts at standard grade, before tolerance.")
            .defineInRange("consumption.cocaine.highSeconds", 120, 1, 3600);
    public static final ModConfigSpec.IntValue CONSUMPTION_COCAINE_COMEDOWN = BUILDER
            .comment("Seconds the comedown after cocaine (snort tube) lasts. 0 = no comedown.")
            .defineInRange("consumption.cocaine.comedownSeconds", 120, 0, 3600);
    /**
     * At 7.0 per use, five uses give 35, which is past the default threshold.
     */
    public static final ModConfigSpec.DoubleValue CONSUMPTION_COCAINE_ADDICTION = BUILDER
            .comment("Addiction (0..100) one use of cocaine (snort tube) adds to its group.")
            .defineInRange("consumption.cocaine.addiction", 7.0, 0, 100);

    /**
     * Crack has the shortest default high at 30 seconds but the largest addiction step at 12.0, so
     * three uses (36) already pass a threshold of 30.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_CRACK_HIGH = BUILDER
            .comment("Seconds the high of crack (glass pipe) lasts at standard grade, before tolerance.")
            .defineInRange("consumption.crack.highSeconds", 30, 1, 3600);
    public static final ModConfigSpec.IntValue CONSUMPTION_CRACK_COMEDOWN = BUILDER
            .comment("Seconds the comedown after crack (glass pipe) lasts. 0 = no comedown.")
            .defineInRange("consumption.crack.comedownSeconds", 120, 0, 3600);
    public static final ModConfigSpec.DoubleValue CONSUMPTION_CRACK_ADDICTION = BUILDER
            .comment("Addiction (0..100) one use of crack (glass pipe) adds to its group.")
            .defineInRange("consumption.crack.addiction", 12.0, 0, 100);

    // Wirkkurve, Toleranz, Entzug und Gesicht
    public static final ModConfigSpec.IntValue CONSUMPTION_GRADE_PERCENT = BUILDER
            .comment("Percent the high lasts longer per grade step (good +1, premium +2, top +3 steps).")
            .defineInRange("consumption.durationPerGradePercent", 25, 0, 400);
    /**
     * Grades run from 0 to 3, so the upper bound 4 is never reached and turns the extra strength
     * level off. The default 2 gives it to premium and top.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_STRONGER_FROM_GRADE = BUILDER
            .comment("From this grade on (0 standard, 1 good, 2 premium, 3 top; 4 = never) the high is one level stronger,",
                    "unless tolerance (consumption.toleranceStrengthFrom) takes it away.")
            .defineInRange("consumption.strongerFromGrade", 2, 0, 4);
    /**
     * This scales linearly with addiction. With the default 60, addiction 50 shortens a high by 30
     * percent and addiction 100 by 60 percent. The cap of 95 keeps some duration left.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_TOLERANCE_MAX = BUILDER
            .comment("Percent the high is shorter at addiction 100 (linear below).")
            .defineInRange("consumption.toleranceMaxPercent", 60, 0, 95);
    /**
     * Addiction goes up to 100, so setting this to 101 keeps the grade bonus at every addiction
     * level.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_TOLERANCE_STRENGTH = BUILDER
            .comment("From this addiction on the grade no longer makes the high stronger.")
            .defineInRange("consumption.toleranceStrengthFrom", 50, 0, 101);
    /**
     * The range goes up to 101, which lies above the highest possible addiction and so disables
     * withdrawal for every group.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_WITHDRAWAL_THRESHOLD = BUILDER
            .comment("Addiction of a group from which going without it brings withdrawal.")
            .defineInRange("consumption.withdrawalThreshold", 30, 1, 101);
    /**
     * With the defaults, stage 1 starts after 1.0 days. Adding the 0.5-day stage step gives stage
     * 2 at 1.5 days and stage 3 at 2.0 days. The 0.01 minimum keeps both values above zero.
     */
    public static final ModConfigSpec.DoubleValue CONSUMPTION_WITHDRAWAL_AFTER = BUILDER
            .comment("Game days without the group before withdrawal starts (stage 1).")
            .defineInRange("consumption.withdrawalAfterDays", 1.0, 0.01, 100.0);
    public static final ModConfigSpec.DoubleValue CONSUMPTION_WITHDRAWAL_STAGE = BUILDER
            .comment("Game days from one withdrawal stage to the next (3 stages).")
            .defineInRange("consumption.withdrawalStageDays", 0.5, 0.01, 100.0);
    /**
     * At the default 5.0, a group sitting at 30 drops to 25 after its first unused day counts.
     * While Calmex is active the loss doubles to 10 per day.
     */
    public static final ModConfigSpec.DoubleValue CONSUMPTION_DECAY = BUILDER
            .comment("Addiction a group loses per game day once it was not used for a whole day.")
            .defineInRange("consumption.decayPerDay", 5.0, 0, 100);
    /**
     * The minimum of 0.01 days means a Calmex always has some effect once it is taken.
     */
    public static final ModConfigSpec.DoubleValue CONSUMPTION_CALMEX_DAYS = BUILDER
            .comment("Game days one Calmex works: withdrawal one stage milder, addiction sinks twice as fast.")
            .defineInRange("consumption.calmexDays", 2.0, 0.01, 100.0);
    /**
     * With the default 30, a player in stage 3 loses one heart every 30 seconds until they reach
     * half a heart. Setting this to 0 disables the damage completely.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_DAMAGE_SECONDS = BUILDER
            .comment("Seconds between two hits of withdrawal stage 3 (one heart, never below half a heart).",
                    "0 = no damage.")
            .defineInRange("consumption.withdrawalDamageSeconds", 30, 0, 3600);
    /**
     * A value of 0 is allowed, so this range lets the white nose be switched off.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_NOSE_SECONDS = BUILDER
            .comment("Seconds the white nose shows after a line.")
            .defineInRange("consumption.noseSeconds", 60, 0, 3600);
    /**
     * Each face threshold accepts 101, which is above any addiction and hides that sign. The
     * defaults 40, 60 and 85 rise, so rings appear first, then paleness, then decay.
     */
    public static final ModConfigSpec.IntValue CONSUMPTION_EYE_RINGS_FROM = BUILDER
            .comment("Highest addiction from which the face shows rings under the eyes.")
            .defineInRange("consumption.eyeRingsFrom", 40, 0, 101);
    public static final ModConfigSpec.IntValue CONSUMPTION_PALE_FROM = BUILDER
            .comment("Highest addiction from which the face turns pale.")
            .defineInRange("consumption.paleFrom", 60, 0, 101);
    public static final ModConfigSpec.IntValue CONSUMPTION_DECAY_FACE_FROM = BUILDER
            .comment("Highest addiction from which the face shows decay (hollow cheeks, sores).")
            .defineInRange("consumption.decayFaceFrom", 85, 0, 101);

    /**
     * Built after every define call above. Any new value must be declared before this line or it
     * will not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Private constructor, so the class only serves as a static holder and is never instantiated.
     */
    private ServerConfig() {
    }

    /** Serverwert, sonst (solange die Config nicht geladen ist) der hier definierte Default. */
    public static <T> T get(ModConfigSpec.ConfigValue<T> value) {
        // Checks the loaded state of the whole SPEC rather than of each value. Before the server
        // config is loaded, every read gets the default given in its define call, for example 120
        // for the weed high.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }
}
