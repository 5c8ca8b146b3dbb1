package org.lorrevia.sky_archipelago.config;

import java.util.Locale;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** How overlapping islands share a column: VOID keeps the dominant island and voids the others there. */
public enum TerrainOverlapMode implements StringRepresentable {
    /**
     * The saved name "void" is stored in worlds, and renaming this constant breaks decoding of
     * existing saves.
     */
    VOID;

    /** Saved by lower-case name. */
    public static final Codec<TerrainOverlapMode> CODEC = StringRepresentable.fromEnum(TerrainOverlapMode::values);

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the result locale-independent, so "VOID" always lower-cases to "void".
        return name().toLowerCase(Locale.ROOT);
    }
}
