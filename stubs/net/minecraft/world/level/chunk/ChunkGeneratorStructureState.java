// Stand-in for net.minecraft.world.level.chunk.ChunkGeneratorStructureState (Minecraft 1.21.1): the structure sets a world
// can generate, its seed and random state, and the ring positions of its concentric-ring placements.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;
    private final Map<ConcentricRingsStructurePlacement, List<ChunkPos>> ringPositions = new ConcurrentHashMap<>();

    private ChunkGeneratorStructureState(RandomState randomState, long levelSeed,
                                         List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = possibleStructureSets;
    }

    /** Keeps the sets with at least one structure whose biomes the biome source can produce. */
    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, BiomeSource biomeSource,
                                                               List<Holder<StructureSet>> structureSets) {
        Set<Holder<Biome>> possibleBiomes = biomeSource.possibleBiomes();
        List<Holder<StructureSet>> possible = structureSets.stream()
                .filter(set -> set.value().structures().stream()
                        .anyMatch(entry -> possibleBiomes.stream().anyMatch(entry.structure().value().biomes()::contains)))
                .toList();
        return new ChunkGeneratorStructureState(randomState, seed, possible);
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public RandomState randomState() {
        return randomState;
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    /** The chunks of a ring placement used by one of this state's sets, worked out once; null for any other placement. */
    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        if (possibleStructureSets.stream().noneMatch(set -> set.value().placement() == placement)) {
            return null;
        }
        return ringPositions.computeIfAbsent(placement, this::generateRingPositions);
    }

    /**
     * Ring r holds spread * (r + 1) positions, evenly spaced from a seeded start angle, at about distance * (3 + 4r) chunks
     * from the origin (seeded jitter of half a distance either way), until there are `count` positions.
     */
    private List<ChunkPos> generateRingPositions(ConcentricRingsStructurePlacement placement) {
        // This differs from the game, which seeds with the world seed alone, uses other ring radii
        // and counts, and moves each position into a nearby preferred biome.
        LegacyRandomSource random = new LegacyRandomSource(levelSeed + placement.salt());
        List<ChunkPos> positions = new ArrayList<>(placement.count());
        int ring = 0;
        int inRing = 0;
        int perRing = placement.spread();
        double angle = random.nextDouble() * Math.PI * 2.0;
        while (positions.size() < placement.count()) {
            double radius = placement.distance() * (3 + 4 * ring + random.nextDouble() - 0.5);
            positions.add(new ChunkPos((int) Math.round(Math.cos(angle) * radius),
                    (int) Math.round(Math.sin(angle) * radius)));
            angle += Math.PI * 2.0 / perRing;
            if (++inRing == perRing) {
                ring++;
                inRing = 0;
                perRing += placement.spread();
                angle = random.nextDouble() * Math.PI * 2.0;
            }
        }
        return List.copyOf(positions);
    }
}
