package net.minecraft.world.level.levelgen.structure.placement;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
}
