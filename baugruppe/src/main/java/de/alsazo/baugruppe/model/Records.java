/*
 * Validates and normalizes the immutable records describing a build project: worlds, positions,
 * inventory sources, target blocks, observations, snapshot batches and the derived material and
 * progress views. Most compact constructors check their fields through the shared static helpers
 * (id, text, resource, state, itemMap, add). Any rejected value throws IllegalArgumentException,
 * or NullPointerException for required nulls, so a constructed instance has passed those checks.
 * Item maps become sorted unmodifiable maps without zero counts, and running sums are capped at
 * MAX_TOTAL. Player and chest source IDs are derived from owner, world and position, and a Source
 * whose ID differs from the derived one is rejected.
 */
package de.alsazo.baugruppe.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public final class Records {
    private Records() {
    }

    /**
     * MAX_QUANTITY caps a single item count, MAX_TOTAL caps every running sum built with add, and
     * MAX_TARGETS caps both target and observation list sizes.
     */
    public static final long MAX_QUANTITY = 1_000_000_000L;
    public static final long MAX_TOTAL = 1_000_000_000_000L;
    public static final int MAX_TARGETS = 2_000_000;
    /**
     * One to 128 letters, digits, underscores or hyphens, so a hyphenated UUID string fits.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * Lowercase namespace:path form; the path may contain slashes, the namespace may not.
     */
    private static final Pattern RESOURCE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    static String id(String value) {
        if (value == null || !ID.matcher(value).matches()) throw new IllegalArgumentException("Invalid identifier");
        return value;
    }

    /**
     * Returns the value unchanged, not trimmed; any ISO control character such as a tab or newline
     * is rejected.
     */
    static String text(String value, int maximum) {
        if (value == null || value.isBlank() || value.length() > maximum || value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid text");
        }
        return value;
    }

    static String resource(String value) {
        if (value == null || value.length() > 256 || !RESOURCE.matcher(value).matches()) throw new IllegalArgumentException("Invalid resource identifier");
        return value;
    }

    /**
     * Accepts the literal "unknown" or a resource ID with an optional bracketed property list. For
     * example, "minecraft:oak_stairs[facing=north]" splits at '[' into "minecraft:oak_stairs" and
     * "[facing=north]", which matches the property pattern. A second '[' or any text after ']'
     * fails that pattern.
     */
    static String state(String value) {
        text(value, 2048);
        if (value.equals("unknown")) return value;
        int bracket = value.indexOf('[');
        resource(bracket < 0 ? value : value.substring(0, bracket));
        if (bracket >= 0 && (!value.endsWith("]") || !value.substring(bracket).matches("\\[[a-z0-9_=,.-]*\\]"))) {
            throw new IllegalArgumentException("Invalid block state");
        }
        return value;
    }

    /**
     * Strips any property suffix at the first '[', so "minecraft:air[x=1]" still counts as air;
     * null and "unknown" give false.
     */
    public static boolean knownNonAir(String state) {
        return state != null && !state.equals("unknown") && !Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air").contains(state.split("\\[", 2)[0]);
    }

    static long nonnegative(long value) {
        if (value < 0) throw new IllegalArgumentException("Negative value");
        return value;
    }

    /**
     * Turns both long overflow and results above MAX_TOTAL into IllegalArgumentException, so
     * callers handle one exception type; add(MAX_TOTAL, 1) is rejected even though the long
     * addition succeeds.
     */
    static long add(long left, long right) {
        try {
            long result = Math.addExact(left, right);
            if (result > MAX_TOTAL) throw new IllegalArgumentException("Aggregate quantity too large");
            return result;
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("Quantity overflow", error);
        }
    }

    /**
     * Every key and count is checked and the counts are summed through add, so a map's total may
     * not exceed MAX_TOTAL. Zero counts are validated but left out: {"a:b"=0} yields an empty map.
     * The TreeMap orders entries by item ID.
     */
    public static Map<String, Long> itemMap(Map<String, Long> input) {
        Objects.requireNonNull(input, "items");
        if (input.size() > 65_536) throw new IllegalArgumentException("Too many item types");
        Map<String, Long> result = new TreeMap<>();
        long total = 0;
        for (var entry : input.entrySet()) {
            resource(entry.getKey());
            Long value = entry.getValue();
            if (value == null || value < 0 || value > MAX_QUANTITY) throw new IllegalArgumentException("Invalid item quantity");
            total = add(total, value);
            if (value != 0) result.put(entry.getKey(), value);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The length and control-character check runs before trim and lowercase, so " Host:25565 "
     * becomes "host:25565", and chestId uses this normalized form.
     */
    public record World(String server, String dimension) {
        public World {
            server = text(server, 255).trim().toLowerCase(Locale.ROOT);
            if (!server.matches("[a-z0-9.\\-:_\\[\\]]+")) throw new IllegalArgumentException("Invalid server");
            resource(dimension);
        }
    }

    /**
     * Inclusive bounds of ±30,000,000 horizontally and ±2,048 vertically.
     */
    public record Pos(int x, int y, int z) {
        public Pos {
            if (x < -30_000_000 || x > 30_000_000 || z < -30_000_000 || z > 30_000_000 || y < -2_048 || y > 2_048) {
                throw new IllegalArgumentException("Position out of bounds");
            }
        }
    }

    public record Actor(String id, String name, long lastSeen, boolean online) {
        public Actor {
            Records.id(id);
            text(name, 64);
            nonnegative(lastSeen);
        }
    }

    public enum SourceType { PLAYER, CHEST }

    public static String playerId(String uuid) { return "player:" + id(uuid); }

    /**
     * With server "s", dimension "minecraft:overworld" and position (1,64,-2), this gives
     * "chest:s|minecraft:overworld|1,64,-2".
     */
    public static String chestId(World world, Pos position) {
        Objects.requireNonNull(world);
        Objects.requireNonNull(position);
        return "chest:" + world.server + "|" + world.dimension + "|" + position.x + "," + position.y + "," + position.z;
    }

    /**
     * The long casts keep the coordinate differences from overflowing int. Because the half with
     * smaller x, or smaller z when x ties, is returned, both orderings give the same result:
     * (5,64,3) with (5,64,2) yields (5,64,2).
     */
    public static Pos canonicalChest(Pos first, Pos second) {
        Objects.requireNonNull(first);
        Objects.requireNonNull(second);
        if (first.y != second.y || Math.abs((long) first.x - second.x) + Math.abs((long) first.z - second.z) != 1) {
            throw new IllegalArgumentException("Double chest halves must be adjacent");
        }
        return first.x < second.x || first.x == second.x && first.z < second.z ? first : second;
    }

    /** A source ID is always one of playerId(owner) or chestId(world, block position). */
    public record Source(String id, SourceType type, String label, String owner, World world, Pos pos, Map<String, Long> items, long observedAt, long revision) {
        /**
         * For a player the owner must be the UUID, and pos may be null because it is not part of
         * the ID. A chest requires pos. Since the ID must equal the derived one, the player and
         * chest factories are the way to build valid instances.
         */
        public Source {
            Objects.requireNonNull(type);
            text(label, 128);
            Records.id(owner);
            Objects.requireNonNull(world);
            nonnegative(observedAt);
            nonnegative(revision);
            items = itemMap(items);
            String expected = type == SourceType.PLAYER ? playerId(owner) : chestId(world, Objects.requireNonNull(pos));
            if (!expected.equals(id)) throw new IllegalArgumentException("Noncanonical source ID");
        }

        public static Source player(String uuid, String name, World world, Map<String, Long> items, long observedAt, long revision) {
            return new Source(playerId(uuid), SourceType.PLAYER, name, uuid, world, null, items, observedAt, revision);
        }

        public static Source chest(String ownerUUID, String label, World world, Pos position, Map<String, Long> items, long observedAt, long revision) {
            return new Source(chestId(world, position), SourceType.CHEST, label, ownerUUID, world, position, items, observedAt, revision);
        }
    }

    public record Target(Pos pos, String state, Map<String, Long> items) {
        /**
         * state() alone would accept "unknown", so the knownNonAir check is what rejects unknown
         * and air states as targets.
         */
        public Target {
            Objects.requireNonNull(pos);
            Records.state(state);
            Map<String, Long> copy = itemMap(items);
            if (!knownNonAir(state)) throw new IllegalArgumentException("Invalid target");
            items = copy;
        }

        /**
         * Map.of rejects a null item, and a zero count produces an empty items map.
         */
        public Target(Pos pos, String state, String item, long count) {
            this(pos, state, Map.of(item, count));
        }

        public int worldY() { return pos.y; }
    }

    public record Project(String id, World world, long revision, List<Target> targets) {
        /**
         * Targets are deduplicated by position in first-seen order: identical repeats are dropped
         * and differing ones are rejected. The MAX_TARGETS check applies to the list before
         * deduplication. The total is kept only so that add can enforce MAX_TOTAL across the
         * project.
         */
        public Project {
            Records.id(id);
            Objects.requireNonNull(world);
            nonnegative(revision);
            Objects.requireNonNull(targets);
            if (targets.size() > MAX_TARGETS) throw new IllegalArgumentException("Too many targets");
            Map<Pos, Target> unique = new LinkedHashMap<>();
            long total = 0;
            for (Target target : targets) {
                Objects.requireNonNull(target);
                Target existing = unique.putIfAbsent(target.pos, target);
                if (existing != null && !existing.equals(target)) throw new IllegalArgumentException("Conflicting targets at one position");
                // Only the first occurrence of a position counts towards the aggregate limit
                if (existing == null) for (long count : target.items.values()) total = add(total, count);
            }
            targets = List.copyOf(unique.values());
        }
    }

    public record Observation(Pos pos, String state, boolean correct, String claimedBy, long observedAt) {
        public Observation {
            Objects.requireNonNull(pos);
            Records.state(state);
            nonnegative(observedAt);
            // claimedBy is optional, but when present it must be a valid identifier.
            if (claimedBy != null) id(claimedBy);
        }
        /**
         * False only for the literal "unknown" state.
         */
        public boolean known() { return !state.equals("unknown"); }
    }

    public record ObservationSet(String projectId, List<Observation> entries) {
        public ObservationSet {
            id(projectId);
            // List.copyOf rejects a null list or null elements and detaches the record from the
            // caller's list.
            entries = List.copyOf(entries);
            if (entries.size() > MAX_TARGETS) throw new IllegalArgumentException("Too many observations");
        }
    }

    public record SnapshotBatch(long sequence, World world, List<Source> sources, List<ObservationSet> observations) {
        public SnapshotBatch {
            // Sequence numbering starts at 1. A batch holds at most 4,096 sources and 1,024
            // observation sets.
            if (sequence <= 0) throw new IllegalArgumentException("Sequence must be positive");
            Objects.requireNonNull(world);
            sources = List.copyOf(sources);
            observations = List.copyOf(observations);
            if (sources.size() > 4_096 || observations.size() > 1_024) throw new IllegalArgumentException("Batch too large");
        }
    }

    public enum LayerMode { ALL, SINGLE, RANGE }

    public record LayerSelection(LayerMode mode, int minY, int maxY) {
        public LayerSelection {
            Objects.requireNonNull(mode);
            // RANGE may have minY equal to maxY. SINGLE requires them to be equal.
            if (minY > maxY || mode == LayerMode.SINGLE && minY != maxY) throw new IllegalArgumentException("Invalid layer selection");
        }

        public static LayerSelection all() { return new LayerSelection(LayerMode.ALL, Integer.MIN_VALUE, Integer.MAX_VALUE); }
        public static LayerSelection single(int y) { return new LayerSelection(LayerMode.SINGLE, y, y); }
        public static LayerSelection range(int minY, int maxY) { return new LayerSelection(LayerMode.RANGE, minY, maxY); }
        /**
         * ALL matches every y regardless of the stored bounds, which all() sets to the full int
         * range.
         */
        public boolean includes(int y) { return mode == LayerMode.ALL || y >= minY && y <= maxY; }
    }

    /**
     * No validation: every field is stored as given.
     */
    public record StockLocation(String sourceId, SourceType type, String label, String owner, Pos pos, long count, boolean available, boolean lastKnown, long observedAt, long ageMillis) {}

    public record MaterialLine(String itemId, long total, long placed, long needed, long available, long unavailablePlayers, long lastKnownChests, long missing, List<StockLocation> locations) {
        public MaterialLine {
            locations = List.copyOf(locations);
        }
    }

    public record Progress(long total, long correct, long observed, Map<String, Long> clientReportedCredits) {
        public Progress {
            // Map.copyOf gives an unmodifiable copy and rejects null keys or values.
            clientReportedCredits = Map.copyOf(clientReportedCredits);
        }
    }
}
