package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

public interface FeatureConfiguration {
}
