// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft 1.21.1): a level's chunks, generated on demand on the
// calling thread through the generator's steps in the game's order; a chunk reaching FULL posts ChunkEvent.Load.
package net.minecraft.server.level;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    private final StructureTemplateManager templateManager = new StructureTemplateManager();
    /**
     * Chunks stay in this map once made and are never unloaded, unlike in the game.
     */
    private final Map<Long, ProtoChunk> chunks = new HashMap<>();

    /** The random state comes from the generator's noise settings and the seed; the structure state from every structure set. */
    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        // A generator that is not noise based gets the overworld noise settings here, where the
        // game uses dummy settings for it.
        this.randomState = RandomState.create(generator instanceof NoiseBasedChunkGenerator noise
                ? noise.generatorSettings().value() : NoiseGeneratorSettings.overworld(), level.getSeed());
        List<Holder<StructureSet>> structureSets = level.registryAccess().<StructureSet>registryOrThrow(Registries.STRUCTURE_SET)
                .holders().<Holder<StructureSet>>map(holder -> holder).toList();
        this.generatorState = generator.createState(structureSets, randomState, level.getSeed());
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    public RandomState randomState() {
        return randomState;
    }

    /**
     * The chunk at chunk coordinates x, z, at least at this status. With load, a missing or less generated chunk is
     * generated up to it; without, such a chunk gives null.
     */
    public synchronized ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ProtoChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (!load) {
            return chunk != null && chunk.getStatus().isOrAfter(status) ? chunk : null;
        }
        if (chunk == null) {
            chunk = new ProtoChunk(new ChunkPos(x, z), level);
            chunks.put(ChunkPos.asLong(x, z), chunk);
        }
        while (!chunk.getStatus().isOrAfter(status)) {
            ChunkStatus step = chunk.getStatus().next();
            generate(step, chunk);
            chunk.setStatus(step);
            // A chunk that reaches FULL stays a ProtoChunk, and that is what ChunkEvent.Load
            // receives, whereas the game turns it into a LevelChunk first.
            if (step == ChunkStatus.FULL) {
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
            }
        }
        return chunk;
    }

    private void generate(ChunkStatus step, ChunkAccess chunk) {
        StructureManager structureManager = level.structureManager();
        switch (step) {
            case STRUCTURE_STARTS -> generator.createStructures(level.registryAccess(), generatorState, structureManager, chunk, templateManager);
            case STRUCTURE_REFERENCES -> generator.createReferences(level, structureManager, chunk);
            case BIOMES -> generator.createBiomes(randomState, Blender.empty(), structureManager, chunk).join();
            case NOISE -> generator.fillFromNoise(Blender.empty(), randomState, structureManager, chunk).join();
            case SURFACE -> generator.buildSurface(level, structureManager, randomState, chunk);
            case FEATURES -> generator.applyBiomeDecoration(level, chunk, structureManager);
            case EMPTY, FULL -> {
            }
        }
    }
}
