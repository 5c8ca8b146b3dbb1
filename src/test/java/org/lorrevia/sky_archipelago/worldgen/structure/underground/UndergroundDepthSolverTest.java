package org.lorrevia.sky_archipelago.worldgen.structure.underground;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;

import org.junit.jupiter.api.Test;
import org.lorrevia.sky_archipelago.config.SkyIslandConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;

class UndergroundDepthSolverTest {
    /** Among accepted depths the one whose footprint sits most in stone wins, not the least. */
    @Test
    void bestDepthIsTheOneMostInStone() {
        SkyIslandSettings settings = SkyIslandConfig.generatorSettings().toRuntimeSettings();
        IslandField field = new IslandField(5L, null, new Climate.Sampler(5L));
        int x = 0;
        TerrainColumn column = field.sampleColumn(x, 0, settings);
        while (column.thickness() < 24) {
            x += 8;
            column = field.sampleColumn(x, 0, settings);
        }
        StructureFootprint footprint = new StructureFootprint(x, x, 0, 0);
        // Every probe is accepted: top - 12 and top - 4 lie in stone, top + 4 in the air above.
        UndergroundPhaseBResult best = new UndergroundDepthSolver(-8, 8, 8, 0.0, 1, 0, 64)
                .solve(ResourceLocation.withDefaultNamespace("mineshaft"), settings, field, footprint, footprint, column.topY() - 4);
        assertEquals(1.0, best.stoneRatio());
        assertEquals(0, best.yDelta());
    }
}
