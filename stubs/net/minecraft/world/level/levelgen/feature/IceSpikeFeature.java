// Stand-in for net.minecraft.world.level.levelgen.feature.IceSpikeFeature (Minecraft 1.21.1): the ice spike feature, here
// only the target of the mod's mixin; the game's spike is not rebuilt (the stand-in world places no features).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class IceSpikeFeature extends Feature<NoneFeatureConfiguration> {
}
