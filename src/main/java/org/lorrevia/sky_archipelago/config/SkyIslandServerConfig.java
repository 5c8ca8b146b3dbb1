/*
 * Declares four boolean server options, each defaulting to false, in a "structures" section of a
 * NeoForge config spec, and reads them through static getters. Static fields initialize top to
 * bottom: the builder pushes the section, each option is defined on it, and SPEC pops and builds
 * last. Every option must therefore be declared above SPEC.
 */
package org.lorrevia.sky_archipelago.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The server config (serverconfig/sky_archipelago-server.toml of a world): diagnostics and
 * structure-placement switches. Each getter gives its default while the config is not loaded.
 */
public final class SkyIslandServerConfig {
    /**
     * The push here is balanced by the pop when SPEC is built, and every define made between them
     * lands under the "structures" table.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder().push("structures");

    private static final ModConfigSpec.BooleanValue STRUCTURE_DEBUG_ENABLED = BUILDER
            .comment("Verbose structure placement logs and telemetry")
            .define("structureDebugEnabled", false);
    private static final ModConfigSpec.BooleanValue STRUCTURE_ATTEMPT_PILLARS_ENABLED = BUILDER
            .comment("Places a wool pillar in the world at every structure attempt")
            .define("structureAttemptPillarsEnabled", false);
    private static final ModConfigSpec.BooleanValue SERIALIZE_STRUCTURE_PLACEMENT = BUILDER
            .comment("Serializes structure placement under locks when world generation runs in parallel")
            .define("serializeStructurePlacementForParallelWorldgen", false);
    private static final ModConfigSpec.BooleanValue STRONGHOLD_COMPACT_MODE = BUILDER
            .comment("Keeps only the stronghold pieces on the way from the start to the portal room")
            .define("strongholdCompactMode", false);

    public static final ModConfigSpec SPEC = BUILDER.pop().build();

    private SkyIslandServerConfig() {
    }

    public static boolean structureDebugEnabled() {
        return value(STRUCTURE_DEBUG_ENABLED);
    }

    public static boolean structureAttemptPillarsEnabled() {
        return value(STRUCTURE_ATTEMPT_PILLARS_ENABLED);
    }

    public static boolean serializeStructurePlacementForParallelWorldgen() {
        return value(SERIALIZE_STRUCTURE_PLACEMENT);
    }

    public static boolean strongholdCompactMode() {
        return value(STRONGHOLD_COMPACT_MODE);
    }

    /**
     * All four getters share this loaded check. A new option gets the same fallback only if its
     * getter routes through here rather than calling get() directly.
     */
    private static boolean value(ModConfigSpec.BooleanValue configValue) {
        return SPEC.isLoaded() ? configValue.get() : configValue.getDefault();
    }
}
