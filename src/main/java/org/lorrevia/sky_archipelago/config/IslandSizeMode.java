package org.lorrevia.sky_archipelago.config;

import java.util.Locale;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * How an island's radius is chosen: RADIUS_RANGE draws it between the minimum and maximum island
 * radius, SIZE_BANDS first picks the small, medium or large band by weight and draws within it.
 */
public enum IslandSizeMode implements StringRepresentable {
    RADIUS_RANGE,
    SIZE_BANDS;

    /** Saved by lower-case name. */
    public static final Codec<IslandSizeMode> CODEC = StringRepresentable.fromEnum(IslandSizeMode::values);

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps saved names the same under any default locale; renaming a constant
        // changes the saved value.
        return name().toLowerCase(Locale.ROOT);
    }
}
