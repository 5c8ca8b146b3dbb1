/*
 * Copies every setting that shapes the island field into one flat immutable record, so that two
 * settings objects agreeing on these values give equal keys with equal hashes. The cluster, column
 * and snapshot keys embed it, so cached field results are reused only under the same settings. A
 * setting that is not copied here does not change the key. Changing it therefore leaves the key
 * equal, and a result computed under the old value would still match.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.field.cache;

import org.lorrevia.sky_archipelago.config.ClusterSpacingMode;
import org.lorrevia.sky_archipelago.config.IslandSizeMode;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.config.TerrainOverlapMode;

/**
 * Double settings are held as their raw bit patterns from Double.doubleToLongBits, so equality
 * compares exact bits. That makes 0.0 and -0.0 different keys, while all NaN values collapse to
 * one canonical pattern and compare equal.
 */
public record IslandFieldSettingsKey(ClusterSpacingMode clusterSpacingMode, int clusterSpacing, int minClusterSpacing,
                                     int maxClusterSpacing, int minIslandRadius, int maxIslandRadius,
                                     IslandSizeMode islandSizeMode,
                                     int smallMinRadius, int smallMaxRadius, long smallWeightBits,
                                     int mediumMinRadius, int mediumMaxRadius, long mediumWeightBits,
                                     int largeMinRadius, int largeMaxRadius, long largeWeightBits,
                                     int minIslandY, int maxIslandY, long densityBits,
                                     long lowBandWeightBits, long midHighBandWeightBits, long veryHighBandWeightBits,
                                     int lowBandCenterOffset, int veryHighBandCenterOffset, long reliefBits,
                                     boolean classicArchetypeEnabled, long classicArchetypeWeightBits,
                                     boolean bowlCraterArchetypeEnabled, long bowlCraterArchetypeWeightBits,
                                     boolean crescentArchetypeEnabled, long crescentArchetypeWeightBits,
                                     boolean terraceArchetypeEnabled, long terraceArchetypeWeightBits,
                                     boolean clusterCompanionIslandsEnabled,
                                     boolean disableIslandsOverOceanBiomes,
                                     TerrainOverlapMode terrainOverlapMode,
                                     int maxIslandThicknessBlocks) {
    // Reads each value straight from the nested terrain, spacing, size-band, archetype and
    // advanced sections, with no defaulting. A null settings object or a null section fails here
    // with a NullPointerException.
    public static IslandFieldSettingsKey from(SkyIslandSettings settings) {
        // The argument order must match the record component order exactly. Many neighbouring
        // components share a type, such as the min and max radius ints, so swapped arguments would
        // still compile and silently produce wrong keys.
        return new IslandFieldSettingsKey(
                settings.terrain().spacing().clusterSpacingMode(),
                settings.terrain().spacing().clusterSpacing(),
                settings.terrain().spacing().minClusterSpacing(),
                settings.terrain().spacing().maxClusterSpacing(),
                settings.terrain().minIslandRadius(),
                settings.terrain().maxIslandRadius(),
                settings.terrain().islandSize().islandSizeMode(),
                settings.terrain().islandSize().smallIslandSizeBand().minRadius(),
                settings.terrain().islandSize().smallIslandSizeBand().maxRadius(),
                Double.doubleToLongBits(settings.terrain().islandSize().smallIslandSizeBand().weight()),
                settings.terrain().islandSize().mediumIslandSizeBand().minRadius(),
                settings.terrain().islandSize().mediumIslandSizeBand().maxRadius(),
                Double.doubleToLongBits(settings.terrain().islandSize().mediumIslandSizeBand().weight()),
                settings.terrain().islandSize().largeIslandSizeBand().minRadius(),
                settings.terrain().islandSize().largeIslandSizeBand().maxRadius(),
                Double.doubleToLongBits(settings.terrain().islandSize().largeIslandSizeBand().weight()),
                settings.terrain().minIslandY(),
                settings.terrain().maxIslandY(),
                Double.doubleToLongBits(settings.terrain().islandDensity()),
                Double.doubleToLongBits(settings.terrain().lowBandWeight()),
                Double.doubleToLongBits(settings.terrain().midHighBandWeight()),
                Double.doubleToLongBits(settings.terrain().veryHighBandWeight()),
                settings.terrain().lowBandCenterOffset(),
                settings.terrain().veryHighBandCenterOffset(),
                Double.doubleToLongBits(settings.terrain().terrainReliefScale()),
                settings.terrain().archetypes().classicArchetypeEnabled(),
                Double.doubleToLongBits(settings.terrain().archetypes().classicArchetypeWeight()),
                settings.terrain().archetypes().bowlCraterArchetypeEnabled(),
                Double.doubleToLongBits(settings.terrain().archetypes().bowlCraterArchetypeWeight()),
                settings.terrain().archetypes().crescentArchetypeEnabled(),
                Double.doubleToLongBits(settings.terrain().archetypes().crescentArchetypeWeight()),
                settings.terrain().archetypes().terraceArchetypeEnabled(),
                Double.doubleToLongBits(settings.terrain().archetypes().terraceArchetypeWeight()),
                settings.advanced().clusterCompanionIslandsEnabled(),
                settings.advanced().disableIslandsOverOceanBiomes(),
                settings.advanced().terrainOverlapMode(),
                settings.terrain().maxIslandThicknessBlocks()
        );
    }
}
