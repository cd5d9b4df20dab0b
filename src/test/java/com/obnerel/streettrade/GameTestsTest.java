/*
 * Runs the mod's gametests as NeoForge's gametest server would: the server side in this JVM and,
 * in a second JVM, with the client side booted too. Only the listed unrunnable ones are skipped.
 */
package com.obnerel.streettrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    /** Gametests left unrun (HOST.md): they need an engine scene or assert a class of another version. */
    static final Map<String, String> UNRUNNABLE = Map.of(
            "StreetTradeGameTests.chemistTrailerFrontSpot", "engine scene: the chemist trailer structure template",
            "StreetTradeGameTests.mushroomHutFrontSpot", "engine scene: the mushroom hut structure template",
            "StreetTradeGameTests.smugglerShackFrontSpot", "engine scene: the smuggler shack structure template",
            "StreetTradeGameTests.deskOfficerStandsInTheOffice", "engine scene: the police station structure template",
            "StreetTradeGameTests.recipesLootAndStructuresLoad", "engine scene: the supplier hideout structure templates");

    @Test
    void serverBootRunsEveryGametest() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        List<GameTestServer.Test> tests = GameTestServer.collect(boot.scan());
        Set<String> names = tests.stream().map(GameTestServer.Test::name).collect(Collectors.toSet());
        for (String listed : UNRUNNABLE.keySet()) assertTrue(names.contains(listed), "no gametest " + listed);
        List<String> unexpected = new ArrayList<>();
        for (GameTestServer.Test test : tests) {
            if (UNRUNNABLE.containsKey(test.name())) continue;
            String failure = GameTestServer.run(boot.overworld(), test);
            if (failure != null) unexpected.add(test.name() + ": " + failure);
        }
        assertEquals(List.of(), unexpected, "gametests failed");
    }

    @Test
    void clientBootRunsEveryGametest() throws Exception {
        String java = ProcessHandle.current().info().command().orElse("java");
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Path log = Files.createTempFile("client-boot", ".txt");
        Process process = new ProcessBuilder(java, "-cp", classPath, Launcher.class.getName(), "--client")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        if (!process.waitFor(10, TimeUnit.MINUTES)) process.destroyForcibly();
        List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
        Files.delete(log);
        String last = lines.stream().filter(l -> !l.isBlank()).reduce("", (a, b) -> b);
        assertEquals(0, process.waitFor(), "the client boot failed or hung: " + last);
        List<String> unexpected = lines.stream().filter(l -> l.startsWith("FAIL "))
                .filter(l -> !UNRUNNABLE.containsKey(l.substring(5, l.indexOf(':')))).toList();
        assertTrue(last.matches("\\d+ passed, \\d+ failed"), "no summary line: " + last);
        assertEquals(List.of(), unexpected, "gametests failed on the client boot");
    }
}
