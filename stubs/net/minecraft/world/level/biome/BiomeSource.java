// Stand-in for net.minecraft.world.level.biome.BiomeSource (Minecraft 1.21.1): places biomes by climate; saved under the
// "type" id of its codec in BuiltInRegistries.BIOME_SOURCE.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class BiomeSource implements BiomeResolver {
    /** Lazy: the registry's built-in entries read this codec while they initialise. */
    public static final Codec<BiomeSource> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.BIOME_SOURCE.byNameCodec()
            .dispatch("type", BiomeSource::codec, codec -> codec));
    private volatile Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /** Every biome this source can place. */
    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) {
            possibleBiomes = Collections.unmodifiableSet(collectPossibleBiomes().collect(Collectors.<Holder<Biome>, Set<Holder<Biome>>>toCollection(LinkedHashSet::new)));
        }
        return possibleBiomes;
    }
}
