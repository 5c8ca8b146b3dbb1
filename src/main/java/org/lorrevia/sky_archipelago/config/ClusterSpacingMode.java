package org.lorrevia.sky_archipelago.config;

import java.util.Locale;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * How far apart island clusters sit: CONSISTENT uses one spacing everywhere, VARIED picks each
 * cluster's spacing between the minimum and the maximum.
 */
public enum ClusterSpacingMode implements StringRepresentable {
    CONSISTENT,
    VARIED;

    /** Saved by lower-case name. */
    public static final Codec<ClusterSpacingMode> CODEC = StringRepresentable.fromEnum(ClusterSpacingMode::values);

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps saved names the same under any default locale; renaming a constant
        // changes the saved value.
        return name().toLowerCase(Locale.ROOT);
    }
}
