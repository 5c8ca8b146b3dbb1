/*
 * Names the block that fills the ocean by its registry ID, stored and serialized as an ID string,
 * with water and lava as shorthands. blockState resolves the ID but falls back to water unless the
 * block is a fluid source block, so a stored ID naming a non-fluid block still yields a
 * fluid-bearing state.
 */
package org.lorrevia.sky_archipelago.config;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public record OceanBlockType(ResourceLocation blockId) {
    public static final OceanBlockType WATER = fromBlock(Blocks.WATER);
    public static final OceanBlockType LAVA = fromBlock(Blocks.LAVA);

    /**
     * Decoding goes through fromSerializedName, so it accepts blank strings and the words water
     * and lava in any case; encoding writes the full ID string.
     */
    public static final Codec<OceanBlockType> CODEC = Codec.STRING
            .xmap(OceanBlockType::fromSerializedName, OceanBlockType::serializedName);

    public OceanBlockType {
        if (blockId == null) {
            throw new IllegalArgumentException("blockId cannot be null");
        }
    }

    public static OceanBlockType fromSerializedName(String value) {
        // Null or blank input defaults to water instead of failing.
        if (value == null || value.isBlank()) {
            return WATER;
        }
        if (value.trim().equalsIgnoreCase("water")) {
            return WATER;
        }
        if (value.trim().equalsIgnoreCase("lava")) {
            return LAVA;
        }
        // Anything else is parsed as an ID, and a string with no namespace gets the default
        // minecraft namespace.
        return new OceanBlockType(ResourceLocation.parse(value.trim()));
    }

    public static OceanBlockType fromBlock(Block block) {
        return new OceanBlockType(BuiltInRegistries.BLOCK.getKey(block));
    }

    public static boolean isFluidSourceBlock(Block block) {
        // A block qualifies only if its default state holds a source fluid whose own block form is
        // this same block, as the water and lava blocks do.
        FluidState fluidState = block.defaultBlockState().getFluidState();
        return !fluidState.isEmpty()
                && fluidState.isSource()
                && fluidState.createLegacyBlock().is(block);
    }

    public String serializedName() {
        return this.blockId.toString();
    }

    public BlockState blockState() {
        Block block = BuiltInRegistries.BLOCK.get(this.blockId);
        return isFluidSourceBlock(block)
                ? block.defaultBlockState()
                : Blocks.WATER.defaultBlockState();
    }

    public Fluid fluid() {
        Fluid fluid = this.blockState().getFluidState().getType();
        // Falls back to water if the resolved state carries no fluid.
        return fluid == Fluids.EMPTY ? Fluids.WATER : fluid;
    }
}
