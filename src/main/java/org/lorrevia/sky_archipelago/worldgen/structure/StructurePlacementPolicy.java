package org.lorrevia.sky_archipelago.worldgen.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.settings.SkyIslandSettingLimits;
import org.lorrevia.sky_archipelago.config.settings.StructureCategorySettings;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.policy.StructurePlacementPolicies;

/**
 * Maps structure ids to placement categories and holds the per-category search values of a world.
 * Immutable; built from the saved settings' entry and token lists.
 */
public final class StructurePlacementPolicy {
    private record CategoryOverride(String entry, StructurePlacementCategory category) {
    }

    private record TokenRule(List<String> tokens, StructurePlacementCategory category) {
    }

    private final StructureWhitelist whitelist;
    /**
     * Filled only in the constructor, in entry order; namespace overrides are matched in that
     * order.
     */
    private final List<CategoryOverride> overrides = new ArrayList<>();
    private final List<String> skyTokens;
    private final List<TokenRule> tokenRules;
    private final StructureCategorySettings surfaceSky;
    private final StructureCategorySettings smallSky;

    /**
     * Override entries read "namespace:path=CATEGORY" or "namespace:*=CATEGORY" with a category
     * name in any case; malformed entries are logged and ignored. Tokens are stored trimmed and
     * lower-cased, blanks dropped.
     */
    public StructurePlacementPolicy(
            StructureWhitelist whitelist,
            List<String> categoryOverrideEntries,
            List<String> waterTokens,
            List<String> skyTokens,
            List<String> groundTokens,
            List<String> undergroundTokens,
            List<String> villageTokens,
            List<String> strongholdTokens,
            StructureCategorySettings surfaceSky,
            StructureCategorySettings smallSky
    ) {
        this.whitelist = whitelist;
        for (String entry : categoryOverrideEntries) {
            // Splits at the first '='. The category part is trimmed and upper-cased, so "igloo=
            // sky " reads as SKY.
            int separator = entry.indexOf('=');
            StructurePlacementCategory category = separator < 0 ? null : parseCategory(entry.substring(separator + 1));
            // When '=' is missing the category is null and the condition stops there, so
            // substring(0, -1) is never evaluated. A blank id part is rejected.
            if (category == null || entry.substring(0, separator).isBlank()) {
                SkyArchipelago.LOGGER.warn("Ignoring structure category override '{}': expected namespace:path=CATEGORY", entry);
                continue;
            }
            // Normalizing lower-cases the id and gives a bare path the minecraft namespace:
            // "igloo" becomes minecraft:igloo.
            overrides.add(new CategoryOverride(StructureWhitelist.normalize(entry.substring(0, separator)), category));
        }
        // Kept as a field because skyCategoryTokens returns it and the SKY rule uses the same
        // list.
        this.skyTokens = normalizeTokens(skyTokens);
        // Precedence when an id carries tokens of several lists: the first list listed here wins.
        this.tokenRules = List.of(
                new TokenRule(normalizeTokens(strongholdTokens), StructurePlacementCategory.STRONGHOLD),
                new TokenRule(normalizeTokens(villageTokens), StructurePlacementCategory.GROUND_VILLAGE),
                new TokenRule(normalizeTokens(undergroundTokens), StructurePlacementCategory.UNDERGROUND),
                new TokenRule(normalizeTokens(waterTokens), StructurePlacementCategory.WATER),
                new TokenRule(this.skyTokens, StructurePlacementCategory.SKY),
                new TokenRule(normalizeTokens(groundTokens), StructurePlacementCategory.SURFACE_SKY));
        this.surfaceSky = surfaceSky;
        this.smallSky = smallSky;
    }

    /**
     * Never null. An id the whitelist does not allow stays DEFAULT. Otherwise the first match wins:
     * an exact override, a namespace override, a stronghold id, a ruined portal's own category,
     * then the token lists (whole words of the id); DEFAULT when nothing matches.
     */
    public StructurePlacementCategory categoryFor(ResourceLocation structureId) {
        // A null id and an id the whitelist disallows both stay DEFAULT.
        if (structureId == null || !whitelist.allows(structureId)) {
            return StructurePlacementCategory.DEFAULT;
        }
        // Exact entries are checked in a pass of their own first, so an exact entry beats a
        // namespace entry listed before it.
        for (CategoryOverride override : overrides) {
            if (override.entry().equals(structureId.toString())) {
                return override.category();
            }
        }
        for (CategoryOverride override : overrides) {
            if (StructureWhitelist.matches(override.entry(), structureId)) {
                return override.category();
            }
        }
        // This uses the default stronghold tokens, so it comes before portals and the world's
        // token lists even when the world's stronghold list differs.
        if (isStrongholdStructure(structureId)) {
            return StructurePlacementCategory.STRONGHOLD;
        }
        StructurePlacementCategory portalCategory = RuinedPortalPlacementPolicy.defaultCategoryFor(structureId);
        if (portalCategory != null) {
            return portalCategory;
        }
        // Rules are tried in tokenRules order, so the first matching list decides.
        for (TokenRule rule : tokenRules) {
            if (rule.tokens().stream().anyMatch(token -> hasWords(structureId, token))) {
                return rule.category();
            }
        }
        return StructurePlacementCategory.DEFAULT;
    }

    public List<String> skyCategoryTokens() {
        return skyTokens;
    }

    /** Surface-sky and small-sky use the world's settings; other categories the built-in v2 policy. */
    public int searchRadiusChunksForCategory(StructurePlacementCategory category) {
        // A null category throws here, as a switch on a null enum does.
        return switch (category) {
            case SURFACE_SKY -> surfaceSky.searchRadiusChunks();
            case SMALL_SKY -> smallSky.searchRadiusChunks();
            // Integer division truncates: 96 blocks is 6 chunks and 160 is 10. A category with no
            // built-in entry, such as WATER, gets DEFAULT's 6.
            default -> builtInPolicy(category).searchRadius() / 16;
        };
    }

    public int minHostIslandRadiusForCategory(StructurePlacementCategory category) {
        return switch (category) {
            case SURFACE_SKY -> surfaceSky.minHostIslandRadius();
            case SMALL_SKY -> smallSky.minHostIslandRadius();
            // Falls back to DEFAULT in the same way as the search radius.
            default -> builtInPolicy(category).minHostRadius();
        };
    }

    /**
     * The island-anchor policy of a category: surface-sky and small-sky from the world's settings
     * (none while their search radius is 0), the others built in (none where a category has none).
     */
    public org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy islandAnchorPolicyFor(
            StructurePlacementCategory category) {
        return switch (category) {
            case SURFACE_SKY -> islandAnchorPolicy(surfaceSky);
            case SMALL_SKY -> islandAnchorPolicy(smallSky);
            // Unlike the two methods above there is no DEFAULT fallback here, so WATER and any
            // other category without an entry give null.
            default -> StructurePlacementPolicies.forCategory(category);
        };
    }

    /** Beached structures sit at the waterline; every other water structure rests on the ocean floor. */
    public WaterPlacementMode waterModeFor(ResourceLocation structureId) {
        // "beached" must be a whole word of the id. A null id rests on the ocean floor.
        return structureId != null && hasWords(structureId, "beached") ? WaterPlacementMode.SURFACE : WaterPlacementMode.OCEAN_FLOOR;
    }

    /** Matches the default stronghold tokens, since a static check cannot see a world's lists. */
    public static boolean isStrongholdStructure(ResourceLocation structureId) {
        return structureId != null && SkyIslandSettingLimits.DEFAULT_STRONGHOLD_STRUCTURE_CATEGORY_TOKENS.stream()
                .anyMatch(token -> hasWords(structureId, token));
    }

    /**
     * Whole-word match over the lower-cased id, words split at anything not a letter or digit:
     * "village" matches minecraft:village_plains but not minecraft:villager_camp.
     */
    private static boolean hasWords(ResourceLocation structureId, String token) {
        // Wrapping the id in underscores turns a whole-word check into contains. The ':' becomes a
        // word break too, so minecraft:village_plains reads _minecraft_village_plains_ and the
        // namespace is a word as well.
        String words = "_" + structureId.toString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_") + "_";
        // The token goes through the same collapsing, so "ocean ruin" matches only the consecutive
        // words ocean_ruin. Case is not changed here.
        return words.contains("_" + token.replaceAll("[^a-z0-9]+", "_") + "_");
    }

    private static List<String> normalizeTokens(List<String> tokens) {
        // Trimming comes before the emptiness check, so whitespace-only tokens are dropped.
        return tokens.stream().map(token -> token.trim().toLowerCase(Locale.ROOT)).filter(token -> !token.isEmpty()).toList();
    }

    private static StructurePlacementCategory parseCategory(String name) {
        try {
            // Trim and upper-case accept " sky" or "Sky"; an unknown name becomes null instead of
            // throwing.
            return StructurePlacementCategory.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** Search radius in blocks, 1 - footprint inset, ground gap as top variation; diversity spacing half the search radius. */
    private static org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy islandAnchorPolicy(
            StructureCategorySettings values) {
        // A search radius of 0 chunks means no anchor policy at all. 8 chunks gives 128 blocks and
        // a diversity spacing of 64, and an inset of 0.1 gives a usable ratio of 0.9.
        int searchRadius = values.searchRadiusChunks() * 16;
        return searchRadius == 0 ? null : new org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy(
                searchRadius, values.minHostIslandRadius(), 1.0D - values.footprintInsetRatio(), values.localSearchStepBlocks(),
                values.localSearchRadiusBlocks(), values.groundedSampleThreshold(), values.maxGroundGapBlocks(),
                values.minHostStableTopCells(), searchRadius / 2);
    }

    private static org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy builtInPolicy(
            StructurePlacementCategory category) {
        // DEFAULT always has an entry, so this never returns null for a category without a
        // built-in one.
        return Objects.requireNonNullElse(StructurePlacementPolicies.forCategory(category),
                StructurePlacementPolicies.forCategory(StructurePlacementCategory.DEFAULT));
    }
}
