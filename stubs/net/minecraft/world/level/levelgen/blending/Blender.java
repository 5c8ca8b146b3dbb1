package net.minecraft.world.level.levelgen.blending;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

public class Blender {
}
