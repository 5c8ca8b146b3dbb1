/*
 * Memoizes host-preview lookups. previewsFor builds a key from the field's layout seed, a settings
 * key and the query's origin and radius, and asks the island field only on a cache miss; every
 * caller with an equal key gets the same stored list.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostQuery;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.BoundedTimedCache;

/**
 * The island previews whose disc reaches into a host query's search circle, cached per layout,
 * settings, origin and radius (at most 16,384 entries, ten idle minutes), so the structures of
 * one structure chunk share a lookup.
 */
final class IslandHostIndex {
    private static final int MAXIMUM_SIZE = 16_384;
    private static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(10L);

    private final BoundedTimedCache<Key, List<IslandField.IslandPreview>> previews =
            new BoundedTimedCache<>(MAXIMUM_SIZE, IDLE_NANOS);

    List<IslandField.IslandPreview> previewsFor(HostQuery query, IslandField islandField, SkyIslandSettings settings) {
        Key key = new Key(islandField.layoutSeed(), IslandFieldSettingsKey.from(settings),
                query.originX(), query.originZ(), query.searchRadius());
        // List.copyOf stores an unmodifiable list, so one caller cannot change the entry other
        // callers get back.
        List<IslandField.IslandPreview> result = previews.computeIfAbsent(key, () -> List.copyOf(
                islandField.collectIslandPreviewsIntersectingRadius(query.originX(), query.originZ(), query.searchRadius(), settings)));
        // Reports the cache's current size to the benchmark recorder under the name hostPreview
        // after each lookup, hit or miss.
        StructureBenchmarkRecorder.cacheMaximum("hostPreview", previews.size());
        return result;
    }

    /**
     * Record equality means an entry is reused only when layout seed, settings key, origin and
     * radius all match.
     */
    private record Key(long layoutSeed, IslandFieldSettingsKey settingsKey, int originX, int originZ, int searchRadius) {
    }
}
