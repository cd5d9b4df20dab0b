package com.obnerel.streettrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.GameTestServer;
import net.neoforged.fml.loading.Launcher;

/**
 * Boots the mod as the launcher does and runs every gametest: in this JVM on the server side, and
 * in a fresh JVM with the client side booted too. Only the tests listed below may fail.
 */
class GameTestsTest {
    /** Gametests left unrun (HOST.md): they need an engine scene or a class of another version. */
    static final Map<String, String> UNRUNNABLE = Map.of(
            "StreetTradeGameTests.chemistTrailerFrontSpot", "engine scene: the chemist trailer structure template",
            "StreetTradeGameTests.mushroomHutFrontSpot", "engine scene: the mushroom hut structure template",
            "StreetTradeGameTests.smugglerShackFrontSpot", "engine scene: the smuggler shack structure template",
            "StreetTradeGameTests.deskOfficerStandsInTheOffice", "engine scene: the police station structure template",
            "StreetTradeGameTests.recipesLootAndStructuresLoad", "engine scene: the supplier hideout structure templates");

    /** Gametests that fail today, each with the reason; the list only shrinks. */
    static final Map<String, String> NOT_YET = Map.ofEntries(
            Map.entry("AutomationGameTests.dispenserWithShearsPicksCoca", "issue 10: dispenser behaviour and hopper"),
            Map.entry("StreetTradeGameTests.hopperFeedsAndEmptiesTheBarrel", "issue 10: a ticking vanilla hopper"),
            Map.entry("StreetTradeGameTests.hopperFeedsAndEmptiesTheBench", "issue 10: a ticking vanilla hopper"),
            Map.entry("StreetTradeGameTests.hopperFeedsAndEmptiesTheDehydrator", "issue 10: a ticking vanilla hopper"),
            Map.entry("StreetTradeGameTests.hopperFeedsAndEmptiesTheDryRoom", "issue 10: a ticking vanilla hopper"),
            Map.entry("StreetTradeGameTests.hopperFeedsAndEmptiesTheOven", "issue 10: a ticking vanilla hopper"),
            Map.entry("GrowFrameGameTests.breakingGivesTheFrameBack", "issue 10: updateShape of neighbours (frame without soil)"),
            Map.entry("GrowFrameGameTests.growFrameStandsOnlyOnSoil", "issue 10: updateShape of neighbours (frame without soil)"),
            Map.entry("GrowFrameGameTests.pistonDropsTheFrame", "issue 10: piston push"),
            Map.entry("StreetTradeGameTests.comparatorAndRedstoneOnAStation", "issue 10: neighbour updates (redstone)"),
            Map.entry("StreetTradeGameTests.screensAndRedstoneAreSafe", "issue 10: neighbour updates (redstone)"),
            Map.entry("StreetTradeGameTests.onlyTheOwnerCanHurtHisDealer", "issue 10: world behaviour (damage to a dealer)"),
            Map.entry("StreetTradeGameTests.killingASupplierWipesNothing", "issue 10: world behaviour (a supplier's death)"),
            Map.entry("OpenScreenGameTests.emptyHandOpensTheScreen",
                    "drying rack, scale and mixing table do not open the machine screen (notes/gaps.md 7)"),
            Map.entry("StreetAppGameTests.oneContactNeverHasTwoOpenRequests",
                    "issue 10: world behaviour (a new request while every contact is busy)"));

    @Test
    void serverBootRunsEveryGametest() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        List<GameTestServer.Test> tests = GameTestServer.collect(boot.scan());
        Set<String> names = tests.stream().map(GameTestServer.Test::name).collect(Collectors.toSet());
        for (String listed : union().keySet()) assertTrue(names.contains(listed), "no gametest " + listed);
        List<String> unexpected = new ArrayList<>();
        for (GameTestServer.Test test : tests) {
            if (UNRUNNABLE.containsKey(test.name())) continue;
            String failure = GameTestServer.run(boot.overworld(), test);
            if (failure != null && !NOT_YET.containsKey(test.name())) unexpected.add(test.name() + ": " + failure);
            if (failure == null && NOT_YET.containsKey(test.name())) System.out.println("Passes now: " + test.name());
        }
        assertEquals(List.of(), unexpected, "gametests failed");
    }

    @Test
    void clientBootRunsEveryGametest() throws Exception {
        String java = ProcessHandle.current().info().command().orElse("java");
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process process = new ProcessBuilder(java, "-cp", classPath, Launcher.class.getName(), "--client")
                .redirectErrorStream(true).start();
        List<String> unexpected = new ArrayList<>();
        String last = "";
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                if (!line.isBlank()) last = line;
                if (line.startsWith("FAIL ") && !union().containsKey(line.substring(5, line.indexOf(':')))) unexpected.add(line);
            }
        }
        assertTrue(process.waitFor(10, TimeUnit.MINUTES), "the client boot did not end");
        assertEquals(0, process.exitValue(), "the client boot failed: " + last);
        assertTrue(last.matches("\\d+ passed, \\d+ failed"), "no summary line: " + last);
        assertEquals(List.of(), unexpected, "gametests failed on the client boot");
    }

    private static Map<String, String> union() {
        Map<String, String> all = new TreeMap<>(NOT_YET);
        all.putAll(UNRUNNABLE);
        return all;
    }
}
