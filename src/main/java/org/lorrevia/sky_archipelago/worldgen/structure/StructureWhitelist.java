package org.lorrevia.sky_archipelago.worldgen.structure;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Which structures the custom category rules apply to. A denylisted id never does; with a
 * non-empty whitelist only listed ids do. Entries are "namespace:path" or "namespace:*" for a whole
 * namespace; a bare path means the minecraft namespace, and case and surrounding spaces are ignored.
 */
public final class StructureWhitelist {
    private final List<String> whitelistEntries;
    private final List<String> denylistEntries;

    public StructureWhitelist(List<String> whitelistEntries, List<String> denylistEntries) {
        // Blank entries are dropped before normalizing, so they never turn into namespace entries.
        this.whitelistEntries = whitelistEntries.stream().filter(entry -> !entry.isBlank()).map(StructureWhitelist::normalize).toList();
        this.denylistEntries = denylistEntries.stream().filter(entry -> !entry.isBlank()).map(StructureWhitelist::normalize).toList();
    }

    public boolean allows(ResourceLocation structureId) {
        // The denylist wins: an id on both lists is not allowed.
        return !matchesAny(denylistEntries, structureId)
                && (whitelistEntries.isEmpty() || matchesAny(whitelistEntries, structureId));
    }

    static String normalize(String entry) {
        String trimmed = entry.trim().toLowerCase(Locale.ROOT);
        // Only the colon is checked. "minecraft:*" stays as it is, while a bare "*" becomes
        // minecraft:*, which covers the whole minecraft namespace.
        return trimmed.contains(":") ? trimmed : "minecraft:" + trimmed;
    }

    /** True when the normalized entry names the id itself or its whole namespace. */
    static boolean matches(String entry, ResourceLocation structureId) {
        // There are no other wildcards: "minecraft:village_*" matches nothing.
        return entry.equals(structureId.toString()) || entry.equals(structureId.getNamespace() + ":*");
    }

    private static boolean matchesAny(List<String> entries, ResourceLocation structureId) {
        return entries.stream().anyMatch(entry -> matches(entry, structureId));
    }
}
