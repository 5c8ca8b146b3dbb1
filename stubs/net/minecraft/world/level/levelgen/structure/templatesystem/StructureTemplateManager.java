// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (Minecraft 1.21.1): the
// structure template store; the stand-in's structures are built from plain blocks and load no templates, so it is only
// handed through.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
