/*
 * Checks IslandField, the seeded island layout, mostly through its previews within 3000 blocks of
 * the origin. The tests check four things. The layout must follow the seed. Each preview's centre
 * column must be owned by that island and exist, and a chunk snapshot must agree with
 * column-by-column sampling. Disabled shape archetypes must drop out. An ocean setting must keep
 * islands off ocean biomes. A helper builds runtime settings in which only the classic switch, the
 * bowl-crater switch and the ocean rule vary.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.junit.jupiter.api.Test;
import org.lorrevia.sky_archipelago.config.ClusterSpacingMode;
import org.lorrevia.sky_archipelago.config.IslandSizeBand;
import org.lorrevia.sky_archipelago.config.IslandSizeMode;
import org.lorrevia.sky_archipelago.config.OceanBlockType;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.config.settings.SkyIslandSettingsFactory;

class IslandFieldTest {
    /**
     * The one band is passed for all three band arguments of the settings.
     */
    private static final IslandSizeBand BAND = new IslandSizeBand(16, 32, 1.0);

    /**
     * Every other runtime value is fixed, so the tests differ only in the three flags. The last of
     * these is passed in the slot that the ocean test shows keeps islands off ocean biomes.
     */
    private static SkyIslandSettings settings(boolean classic, boolean bowlCrater, boolean oceanRule) {
        return SkyIslandSettingsFactory.runtime(1.0, 20, 40, IslandSizeMode.RADIUS_RANGE, BAND, BAND, BAND,
                64, 192, 1.0, 1.0, 1.0, 0, 0, ClusterSpacingMode.CONSISTENT, 512, 512, 512, 1.0,
                classic, 1.0, bowlCrater, 1.0, true, 1.0, true, 1.0, false, 63, false, 18, 10, 0.05, 8, 40,
                OceanBlockType.WATER, 4, 3, 0.7, 0.7, 0.7, 0.1, 0.1, 4, 4, 4, 4, 1, 1, 8, 8, 24, 24, 0.7, 0.7,
                4, 4, 16, 8, 4, 4, true, true, true, oceanRule, 16, true, 4, 8, true, null, null);
    }

    /**
     * Every test looks at the same area: previews within 3000 blocks of (0, 0).
     */
    private static List<IslandField.IslandPreview> previews(IslandField field, SkyIslandSettings settings) {
        return field.collectIslandPreviewsInRadius(0, 0, 3000, settings);
    }

    @Test
    void sameSeedGivesSameIslandsAndAnotherSeedOthers() {
        SkyIslandSettings settings = settings(true, true, false);
        // No biome source or climate sampler is given, and with the ocean rule off this test needs
        // neither.
        IslandField field = new IslandField(42L, null, null);
        List<IslandField.IslandPreview> islands = previews(field, settings);
        assertFalse(islands.isEmpty());
        // The assertEquals on the lists compares the previews one by one in order. So seed 42 must
        // rebuild the same islands in the same order, while seed 43 must give a different list.
        assertEquals(islands, previews(new IslandField(42L, null, null), settings));
        assertNotEquals(islands, previews(new IslandField(43L, null, null), settings));

        IslandField.IslandPreview island = islands.getFirst();
        // Shifting right by 4 turns a block coordinate into a chunk coordinate and rounds down.
        // For example, x = 37 gives chunk 2 and x = -1 gives chunk -1.
        IslandField.ColumnSnapshot chunk = field.sampleChunkColumns(island.x() >> 4, island.z() >> 4, 2, settings);
        for (IslandField.IslandPreview preview : islands) {
            // Each island owns its own centre column; preview and descriptor agree there.
            IslandField.IslandDescriptor owner = field.sampleDominantIslandDescriptor(preview.x(), preview.z(), settings);
            // The expected descriptor is built from the preview's own family, position and radius,
            // so each island must win its own centre column.
            assertEquals(new IslandField.IslandDescriptor(preview.family(), preview.x(), preview.y(), preview.z(),
                    preview.radius()), owner);
            assertTrue(field.sampleColumn(preview.x(), preview.z(), settings).exists());
        }
        // The snapshot's own minX, minZ and width bound the loop. Whatever area it covers, each
        // column in it must equal a direct sampleColumn call.
        for (int x = chunk.minX(); x < chunk.minX() + chunk.width(); x++) {
            for (int z = chunk.minZ(); z < chunk.minZ() + chunk.width(); z++) {
                assertEquals(field.sampleColumn(x, z, settings), chunk.column(x, z));
            }
        }
    }

    @Test
    void disabledArchetypesLeaveTheField() {
        // Seed 7 fixes which islands are drawn. With both archetypes on, the bowl crater must
        // appear among them.
        Set<IslandShapeArchetype> all = archetypes(settings(true, true, false));
        assertTrue(all.contains(IslandShapeArchetype.BOWL_CRATER));
        Set<IslandShapeArchetype> withoutBowl = archetypes(settings(true, false, false));
        assertFalse(withoutBowl.contains(IslandShapeArchetype.BOWL_CRATER));
        assertTrue(withoutBowl.contains(IslandShapeArchetype.CLASSIC));
        // With both switches off the classic archetype is gone too; other archetypes may still
        // remain in the set.
        assertFalse(archetypes(settings(false, false, false)).contains(IslandShapeArchetype.CLASSIC));
    }

    /**
     * Collects the distinct archetypes of the seed-7 previews; the Set drops duplicates and order.
     */
    private static Set<IslandShapeArchetype> archetypes(SkyIslandSettings settings) {
        return previews(new IslandField(7L, null, null), settings).stream()
                .map(IslandField.IslandPreview::archetype).collect(Collectors.toSet());
    }

    @Test
    void oceanBiomesKeepIslandsOutOnlyWhenSet() {
        // Ocean west of x = 0, land east of it.
        BiomeSource source = new BiomeSource() {
            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                return new TestBiome(x < 0);
            }

            @Override
            protected MapCodec<? extends BiomeSource> codec() {
                throw new UnsupportedOperationException();
            }

            @Override
            protected Stream<Holder<Biome>> collectPossibleBiomes() {
                return Stream.empty();
            }
        };
        // With the ocean rule off, some island lies west of x = 0, which shows that seed 5 does
        // put islands on the ocean side.
        assertTrue(previews(new IslandField(5L, source, new Climate.Sampler(5L)), settings(true, true, false)).stream()
                .anyMatch(preview -> preview.x() < 0));
        List<IslandField.IslandPreview> kept =
                previews(new IslandField(5L, source, new Climate.Sampler(5L)), settings(true, true, true));
        // With the rule on, the same seed must leave the ocean side empty, yet still place islands
        // on the land side.
        assertTrue(kept.stream().noneMatch(preview -> preview.x() < 0));
        assertTrue(kept.stream().anyMatch(preview -> preview.x() >= 0));
    }

    /**
     * Only is(TagKey) carries meaning: it answers true for the ocean tag when ocean is set. Key
     * checks always fail, and value() builds a new Biome on each call.
     */
    private record TestBiome(boolean ocean) implements Holder<Biome> {
        @Override
        public Biome value() {
            return new Biome();
        }

        @Override
        public Optional<ResourceKey<Biome>> unwrapKey() {
            return Optional.empty();
        }

        @Override
        public boolean is(ResourceKey<Biome> key) {
            return false;
        }

        @Override
        public boolean is(TagKey<Biome> tag) {
            return ocean && tag.equals(BiomeTags.IS_OCEAN);
        }
    }
}
