// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft 1.21.1): the blocks the mod and its stand-in world use,
// each registered in BuiltInRegistries.BLOCK under its game id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

/**
 * Holds only these blocks, all without block properties; the game's Blocks registers every vanilla
 * block with its properties.
 */
public class Blocks {
    public static final Block AIR = register("air", new AirBlock());
    public static final Block VOID_AIR = register("void_air", new AirBlock());
    /**
     * The game's LiquidBlock takes a flowing fluid plus block properties.
     */
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA));
    public static final Block STONE = register("stone", new Block());
    public static final Block DEEPSLATE = register("deepslate", new Block());
    public static final Block DIRT = register("dirt", new Block());
    /**
     * Plain Block here; the game gives grass and several other blocks here their own subclasses.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block());
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block());
    public static final Block PODZOL = register("podzol", new Block());
    public static final Block MYCELIUM = register("mycelium", new Block());
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block());
    public static final Block MOSS_BLOCK = register("moss_block", new Block());
    public static final Block MUD = register("mud", new Block());
    public static final Block SAND = register("sand", new Block());
    public static final Block SNOW_BLOCK = register("snow_block", new Block());
    public static final Block ICE = register("ice", new Block());
    public static final Block PACKED_ICE = register("packed_ice", new Block());
    public static final Block COBBLESTONE = register("cobblestone", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    public static final Block WHITE_WOOL = register("white_wool", new Block());
    public static final Block ORANGE_WOOL = register("orange_wool", new Block());
    public static final Block CYAN_WOOL = register("cyan_wool", new Block());
    public static final Block GREEN_WOOL = register("green_wool", new Block());
    public static final Block BROWN_WOOL = register("brown_wool", new Block());
    public static final Block BLACK_WOOL = register("black_wool", new Block());

    private Blocks() {
    }

    /** Loads this class so that every block is registered. */
    public static void bootstrap() {
    }

    private static Block register(String path, Block block) {
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(path), block);
        return block;
    }
}
