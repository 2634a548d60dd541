/*
 * Holds one world's actors, inventory sources, projects and per-project block observations, and
 * derives build progress and material needs from them. replaceState loads a full snapshot and
 * apply merges one actor's batch, which is ordered by a sequence number. Both build new maps and
 * assign the fields only after every check has passed, so a thrown exception leaves the ledger
 * unchanged. A project must be stored with putProject before any observations for it arrive,
 * because observations are checked against its targets. Every public mutator and reader
 * synchronizes on the ledger.
 */
package de.alsazo.baugruppe.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Derived material and progress state for one world. */
public final class MaterialLedger {
    private final Records.World world;
    /**
     * The longest time in milliseconds that both a player's last-seen time and that player's
     * source snapshot may lie behind now for the stock to count as online.
     */
    private final long playerFreshnessMillis;
    private Map<String, Records.Actor> actors = new HashMap<>();
    private Map<String, Records.Source> sources = new HashMap<>();
    private final Map<String, Records.Project> projects = new HashMap<>();
    /**
     * Keyed by project id, then by target position, holding the newest known observation per
     * position.
     */
    private Map<String, Map<Records.Pos, Records.Observation>> observations = new HashMap<>();
    /**
     * The last accepted batch sequence per actor; an actor with no entry is treated as 0.
     */
    private final Map<String, Long> sequences = new HashMap<>();

    public MaterialLedger(Records.World world, long playerFreshnessMillis) {
        this.world = Objects.requireNonNull(world);
        if (playerFreshnessMillis < 0) throw new IllegalArgumentException("Negative freshness interval");
        this.playerFreshnessMillis = playerFreshnessMillis;
    }

    public Records.World world() {
        return world;
    }

    public synchronized void putActor(Records.Actor actor) {
        actors.put(Objects.requireNonNull(actor).id(), actor);
    }

    /**
     * Also drops the player source whose id Records.playerId derives from this actor id, and the
     * actor's sequence, so a later batch starting from sequence 1 is accepted again.
     */
    public synchronized void removeActor(String id) {
        actors.remove(id);
        sources.remove(Records.playerId(id));
        sequences.remove(id);
    }

    /**
     * Revisions may only rise, and resubmitting the same revision must repeat an identical
     * project. A new revision discards the stored observations for that project, while an
     * identical resubmission keeps them.
     */
    public synchronized void putProject(Records.Project project) {
        requireWorld(project.world());
        var current = projects.get(project.id());
        if (current != null && project.revision() < current.revision()) {
            throw new IllegalArgumentException("Old project revision");
        }
        if (current != null && project.revision() == current.revision() && !current.equals(project)) {
            throw new IllegalArgumentException("Project changed without a revision");
        }
        projects.put(project.id(), project);
        if (current == null || current.revision() != project.revision()) observations.remove(project.id());
    }

    public synchronized void removeProject(String id) {
        projects.remove(id);
        observations.remove(id);
    }

    public synchronized void removeSource(String id) {
        sources.remove(id);
    }

    public synchronized List<Records.Source> sources() {
        return List.copyOf(sources.values());
    }

    public synchronized long lastSequence(String actorId) {
        return sequences.getOrDefault(actorId, 0L);
    }

    /** Replaces actors, sources and observations after validating the new snapshot. */
    public synchronized void replaceState(
            Collection<Records.Actor> newActors,
            Collection<Records.Source> newSources,
            Collection<Records.ObservationSet> initialObservations) {
        Map<String, Records.Actor> nextActors = new HashMap<>();
        for (var actor : newActors) {
            Objects.requireNonNull(actor);
            if (nextActors.putIfAbsent(actor.id(), actor) != null) {
                throw new IllegalArgumentException("Duplicate actor");
            }
        }
        Map<String, Records.Source> nextSources = new HashMap<>();
        for (var source : newSources) {
            requireWorld(source.world());
            if (source.type() == Records.SourceType.PLAYER
                    && !nextActors.containsKey(source.owner())) {
                throw new IllegalArgumentException("Unknown player source owner");
            }
            if (nextSources.putIfAbsent(source.id(), source) != null) {
                throw new IllegalArgumentException("Duplicate source");
            }
        }
        // Each stored source also passes through this check.
        validateTotals(nextSources);
        Map<String, Map<Records.Pos, Records.Observation>> nextObservations = new HashMap<>();
        Set<String> observedProjects = new HashSet<>();
        for (var set : initialObservations) {
            if (!observedProjects.add(set.projectId())) {
                throw new IllegalArgumentException("Duplicate observation project");
            }
            nextObservations.put(
                    set.projectId(), validateObservations(set, null, nextActors));
        }
        actors = nextActors;
        sources = nextSources;
        observations = nextObservations;
    }

    /**
     * Returns false without any change when the sequence is not above the last accepted one, so a
     * replayed or reordered batch is ignored rather than rejected. The first batch from an actor
     * needs a sequence of at least 1.
     */
    public synchronized boolean apply(String actorId, Records.SnapshotBatch batch) {
        Records.id(actorId);
        Objects.requireNonNull(batch);
        requireWorld(batch.world());
        if (!actors.containsKey(actorId)) throw new IllegalArgumentException("Unknown actor");
        if (batch.sequence() <= sequences.getOrDefault(actorId, 0L)) return false;

        Set<String> ids = new HashSet<>();
        // Sources not in the batch carry over unchanged from the copy.
        Map<String, Records.Source> nextSources = new HashMap<>(sources);
        boolean containsChest = false, containsPlayer = false;
        for (var source : batch.sources()) {
            requireWorld(source.world());
            if (!source.owner().equals(actorId)) {
                throw new IllegalArgumentException("Foreign source owner");
            }
            if (!ids.add(source.id())) {
                throw new IllegalArgumentException("Duplicate source in batch");
            }
            containsChest |= source.type() == Records.SourceType.CHEST;
            containsPlayer |= source.type() == Records.SourceType.PLAYER;
            var current = sources.get(source.id());
            // A lower revision is stale, and so is the same revision with an older observedAt. The
            // same revision with an equal observedAt is accepted and replaces the stored source.
            if (current != null && (source.revision() < current.revision()
                    || (source.revision() == current.revision() && source.observedAt() < current.observedAt()))) {
                throw new IllegalArgumentException("Stale source snapshot");
            }
            nextSources.put(source.id(), source);
        }
        // A batch that reports any chest must also carry a player source, so chest and player
        // stock are updated together.
        if (containsChest && !containsPlayer) {
            throw new IllegalArgumentException("Chest batch requires complete player snapshot");
        }
        validateTotals(nextSources);

        Map<String, Map<Records.Pos, Records.Observation>> nextObservations =
                new HashMap<>(observations);
        Set<String> batchProjects = new HashSet<>();
        for (var set : batch.observations()) {
            if (!batchProjects.add(set.projectId())) {
                throw new IllegalArgumentException("Duplicate observation project");
            }
            // Passing actorId here makes every claim in the batch name the submitting actor.
            var validated = validateObservations(set, actorId, actors);
            var current = new HashMap<>(
                    observations.getOrDefault(set.projectId(), Map.of()));
            for (var observation : validated.values()) {
                var previous = current.get(observation.pos());
                // Unknown entries never replace stored ones, and on equal timestamps the incoming
                // entry wins. With a stored entry at 100, an entry at 100 replaces it and one at
                // 90 is dropped.
                if (observation.known() && (previous == null
                        || observation.observedAt() >= previous.observedAt())) {
                    current.put(observation.pos(), observation);
                }
            }
            nextObservations.put(set.projectId(), current);
        }

        sources = nextSources;
        observations = nextObservations;
        // The sequence is recorded only after the whole batch has been accepted.
        sequences.put(actorId, batch.sequence());
        return true;
    }

    /**
     * Every entry must lie on a target of the project, which must already be stored. Repeating an
     * identical entry for a position is allowed, but two different entries for the same position
     * are not. A null owner skips the claim check.
     */
    private Map<Records.Pos, Records.Observation> validateObservations(
            Records.ObservationSet set, String owner, Map<String, Records.Actor> currentActors) {
        var project = project(set.projectId());
        Set<Records.Pos> allowed = new HashSet<>();
        project.targets().forEach(target -> allowed.add(target.pos()));
        Map<Records.Pos, Records.Observation> result = new HashMap<>();
        for (var observation : set.entries()) {
            if (!allowed.contains(observation.pos())) {
                throw new IllegalArgumentException("Observation outside project targets");
            }
            if (observation.claimedBy() != null
                    && owner != null && !owner.equals(observation.claimedBy())) {
                throw new IllegalArgumentException("Foreign contribution claim");
            }
            var previous = result.putIfAbsent(observation.pos(), observation);
            if (previous != null && !previous.equals(observation)) {
                throw new IllegalArgumentException("Conflicting duplicate observations");
            }
        }
        return result;
    }

    /**
     * Adds up each item across all candidate sources with Records.add. Any exception that
     * Records.add throws reaches the caller before its fields are reassigned.
     */
    private void validateTotals(Map<String, Records.Source> candidate) {
        Map<String, Long> totals = new HashMap<>();
        for (var source : candidate.values()) {
            for (var item : source.items().entrySet()) {
                totals.merge(item.getKey(), item.getValue(), Records::add);
            }
        }
    }

    private void requireWorld(Records.World candidate) {
        if (!world.equals(candidate)) throw new IllegalArgumentException("Cross-world update");
    }

    private Records.Project project(String id) {
        var project = projects.get(id);
        if (project == null) throw new IllegalArgumentException("Unknown project");
        return project;
    }

    /**
     * A target counts as built only when the observation is flagged correct, holds a known non-air
     * state and that state equals the target state.
     */
    private boolean correct(Records.Target target, Records.Observation observation) {
        return observation != null && observation.correct()
                && Records.knownNonAir(observation.state())
                && target.state().equals(observation.state());
    }

    /**
     * Counts only targets in the selected layers. A target counts as observed when its observation
     * is known, and its claimer is credited only when it is also correct. The TreeMap returns the
     * claims sorted by actor id.
     */
    public synchronized Records.Progress progress(String projectId, Records.LayerSelection layers) {
        Objects.requireNonNull(layers);
        long target = 0, correct = 0, observed = 0;
        Map<String, Long> claims = new TreeMap<>();
        var projectObservations = observations.getOrDefault(projectId, Map.of());
        for (var entry : project(projectId).targets()) {
            if (!layers.includes(entry.worldY())) continue;
            target++;
            var observation = projectObservations.get(entry.pos());
            if (observation != null && observation.known()) observed++;
            if (correct(entry, observation)) {
                correct++;
                if (observation.claimedBy() != null) claims.merge(observation.claimedBy(), 1L, Long::sum);
            }
        }
        return new Records.Progress(target, correct, observed, claims);
    }

    public synchronized List<Records.MaterialLine> materials(
            String projectId, Records.LayerSelection layers, long now) {
        Objects.requireNonNull(layers);
        Records.nonnegative(now);
        // Per item, slot 0 holds the required count and slot 1 the count already placed correctly.
        Map<String, long[]> totals = new TreeMap<>();
        var projectObservations = observations.getOrDefault(projectId, Map.of());
        for (var entry : project(projectId).targets()) {
            if (!layers.includes(entry.worldY())) continue;
            for (var item : entry.items().entrySet()) {
                var accumulator = totals.computeIfAbsent(item.getKey(), key -> new long[2]);
                accumulator[0] = Records.add(accumulator[0], item.getValue());
                if (correct(entry, projectObservations.get(entry.pos()))) {
                    accumulator[1] = Records.add(accumulator[1], item.getValue());
                }
            }
        }

        List<Records.MaterialLine> result = new ArrayList<>();
        for (var total : totals.entrySet()) {
            long online = 0, offline = 0, chest = 0;
            List<Records.StockLocation> locations = new ArrayList<>();
            // Every source holding a nonzero amount of the item is listed. Chest stock always
            // counts as usable. Player stock counts only while the owner is online, was seen
            // within the freshness window and the snapshot itself is that fresh; otherwise it
            // counts as offline.
            for (var source : sources.values()) {
                long amount = source.items().getOrDefault(total.getKey(), 0L);
                if (amount == 0) continue;
                var owner = actors.get(source.owner());
                boolean chestSource = source.type() == Records.SourceType.CHEST;
                long sourceAge = age(now, source.observedAt());
                boolean playerOnline = owner != null && owner.online()
                        && age(now, owner.lastSeen()) <= playerFreshnessMillis
                        && sourceAge <= playerFreshnessMillis;
                boolean usable = chestSource || playerOnline;
                if (usable) online = Records.add(online, amount); else offline = Records.add(offline, amount);
                if (chestSource) chest = Records.add(chest, amount);
                locations.add(new Records.StockLocation(
                        source.id(), source.type(), source.label(), source.owner(),
                        source.pos(), amount, usable, chestSource || !playerOnline,
                        source.observedAt(), sourceAge));
            }
            // Sorting by source id gives a stable order, since the HashMap has none.
            locations.sort(Comparator.comparing(Records.StockLocation::sourceId));
            long required = total.getValue()[0];
            long correct = total.getValue()[1];
            // Example: 10 required with 4 placed leaves 6 missing, and with 5 usable in stock the
            // last value is 1. When usable stock covers everything missing, the max keeps that
            // value at 0.
            long missing = required - correct;
            result.add(new Records.MaterialLine(
                    total.getKey(), required, correct, missing, online, offline, chest,
                    Math.max(0, missing - online), locations));
        }
        return List.copyOf(result);
    }

    /**
     * A timestamp at or after now gives an age of 0 instead of a negative one.
     */
    private static long age(long now, long observed) {
        return observed >= now ? 0 : now - observed;
    }
}
