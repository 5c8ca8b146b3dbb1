/*
 * Keeps a process-wide record of underground anchor generation attempts in two concurrent maps.
 * One map is keyed by a whole ordered candidate list and the other by a single candidate.
 * Beginning an attempt claims the key with an in-progress marker if no one holds it. Only the
 * caller that got FIRST may settle it, either by recording an invalid outcome that later callers
 * will see, or by releasing the claim so the key can be tried again. Other callers get IN_PROGRESS
 * or the cached invalid result and should not generate. Entries leave only through release calls
 * or clearForTests.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIslandKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchor;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchorCandidates;

public final class UndergroundAnchorGenerationOutcomeRegistry {
    /**
     * Whole-list outcomes: an entry is IN_PROGRESS while the first caller works or ALL_INVALID
     * afterwards, and a missing entry means never tried or released.
     */
    private static final ConcurrentMap<Key, State> STATES = new ConcurrentHashMap<>();
    /**
     * Per-candidate outcomes: a CandidateState with a null reason is in progress, and a non-null
     * reason is a cached invalid result.
     */
    private static final ConcurrentMap<CandidateKey, CandidateState> CANDIDATE_STATES = new ConcurrentHashMap<>();

    private UndergroundAnchorGenerationOutcomeRegistry() {
    }

    public static Attempt begin(long levelSeed,
                                ResourceKey<Level> dimension,
                                ResourceLocation structureId,
                                List<ResolvedIslandStructureAnchorCandidates.Candidate> candidates,
                                SkyIslandSettings settings,
                                IslandField islandField) {
        Key key = Key.from(levelSeed, dimension, structureId, candidates, settings, islandField);
        // putIfAbsent makes the claim atomic, so when several threads race on the same key exactly
        // one sees null and gets FIRST.
        State previous = STATES.putIfAbsent(key, State.IN_PROGRESS);
        if (previous == null) {
            return new Attempt(key, Disposition.FIRST);
        }

        return new Attempt(key, previous == State.ALL_INVALID
                ? Disposition.CACHED_ALL_INVALID
                : Disposition.IN_PROGRESS);
    }

    public static void markAllInvalid(Attempt attempt) {
        // Only the FIRST attempt owns the entry; a null or non-owning attempt is ignored so a
        // waiting caller cannot overwrite the owner's state.
        if (attempt == null || attempt.disposition() != Disposition.FIRST) {
            return;
        }

        // The conditional replace changes only an entry still IN_PROGRESS, so a key that was
        // already released or cleared is not recreated here.
        STATES.replace(attempt.key(), State.IN_PROGRESS, State.ALL_INVALID);
    }

    public static void release(Attempt attempt) {
        if (attempt == null || attempt.disposition() != Disposition.FIRST) {
            return;
        }

        // Removes only an IN_PROGRESS entry; once marked ALL_INVALID the outcome survives release
        // and later begin calls get CACHED_ALL_INVALID.
        STATES.remove(attempt.key(), State.IN_PROGRESS);
    }

    public static CandidateAttempt beginCandidate(long levelSeed,
                                                  ResourceKey<Level> dimension,
                                                  ResourceLocation structureId,
                                                  ResolvedIslandStructureAnchorCandidates.Candidate candidate,
                                                  SkyIslandSettings settings,
                                                  IslandField islandField) {
        CandidateKey key = CandidateKey.from(levelSeed, dimension, structureId, candidate, settings, islandField);
        // A fresh inProgress instance is stored; record equality on invalidReason makes it equal
        // to any other inProgress value, which the conditional replace and remove below rely on.
        CandidateState previous = CANDIDATE_STATES.putIfAbsent(key, CandidateState.inProgress());
        if (previous == null) {
            return new CandidateAttempt(key, CandidateDisposition.FIRST, null);
        }

        // A null reason means another caller still owns the candidate; because invalid never
        // stores null, a non-null reason always means a cached failure.
        return previous.invalidReason() == null
                ? new CandidateAttempt(key, CandidateDisposition.IN_PROGRESS, null)
                : new CandidateAttempt(key, CandidateDisposition.CACHED_INVALID, previous.invalidReason());
    }

    public static CandidateLookup lookupCandidate(long levelSeed,
                                                  ResourceKey<Level> dimension,
                                                  ResourceLocation structureId,
                                                  ResolvedIslandStructureAnchorCandidates.Candidate candidate,
                                                  SkyIslandSettings settings,
                                                  IslandField islandField) {
        CandidateKey key = CandidateKey.from(levelSeed, dimension, structureId, candidate, settings, islandField);
        // Read-only: unlike beginCandidate, no entry is created, so a lookup never claims the
        // candidate.
        CandidateState state = CANDIDATE_STATES.get(key);
        if (state == null) {
            return new CandidateLookup(CandidateLookupDisposition.UNCACHED, null);
        }

        return state.invalidReason() == null
                ? new CandidateLookup(CandidateLookupDisposition.IN_PROGRESS, null)
                : new CandidateLookup(CandidateLookupDisposition.CACHED_INVALID, state.invalidReason());
    }

    public static void markCandidateInvalid(CandidateAttempt attempt, String invalidReason) {
        if (attempt == null || attempt.disposition() != CandidateDisposition.FIRST) {
            return;
        }

        // Takes effect only while the stored state equals inProgress(); after a release or an
        // earlier invalid mark it does nothing.
        CANDIDATE_STATES.replace(attempt.key(), CandidateState.inProgress(), CandidateState.invalid(invalidReason));
    }

    public static void finishCandidate(CandidateAttempt attempt, CandidateFailureDisposition disposition, String invalidReason) {
        if (attempt == null || attempt.disposition() != CandidateDisposition.FIRST || disposition == null) {
            return;
        }

        // CACHE_INVALID records the reason, RETRY_RELEASE frees the key for a later attempt, and
        // IN_PROGRESS leaves the marker in place, so later beginCandidate calls keep getting
        // IN_PROGRESS.
        switch (disposition) {
            case CACHE_INVALID -> markCandidateInvalid(attempt, invalidReason);
            case RETRY_RELEASE -> releaseCandidate(attempt);
            case IN_PROGRESS -> {
            }
        }
    }

    public static void releaseCandidate(CandidateAttempt attempt) {
        if (attempt == null || attempt.disposition() != CandidateDisposition.FIRST) {
            return;
        }

        // Removes only the in-progress marker; a cached invalid reason is kept.
        CANDIDATE_STATES.remove(attempt.key(), CandidateState.inProgress());
    }

    /**
     * Empties both maps; this is the only path here that drops cached invalid outcomes.
     */
    public static void clearForTests() {
        STATES.clear();
        CANDIDATE_STATES.clear();
    }

    public record Attempt(Key key, Disposition disposition) {
        public boolean shouldGenerate() {
            return disposition == Disposition.FIRST;
        }
    }

    public enum Disposition {
        FIRST,
        IN_PROGRESS,
        CACHED_ALL_INVALID
    }

    public record CandidateAttempt(CandidateKey key, CandidateDisposition disposition, String invalidReason) {
        public boolean shouldGenerate() {
            return disposition == CandidateDisposition.FIRST;
        }
    }

    public enum CandidateDisposition {
        FIRST,
        IN_PROGRESS,
        CACHED_INVALID
    }

    public record CandidateLookup(CandidateLookupDisposition disposition, String invalidReason) {
    }

    public enum CandidateLookupDisposition {
        UNCACHED,
        IN_PROGRESS,
        CACHED_INVALID
    }

    public enum CandidateFailureDisposition {
        CACHE_INVALID,
        RETRY_RELEASE,
        IN_PROGRESS
    }

    /**
     * Identifies a whole attempt; the candidate list is compared element by element in order, so
     * the same anchors in another order form a different key.
     */
    public record Key(long levelSeed,
                      ResourceKey<Level> dimension,
                      ResourceLocation structureId,
                      List<AnchorIdentity> candidates,
                      IslandFieldSettingsKey settingsKey,
                      long layoutSeed) {
        static Key from(long levelSeed,
                        ResourceKey<Level> dimension,
                        ResourceLocation structureId,
                        List<ResolvedIslandStructureAnchorCandidates.Candidate> candidates,
                        SkyIslandSettings settings,
                        IslandField islandField) {
            // Each candidate is reduced to its start chunk, site and host key, so other candidate
            // data does not affect the key.
            List<AnchorIdentity> identities = candidates.stream()
                    .map(AnchorIdentity::from)
                    .toList();
            return new Key(
                    levelSeed,
                    dimension == null ? Level.OVERWORLD : dimension,
                    structureId,
                    identities,
                    IslandFieldSettingsKey.from(settings),
                    islandField.layoutSeed()
            );
        }
    }

    public record AnchorIdentity(ChunkPos canonicalStartChunk,
                                 BlockPos site,
                                 HostIslandKey hostKey) {
        static AnchorIdentity from(ResolvedIslandStructureAnchorCandidates.Candidate candidate) {
            ResolvedIslandStructureAnchor anchor = candidate.anchor();
            return new AnchorIdentity(
                    anchor.canonicalStartChunk(),
                    anchor.site(),
                    anchor.hostKey()
            );
        }
    }

    /**
     * Has the same fields as Key but for one candidate, so a per-candidate outcome is shared
     * across every candidate list that contains it.
     */
    public record CandidateKey(long levelSeed,
                               ResourceKey<Level> dimension,
                               ResourceLocation structureId,
                               AnchorIdentity candidate,
                               IslandFieldSettingsKey settingsKey,
                               long layoutSeed) {
        static CandidateKey from(long levelSeed,
                                 ResourceKey<Level> dimension,
                                 ResourceLocation structureId,
                                 ResolvedIslandStructureAnchorCandidates.Candidate candidate,
                                 SkyIslandSettings settings,
                                 IslandField islandField) {
            return new CandidateKey(
                    levelSeed,
                    dimension == null ? Level.OVERWORLD : dimension,
                    structureId,
                    AnchorIdentity.from(candidate),
                    IslandFieldSettingsKey.from(settings),
                    islandField.layoutSeed()
            );
        }
    }

    private enum State {
        IN_PROGRESS,
        ALL_INVALID
    }

    private record CandidateState(String invalidReason) {
        static CandidateState inProgress() {
            return new CandidateState(null);
        }

        static CandidateState invalid(String invalidReason) {
            // A null reason is replaced with a fixed label, keeping null reserved for the
            // in-progress state.
            return new CandidateState(invalidReason == null ? "UNKNOWN_INVALID_START" : invalidReason);
        }
    }
}
