package net.minecraft.world.level.levelgen.structure.structures;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class JigsawStructure extends Structure {
}
