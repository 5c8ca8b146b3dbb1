package org.lorrevia.sky_archipelago.config.settings;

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
}
