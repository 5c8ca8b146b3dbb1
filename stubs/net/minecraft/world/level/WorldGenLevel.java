package net.minecraft.world.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

public interface WorldGenLevel extends LevelAccessor {
}
