package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

public class StructureTemplateManager {
}
