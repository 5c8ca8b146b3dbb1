// Stand-in for com.mojang.serialization.JsonOps (Mojang DataFixerUpper): the JSON tree format the codecs read and write.
package com.mojang.serialization;

/**
 * Holds no operations here, unlike DataFixerUpper's, which implements DynamicOps.
 */
public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
