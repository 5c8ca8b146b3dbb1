/*
 * Registers three NeoForge game tests. The first checks that two budgets built for the same
 * category return the same tryGeneration sequence and both refuse a ninth attempt. The second
 * checks that an overlapping second reservation is rejected. The third checks that two threads
 * racing to reserve the same box produce exactly one winner. register hands the class to the
 * game-test event, which collects tests() through its generator annotation.
 */
package org.lorrevia.sky_archipelago.worldgen.benchmark;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructurePlacementBudget;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.OverlapPolicy3D;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.ReservationStore;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.ReservedPlacement;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/** In-loader checks for deterministic budgets and v2 reservation concurrency. */
@GameTestHolder("sky_archipelago")
@EventBusSubscriber(modid = "sky_archipelago", bus = EventBusSubscriber.Bus.MOD)
public final class StructureBenchmarkGameTests {
  private StructureBenchmarkGameTests() {}

  @SubscribeEvent
  public static void register(RegisterGameTestsEvent event) {
    event.register(StructureBenchmarkGameTests.class);
  }

  /**
   * Every test shares one batch, the igloo top template as its test structure, a 100-tick limit,
   * no setup ticks, and the required flag.
   */
  private static TestFunction test(String name, Consumer<GameTestHelper> consumer) {
    return new TestFunction(
        "sky_archipelago_structure", "sky_archipelago." + name,
        "minecraft:igloo/top", 100, 0L, true, consumer);
  }

  /** The three checks, handed to the game-test registry when register adds this class. */
  @GameTestGenerator
  public static List<TestFunction> tests() {
    return List.of(
        test("budget_determinism", StructureBenchmarkGameTests::budgetDeterminism),
        test("reservation_overlap", StructureBenchmarkGameTests::reservationOverlap),
        test("reservation_concurrent_single_winner",
            StructureBenchmarkGameTests::reservationConcurrentSingleWinner));
  }

  private static void budgetDeterminism(GameTestHelper helper) {
    StructurePlacementBudget left = StructurePlacementBudget.forCategory(
        StructurePlacementCategory.SMALL_SKY);
    StructurePlacementBudget right = StructurePlacementBudget.forCategory(
        StructurePlacementCategory.SMALL_SKY);
    // Each of the eight rounds draws once from both budgets; any round where they disagree fails
    // the test.
    for (int index = 0; index < 8; index++) {
      helper.assertTrue(
          left.tryGeneration() == right.tryGeneration(), "identical budgets diverged");
    }
    // The test expects the ninth draw to be refused by both budgets.
    helper.assertTrue(!left.tryGeneration() && !right.tryGeneration(),
        "generation budget did not exhaust");
    helper.succeed();
  }

  private static void reservationOverlap(GameTestHelper helper) {
    ReservationStore store = new ReservationStore();
    ReservedPlacement first = placement("first", 0);
    // Boxes span 0..10 and 4..14 on X and Z with the same Y range, so they intersect over 4..10
    // and must conflict.
    ReservedPlacement second = placement("second", 4);
    // These tests read a null result as a stored reservation and a non-null result as a rejection.
    helper.assertTrue(
        store.reserveIfNoConflict(first, new OverlapPolicy3D()) == null,
        "first reservation failed");
    helper.assertTrue(
        store.reserveIfNoConflict(second, new OverlapPolicy3D()) != null,
        "overlap was accepted");
    helper.succeed();
  }

  private static void reservationConcurrentSingleWinner(GameTestHelper helper) {
    ReservationStore store = new ReservationStore();
    AtomicInteger winners = new AtomicInteger();
    // ready counts both workers arriving; start then releases them together, so their reserve
    // calls run as close to simultaneously as possible.
    CountDownLatch ready = new CountDownLatch(2);
    CountDownLatch start = new CountDownLatch(1);
    // Both placements start at 0 and so have identical boxes; only their ids differ.
    Thread left = new Thread(() -> reserve(store, placement("first", 0),
        ready, start, winners));
    Thread right = new Thread(() -> reserve(store, placement("second", 0),
        ready, start, winners));
    left.start();
    right.start();
    try {
      // The main thread waits for both workers before opening start, and joins both before
      // counting winners.
      ready.await();
      start.countDown();
      left.join();
      right.join();
    } catch (InterruptedException exception) {
      // The interrupt flag is restored before the test is failed.
      Thread.currentThread().interrupt();
      helper.fail("concurrency test interrupted");
    }
    // Both threads increment winners, so it is atomic; any count other than one fails.
    helper.assertTrue(winners.get() == 1,
        "expected one reservation winner, got " + winners.get());
    helper.succeed();
  }

  private static void reserve(
      ReservationStore store, ReservedPlacement placement,
      CountDownLatch ready, CountDownLatch start, AtomicInteger winners) {
    // Counting down before awaiting start lets the main thread know this worker is ready.
    ready.countDown();
    try {
      start.await();
      if (store.reserveIfNoConflict(placement, new OverlapPolicy3D()) == null) {
        winners.incrementAndGet();
      }
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Builds a SMALL_SKY placement from (min, 0, min) to (min + 10, 10, min + 10); every other
   * constructor value is fixed, so placements differ only in id and position.
   */
  private static ReservedPlacement placement(String path, int min) {
    return new ReservedPlacement(
        ResourceLocation.fromNamespaceAndPath("sky_archipelago", path),
        0, 0,
        new BoundingBox(
            min, 0, min, min + 10, 10, min + 10),
        StructurePlacementCategory.SMALL_SKY, 0L, 42L);
  }
}
