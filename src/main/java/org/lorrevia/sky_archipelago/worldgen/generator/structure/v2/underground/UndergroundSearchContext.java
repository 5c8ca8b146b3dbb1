/*
 * Caches terrain columns and island descriptors by (x, z) for one search and charges the shared
 * work budget only on cache misses. When the budget refuses, sampleColumn returns
 * TerrainColumn.EMPTY and sampleDescriptor returns null; neither result is stored or counted as a
 * hit or miss. Hit and miss counters, together with cache sizes, are reported through snapshot.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

import java.util.HashMap;
import java.util.Map;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;

public final class UndergroundSearchContext {

    private final UndergroundWorkBudget budget;
    private final Map<Long, TerrainColumn> columns = new HashMap<>();
    private final Map<Long, IslandField.IslandDescriptor> descriptors = new HashMap<>();
    private int columnHits;
    private int columnMisses;
    private int descriptorHits;
    private int descriptorMisses;

    public UndergroundSearchContext(UndergroundWorkBudget budget) {
        this.budget = budget;
    }

    public UndergroundWorkBudget budget() {
        return budget;
    }

    public TerrainColumn sampleColumn(IslandField islandField, SkyIslandSettings settings, int x, int z) {
        long key = key(x, z);
        TerrainColumn cached = columns.get(key);
        // Cache hits never touch the budget.
        if (cached != null) {
            columnHits++;
            return cached;
        }
        // A refused sample is returned as empty terrain and not stored, so callers treat it as a
        // column without terrain.
        if (!budget.tryTerrainSample()) {
            return TerrainColumn.EMPTY;
        }
        columnMisses++;
        TerrainColumn resolved = islandField.sampleColumn(x, z, settings);
        columns.put(key, resolved);
        return resolved;
    }

    public IslandField.IslandDescriptor sampleDescriptor(IslandField islandField, SkyIslandSettings settings, int x, int z) {
        long key = key(x, z);
        // containsKey so that cached null descriptors also count as hits
        if (descriptors.containsKey(key)) {
            descriptorHits++;
            return descriptors.get(key);
        }
        // A refused sample yields null, just like a position whose descriptor is absent.
        if (!budget.tryDescriptorSample()) {
            return null;
        }
        descriptorMisses++;
        IslandField.IslandDescriptor resolved = islandField.sampleDominantIslandDescriptor(x, z, settings);
        descriptors.put(key, resolved);
        return resolved;
    }

    public Snapshot snapshot() {
        return new Snapshot(
            columnHits,
            columnMisses,
            descriptorHits,
            descriptorMisses,
            columns.size() + descriptors.size(),
            budget.snapshot()
        );
    }

    // Packs x into the high 32 bits and z into the low 32 bits.
    private static long key(int x, int z) {
        // The mask stops a negative z from sign-extending over the x bits, e.g. x 1, z -1 gives
        // 0x1FFFFFFFF, so each pair maps to its own key.
        return ((long) x << 32) ^ ((long) z & 0xFFFFFFFFL);
    }

    public record Snapshot(
        int columnHits,
        int columnMisses,
        int descriptorHits,
        int descriptorMisses,
        int maximumSize,
        UndergroundWorkBudget.Snapshot work
    ) {
    }
}
