package org.lorrevia.sky_archipelago.example;

import java.util.List;

import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkGameTests;

/**
 * Plays the host's game-test runner: puts the mod's game-test subscriber on the mod bus, posts
 * RegisterGameTestsEvent to collect the test functions, runs each with its own helper and prints
 * its result. A test passes when it calls succeed and no assertion fails.
 */
public final class GameTestRun {
    private GameTestRun() {
    }

    public static void main(String[] args) {
        IEventBus modBus = BusBuilder.builder().build();
        // Registration has to come before the post, or the event collects no test functions.
        modBus.register(StructureBenchmarkGameTests.class);
        RegisterGameTestsEvent event = new RegisterGameTestsEvent();
        modBus.post(event);
        List<TestFunction> tests = event.testFunctions();
        int failed = 0;
        for (TestFunction test : tests) {
            // A fresh helper for each test, so one test's succeed call never counts for the next.
            GameTestHelper helper = new GameTestHelper();
            String result;
            try {
                test.function().accept(helper);
                // A test that returns without calling succeed counts as failed.
                result = helper.succeeded() ? "passed" : "FAILED: never succeeded";
            } catch (GameTestAssertException exception) {
                result = "FAILED: " + exception.getMessage();
            }
            failed += result.equals("passed") ? 0 : 1;
            System.out.printf("%s (batch %s): %s%n", test.testName(), test.batchName(), result);
        }
        System.out.printf("%d game tests, %d failed%n", tests.size(), failed);
        if (failed > 0) {
            // This is thrown only after every result and the summary are printed, so one failure
            // still shows all the others.
            throw new IllegalStateException(failed + " game test(s) failed");
        }
    }
}
