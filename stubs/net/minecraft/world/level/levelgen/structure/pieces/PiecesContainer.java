package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
}
