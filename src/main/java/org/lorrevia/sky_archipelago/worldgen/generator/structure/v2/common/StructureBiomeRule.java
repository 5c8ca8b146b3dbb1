package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common;

/**
 * Currently the only rule, letting a structure generate in any biome.
 */
public enum StructureBiomeRule {
    ANY
}
