/*
 * Holds the generator settings saved with a world as six nested sections and turns them into the
 * runtime SkyIslandSettings. The codec reads and writes each section under its snake_case key.
 * toRuntimeSettings passes the terrain, support, two category and default-surface sections through
 * as the same objects. It replaces only the advanced section, using a runtime form that carries a
 * built whitelist and placement policy.
 */
package org.lorrevia.sky_archipelago.config;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.lorrevia.sky_archipelago.config.settings.AdvancedGeneratorSettings;
import org.lorrevia.sky_archipelago.config.settings.AdvancedRuntimeSettings;
import org.lorrevia.sky_archipelago.config.settings.DefaultSurfaceSettings;
import org.lorrevia.sky_archipelago.config.settings.StructureCategorySettings;
import org.lorrevia.sky_archipelago.config.settings.StructureSupportSettings;
import org.lorrevia.sky_archipelago.config.settings.TerrainSettings;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementPolicy;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureWhitelist;

/** The settings saved with a world: raw structure entry lists and category tokens. */
public record SkyIslandGeneratorSettings(
        TerrainSettings terrain,
        StructureSupportSettings structureSupport,
        StructureCategorySettings surfaceSky,
        StructureCategorySettings smallSky,
        DefaultSurfaceSettings defaultSurface,
        AdvancedGeneratorSettings advanced
) {
    /**
     * Each section uses fieldOf, so all six keys are required: an object missing, say, "small_sky"
     * fails to decode instead of taking a default. The group order must match the component order,
     * because the decoded values go positionally to the canonical constructor.
     */
    public static final Codec<SkyIslandGeneratorSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            TerrainSettings.CODEC.fieldOf("terrain").forGetter(SkyIslandGeneratorSettings::terrain),
            StructureSupportSettings.CODEC.fieldOf("structure_support").forGetter(SkyIslandGeneratorSettings::structureSupport),
            StructureCategorySettings.CODEC.fieldOf("surface_sky").forGetter(SkyIslandGeneratorSettings::surfaceSky),
            StructureCategorySettings.CODEC.fieldOf("small_sky").forGetter(SkyIslandGeneratorSettings::smallSky),
            DefaultSurfaceSettings.CODEC.fieldOf("default_surface").forGetter(SkyIslandGeneratorSettings::defaultSurface),
            AdvancedGeneratorSettings.CODEC.fieldOf("advanced").forGetter(SkyIslandGeneratorSettings::advanced)
    ).apply(instance, SkyIslandGeneratorSettings::new));

    /**
     * The runtime form: the whitelist and placement policy are built from the entry and token
     * lists, and the whitelist, denylist and override entries only count while custom structure
     * rules are enabled. Every flag is carried over, shipwrecksAllowedInAnyBiome included.
     */
    public SkyIslandSettings toRuntimeSettings() {
        AdvancedGeneratorSettings saved = advanced;
        // The custom flag gates only the whitelist, denylist and override lists. When it is false
        // they are replaced by empty lists here but stay in the saved settings, so turning the
        // flag back on brings them back unchanged.
        boolean custom = saved.customStructureRulesEnabled();
        // This one whitelist instance is handed both to the policy and to the runtime settings
        // below.
        StructureWhitelist whitelist = new StructureWhitelist(
                custom ? saved.structureWhitelistEntries() : List.of(),
                custom ? saved.structureDenylistEntries() : List.of());
        // The six category token lists and both category sections reach the policy whatever the
        // custom flag says; only the override entries are gated.
        StructurePlacementPolicy policy = new StructurePlacementPolicy(
                whitelist,
                custom ? saved.structureCategoryOverrideEntries() : List.of(),
                saved.waterStructureCategoryTokens(),
                saved.skyStructureCategoryTokens(),
                saved.groundStructureCategoryTokens(),
                saved.undergroundStructureCategoryTokens(),
                saved.villageStructureCategoryTokens(),
                saved.strongholdStructureCategoryTokens(),
                surfaceSky,
                smallSky);
        // Arguments are positional and most are booleans, so swapping two of them still compiles;
        // keep this order in step with the AdvancedRuntimeSettings components.
        return new SkyIslandSettings(terrain, structureSupport, surfaceSky, smallSky, defaultSurface, new AdvancedRuntimeSettings(
                custom,
                saved.clusterCompanionIslandsEnabled(),
                saved.anchorFragmentationEnabled(),
                saved.disableIslandsOverOceanBiomes(),
                saved.shipwrecksAllowedInAnyBiome(),
                saved.deepslateStartY(),
                saved.biomeProfileBlendingEnabled(),
                saved.biomeProfileBlendingRadiusBlocks(),
                saved.biomeProfileBlendingQuantizationSteps(),
                saved.biomeProfileBlendingBoundaryOnly(),
                saved.terrainOverlapMode(),
                saved.oceanBlockType(),
                whitelist,
                policy,
                saved.reservedFlagA(),
                saved.reservedFlagB(),
                saved.reservedFlagC()));
    }
}
