/*
 * Holds an on/off flag and a weight for each of four island shape archetypes, with a codec that
 * reads and writes them under snake_case keys. All eight keys are required, so saved data missing
 * any of them fails to decode instead of taking a default. Every weight passes through the shared
 * weight codec, which keeps it between 0 and MAX_WEIGHT (1000).
 */
package org.lorrevia.sky_archipelago.config.settings;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Which island shape archetypes may be picked, and their weights. */
public record ArchetypeSettings(
        boolean classicArchetypeEnabled,
        double classicArchetypeWeight,
        boolean bowlCraterArchetypeEnabled,
        double bowlCraterArchetypeWeight,
        boolean crescentArchetypeEnabled,
        double crescentArchetypeWeight,
        boolean terraceArchetypeEnabled,
        double terraceArchetypeWeight
) {
    /**
     * A weight outside 0 to 1000, such as 1200.0 or -0.5, makes the decode fail rather than being
     * clamped.
     */
    private static final Codec<Double> WEIGHT = Codec.doubleRange(0.0D, SkyIslandSettingLimits.MAX_WEIGHT);

    /**
     * The group order must match the record's parameter order, because apply hands the decoded
     * values to the constructor by position. A disabled archetype still needs its weight key.
     */
    public static final Codec<ArchetypeSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("classic_archetype_enabled").forGetter(ArchetypeSettings::classicArchetypeEnabled),
            WEIGHT.fieldOf("classic_archetype_weight").forGetter(ArchetypeSettings::classicArchetypeWeight),
            Codec.BOOL.fieldOf("bowl_crater_archetype_enabled").forGetter(ArchetypeSettings::bowlCraterArchetypeEnabled),
            WEIGHT.fieldOf("bowl_crater_archetype_weight").forGetter(ArchetypeSettings::bowlCraterArchetypeWeight),
            Codec.BOOL.fieldOf("crescent_archetype_enabled").forGetter(ArchetypeSettings::crescentArchetypeEnabled),
            WEIGHT.fieldOf("crescent_archetype_weight").forGetter(ArchetypeSettings::crescentArchetypeWeight),
            Codec.BOOL.fieldOf("terrace_archetype_enabled").forGetter(ArchetypeSettings::terraceArchetypeEnabled),
            WEIGHT.fieldOf("terrace_archetype_weight").forGetter(ArchetypeSettings::terraceArchetypeWeight)
    ).apply(instance, ArchetypeSettings::new));
}
