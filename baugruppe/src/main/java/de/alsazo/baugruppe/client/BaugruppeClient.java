/*
 * Connects the player's client to a shared building group on a relay service and keeps a bound
 * schematic plan, the player's stock and observed block states in sync with it.
 * onInitializeClient() loads settings and registers the F8 key, the commands, a block-use hook and
 * the HUD layers; after that, tick() drives polling, heartbeats, plan scanning and view rebuilds.
 * Most relay requests go through run() or submit(), which hold a shared busy flag that the action
 * guards and tick() check before starting more work, and they apply results on the client thread
 * through mc.execute. Group JSON from the relay passes through acceptGroup(), which also decides
 * whether the bound plan stays, reloads at a new revision or is cleared. Scanned block states
 * become observations that are queued in pending for heartbeat snapshots, and rebuildView() merges
 * them with relay data into the materials and progress that the getters expose.
 */
package de.alsazo.baugruppe.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import de.alsazo.baugruppe.model.GroupRoles;
import de.alsazo.baugruppe.model.MaterialLedger;
import de.alsazo.baugruppe.model.Records;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;

/**
 * One instance per client, published through INSTANCE in onInitializeClient so other client
 * classes can reach the group state; relay callbacks in this class re-enter through mc.execute
 * before they touch any field.
 */
public final class BaugruppeClient implements ClientModInitializer {
    public static BaugruppeClient INSTANCE;
    public ClientConfig config;
    public InventoryObserver observer;
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Every network call goes through this relay, and its connected and verified state gates most
     * public actions below.
     */
    private final RelayClient relay = new RelayClient();
    /**
     * Verifier for the bound plan; canFinishProject() and finishProject() depend on its ready
     * state and its evidence for the current plan revision.
     */
    private final CompletionVerifier completion = new CompletionVerifier();
    private Path directory;
    private KeyMapping menu;
    /**
     * busy is true while a run() or submit() request is in flight, and ready() and tick() start
     * nothing new meanwhile. configUsable goes false when settings failed to load, which blocks
     * saving and publishing. viewDirty asks tick() for a rebuild at the next 20-tick boundary.
     */
    private boolean busy, configUsable = true, viewDirty = true;
    /**
     * status is a supplier, so its text is looked up through Lang each time it is shown rather
     * than when it is set; handlers replace it rather than appending to it.
     */
    private Supplier<String> status = () -> Lang.t("baugruppe.text.press_f8_to_open_not_connected_yet_d9fbd3");
    /**
     * planId is empty when nothing is bound, "local" for a schematic loaded from disk, or the
     * relay project id of a shared plan; submit() and observe() use it to keep local observations
     * off the relay.
     */
    private String invite = "", planId = "";
    /**
     * tick counts client ticks and is the clock for nextPoll, nextHeartbeat and invite polling.
     * blockedFrame is the inventory generation whose snapshot was rejected, or -1 for none.
     * planRevision is the project revision the bound plan was loaded at.
     */
    private long tick, nextPoll, nextHeartbeat, blockedFrame = -1, planRevision;
    private JsonObject group = new JsonObject();
    private JsonArray groups = new JsonArray(), invites = new JsonArray();
    /**
     * Holds the group list together with per-group details; after each change groups is replaced
     * by its list() so the screen reads one array.
     */
    private final GroupDirectory groupDirectory = new GroupDirectory();
    /**
     * Group ids with a summary request in flight, so requestGroupSummary() keeps at most one
     * request per group open at a time.
     */
    private final Set<String> loadingGroupSummaries = new HashSet<>();
    private long nextInvitePoll;
    private LitematicaBridge.Plan plan;
    private List<Records.Target> targets = List.of();
    /**
     * Maps each world position of the bound plan to its expected cell; observe(),
     * placementIntent(), serverBlock() and the relay-observation filter use it to test membership.
     */
    private final Map<BlockPos, LitematicaBridge.Cell> cells = new HashMap<>();
    /**
     * Unsent observations per position, in first-insertion order because this is a LinkedHashMap;
     * re-observing a position replaces its value without moving it, so the heartbeat's 2,000 cap
     * sends the oldest positions first.
     */
    private final Map<BlockPos, Records.Observation> pending = new LinkedHashMap<>();
    /**
     * Every observation made on this client for the bound plan, local plans included;
     * rebuildView() lets these override older relay entries.
     */
    private final Map<BlockPos, Records.Observation> localObservations = new HashMap<>();
    /**
     * Last state key seen per position, so that an unchanged block does not produce a new
     * observation on every scan pass.
     */
    private final Map<BlockPos, String> scanned = new HashMap<>();
    /**
     * Positions the player just tried to place at, mapped to the tick at which the claim expires;
     * scan() skips them so that the server's block update can credit the player.
     */
    private final Map<BlockPos, Long> placementIntents = new HashMap<>();
    private int scanIndex;
    private List<Records.MaterialLine> materials = List.of();
    private Records.Progress progress = new Records.Progress(0, 0, 0, Map.of());
    private Map<String, long[]> areaProgress = Map.of();
    private Map<String, Long> placedBy = Map.of();
    // X,Z bounds of the bound placement.
    private int[] planBounds;
    /**
     * Last visible-layer label joined with the layer-only setting; tick() compares against it
     * every 20 ticks to mark the view dirty when the shown layers change.
     */
    private String layerSignature = "";
    /**
     * Wall-clock millis of the last group accepted from the relay.
     */
    private long lastGroupSync;
    private long materialRevision;
    /** Revision incremented on every view rebuild. */
    public long materialRevision() { return materialRevision; }
    // Temporary chest highlight; null until requested, expires after a minute.
    private Records.StockLocation focusedChest;
    /**
     * Group and world the highlight was set for; focusedChest() drops the highlight once either no
     * longer matches.
     */
    private String focusedGroup = "";
    private Records.World focusedWorld;
    /**
     * Millis until which the highlight stays valid.
     */
    private long focusUntil;
    /**
     * lastWorld is what tick() saw on its previous run and is used to detect world changes;
     * planWorld is the world the current plan was bound in.
     */
    private Records.World lastWorld, planWorld;
    /**
     * Inventory frame generations: the last one captureFrame() handled, and the last whose chest
     * contents a snapshot delivered; stock() uses the latter so that the same chest frame is not
     * sent twice.
     */
    private long capturedFrame = -1, sentChestFrame = -1;
    /**
     * Source revisions as they stood when the current frame was captured; stock() sends the
     * chest's revision from here rather than from newer group data.
     */
    private Map<String, Long> capturedRevisions = Map.of();
    /**
     * Discriminator for sessions that have neither a multiplayer server nor an integrated server;
     * it is random per launch, so such sessions never match one another.
     */
    private final String offlineWorld = "singleplayer-session:" + UUID.randomUUID();
    /**
     * Cache for world(): the last singleplayer save path and its hashed key, so the hash is
     * computed once per save.
     */
    private String singlePath = "", singleKey = "";

    /**
     * Settings come from config/baugruppe under the game directory; a failed load falls back to
     * defaults and clears configUsable, so saveConfig() refuses to write over the unreadable file.
     * The F8 mapping, the end-of-tick hook, the commands and the block-use hook are registered
     * here, and the HUD layers draw after the vanilla misc overlays.
     */
    @Override
    public void onInitializeClient() {
        INSTANCE = this;
        directory = mc.gameDirectory.toPath().resolve("config/baugruppe");
        try {
            config = ClientConfig.load(directory);
        } catch (Exception exception) {
            config = new ClientConfig();
            configUsable = false;
            status = () -> Lang.t("baugruppe.text.could_not_load_settings_100c82") + safe(exception);
        }
        observer = new InventoryObserver(mc);
        menu = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.baugruppe.open", KeyPlatform.type(), InputConstants.KEY_F8, KeyMapping.Category.register(Identifier.fromNamespaceAndPath("baugruppe", "main"))));
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        // /schemates, /baugruppe and /bg all open the screen; only /bg has the mark subcommand,
        // which marks the container in the crosshair with the default chest label.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> {
            dispatcher.register(ClientCommands.literal("schemates").executes(context -> {
                open();
                return 1;
            }));
            dispatcher.register(ClientCommands.literal("baugruppe").executes(context -> {
                open();
                return 1;
            }));
            dispatcher.register(ClientCommands.literal("bg").executes(context -> {
                open();
                return 1;
            }).then(ClientCommands.literal("mark").executes(context -> {
                markTarget(Lang.t("baugruppe.text.chest_9fefaf"));
                return 1;
            })));
        });
        // Right-clicking a chest, barrel or shulker box tells the observer which container is
        // being opened. containerPosition() normalises the position so that both halves of a
        // double chest report the same one, and PASS leaves normal interaction untouched.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level.isClientSide() && player == mc.player) {
                BlockPos position = containerPosition(hit.getBlockPos());
                if (position != null) observer.targetOpened(position);
            }
            return InteractionResult.PASS;
        });
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS,
                Identifier.fromNamespaceAndPath("baugruppe", "group"), (drawContext, frame) -> {
                    GroupHud.render(drawContext);
                    AreaMarkers.hud(drawContext);
                    ChestMarkers.hud(drawContext);
                    NoteMarkers.hud(drawContext);
                });
        ChestMarkers.register();
        AreaMarkers.register();
        NoteMarkers.register();
        Breeder.register();
        MobCounter.register();
    }

    public boolean busy() { return busy; }
    public String status() { return status.get(); }
    public String inviteCode() { return invite; }
    public String actorId() { return relay.actor(); }
    public JsonObject group() { return group; }
    public JsonArray groups() { return groups; }
    public long groupsRevision() { return groupDirectory.revision(); }
    /**
     * Empty unless a plan is bound and the player is in the world it was bound in, so a plan left
     * behind in another dimension counts as not shown.
     */
    public String shownProjectId() { return plan != null && Objects.equals(world(), planWorld) ? planId : ""; }

    /**
     * Clears the bound plan and the project selection but keeps config.group, so the group stays
     * loaded; ignored while a request is in flight.
     */
    public void hideProject() {
        if (busy) return;
        clearPlan();
        config.project = "";
        saveConfig();
        status = () -> Lang.t("baugruppe.text.group_hologram_hidden_selected_group_unchanged_45f37a");
    }

    /**
     * Fetches one group's details outside run(), so it neither sets nor checks busy. The actor and
     * relay address are captured first. If either has changed when the answer arrives, if the
     * group has left the list, or if the returned id differs, the response is dropped instead of
     * being written into the directory.
     */
    public void requestGroupSummary(String groupId) {
        long now = System.currentTimeMillis();
        if (!relay.connected() || loadingGroupSummaries.contains(groupId) || !groupDirectory.needsDetails(groupId, now)) return;
        groupDirectory.requested(groupId, now);
        loadingGroupSummaries.add(groupId);
        String actor = actorId();
        String server = config.relay;
        relay.call("GET", "groups/" + RelayClient.part(groupId), null).whenComplete((result, exception) -> mc.execute(() -> {
            loadingGroupSummaries.remove(groupId);
            if (exception != null || !actor.equals(actorId()) || !server.equals(config.relay)
                    || find(groups, groupId).isEmpty()) return;
            JsonObject updated = Wire.object(result, "group");
            if (!groupId.equals(Wire.text(updated, "id", ""))) return;
            groupDirectory.state(updated, actorId(), System.currentTimeMillis());
            groups = groupDirectory.list();
        }));
    }
    public JsonArray invites() { return invites; }
    public boolean verified() { return relay.verified(); }
    /**
     * Looks this actor up in the members array; an actor who is not listed, or is listed without a
     * role, counts as "member".
     */
    public String role() {
        for (JsonElement member : members())
            if (member.isJsonObject() && Wire.text(member.getAsJsonObject(), "id", "").equals(actorId()))
                return Wire.text(member.getAsJsonObject(), "role", "member");
        return "member";
    }

    public boolean canManage() { return GroupRoles.manages(role()); }

    /**
     * A completed project can never be moved; otherwise GroupRoles.moves decides from the role and
     * from whether this actor created the project.
     */
    public boolean canMoveProject(JsonObject project) {
        return !completed(project) && GroupRoles.moves(role(), actorId().equals(Wire.text(project, "createdBy", "")));
    }
    public long lastGroupSync() { return lastGroupSync; }

    /**
     * Returns the highlight only while it is unexpired and the group, world and marked source it
     * was set for still match; the first failed check clears it until locateChest() is called
     * again.
     */
    public Records.StockLocation focusedChest() {
        if (focusedChest == null) return null;
        if (System.currentTimeMillis() < focusUntil && focusedGroup.equals(config.group)
                && Objects.equals(focusedWorld, world())
                && !find(sources(), focusedChest.sourceId()).isEmpty()) return focusedChest;
        focusedChest = null;
        return null;
    }

    /**
     * Only marked chests that have a position and whose source lies in the current world can be
     * highlighted; anything else returns false without changing the highlight.
     */
    public boolean locateChest(Records.StockLocation location) {
        if (location.type() != Records.SourceType.CHEST || location.pos() == null || world() == null) return false;
        JsonObject source = find(sources(), location.sourceId());
        if (source.isEmpty() || !world().equals(Wire.GSON.fromJson(source.get("world"), Records.World.class))) return false;
        focusedChest = location;
        focusedGroup = config.group;
        focusedWorld = world();
        // For example, locating at millis 1,000,000 keeps the highlight until 1,060,000.
        focusUntil = System.currentTimeMillis() + 60_000L;
        status = () -> Lang.t("baugruppe.storage.highlighted", location.label());
        return true;
    }
    public JsonArray projects() { return Wire.array(group, "projects"); }
    public JsonArray members() { return Wire.array(group, "members"); }
    public JsonArray sources() { return Wire.array(group, "sources"); }

    public JsonObject selectedProject() { return find(projects(), config.project); }

    /**
     * A project without a status field counts as active.
     */
    public static boolean completed(JsonObject project) {
        return Wire.text(project, "status", "active").equals("completed");
    }

    public boolean canEditProject(JsonObject project) {
        return canManage() || actorId().equals(Wire.text(project, "createdBy", ""));
    }

    public String verificationStatus() { return completion.status(); }

    /**
     * Finishing needs an idle client, this project shown in this world, edit rights, and a
     * verifier that has finished for exactly this plan and revision.
     */
    public boolean canFinishProject(String projectId) {
        return !busy && projectId.equals(shownProjectId())
                && canEditProject(find(projects(), projectId)) && completion.ready(plan, planRevision);
    }

    /**
     * Before verification starts, the local schematic file is hashed and compared with the
     * project's schematicHash, so the verifier never checks against a file that differs from the
     * group's copy.
     */
    public void checkProject(String projectId) {
        if (!groupReady() || plan == null || !projectId.equals(shownProjectId())) {
            status = () -> Lang.t("baugruppe.text.first_display_this_build_in_the_matching_world_a444c8");
            return;
        }
        JsonObject project = find(projects(), projectId);
        if (completed(project)) {
            status = () -> Lang.t("baugruppe.text.reopen_the_completed_build_first_d211ce");
            return;
        }
        try {
            if (!hash(Files.readAllBytes(plan.file())).equals(Wire.text(project, "schematicHash", "")))
                throw Lang.state(() -> Lang.t("baugruppe.text.the_saved_file_does_not_match_the_group_s_schematic_e146b3"));
            completion.start(plan, planRevision, Wire.text(project, "schematicHash", ""));
            status = () -> Lang.t("baugruppe.text.full_verifier_and_exact_block_state_check_started_05d9ff");
        } catch (Exception exception) {
            status = () -> safe(exception);
        }
    }

    /**
     * completion.tick() runs first so that readiness reflects the verifier's latest step. The
     * request carries the plan revision and the verifier's evidence, and any exception while
     * building it ends up in status.
     */
    public void finishProject(String projectId) {
        if (!groupReady()) return;
        completion.tick();
        if (!canFinishProject(projectId)) {
            status = () -> Lang.t("baugruppe.text.completion_locked_ac555e") + completion.status();
            return;
        }
        try {
            JsonObject body = new JsonObject();
            body.addProperty("status", "completed");
            body.addProperty("revision", planRevision);
            body.add("verification", completion.evidence(plan, planRevision));
            setProjectStatus(projectId, body, false);
        } catch (Exception exception) {
            status = () -> safe(exception);
        }
    }

    /**
     * Only completed projects that this actor may edit are reopened; the request sends the
     * project's revision from the group data, or 0 when it is missing.
     */
    public void reopenProject(String projectId) {
        if (!groupReady()) return;
        JsonObject project = find(projects(), projectId);
        if (project.isEmpty() || !completed(project) || !canEditProject(project)) return;
        JsonObject body = new JsonObject();
        body.addProperty("status", "active");
        body.addProperty("revision", Wire.number(project, "revision", 0));
        setProjectStatus(projectId, body, true);
    }

    /**
     * Chains two requests: the status PATCH, then a fresh group GET whose result goes through
     * acceptGroup(). The nested run() works because run() clears busy before calling the success
     * handler. If the selected group changed in between, the follow-up is skipped; after a reopen
     * the project is activated again so its hologram returns.
     */
    private void setProjectStatus(String projectId, JsonObject body, boolean reopen) {
        String expectedGroup = config.group;
        run(relay.call("PATCH", path() + "/projects/" + RelayClient.part(projectId) + "/status", body), result -> {
            if (!expectedGroup.equals(config.group)) return;
            run(relay.call("GET", path(), null), updated -> {
                acceptGroup(Wire.object(updated, "group"));
                status = () -> reopen ? Lang.t("baugruppe.text.build_reopened_for_the_group_792340")
                        : Lang.t("baugruppe.text.build_completed_for_the_whole_group_coordinates_and_file_9465f3");
                if (reopen && world() != null) activateProject(projectId);
            });
        });
    }
    public LitematicaBridge.Plan currentPlan() { return plan; }
    public List<Records.MaterialLine> materials() { return materials; }
    public Records.Progress progress() { return progress; }
    public Map<String, long[]> areaProgress() { return areaProgress; }
    public Map<String, Long> placedBy() { return placedBy; }
    /**
     * Uses the same world check as shownProjectId(): null when nothing is shown here.
     */
    public int[] planBounds() { return plan == null || !Objects.equals(world(), planWorld) ? null : planBounds; }
    // Areas of the SHOWN schematic, lowest layer first; empty when the shown plan isn't the selected project.
    public List<JsonObject> areas() {
        List<JsonObject> result = new ArrayList<>();
        JsonObject project = selectedProject();
        // Claims is an object keyed by claim id; values that are not objects are skipped.
        if (project.isEmpty() || !planId.equals(config.project) || !project.has("claims")
                || !project.get("claims").isJsonObject()) return result;
        for (var entry : project.getAsJsonObject("claims").entrySet())
            if (entry.getValue().isJsonObject()) result.add(entry.getValue().getAsJsonObject());
        // A claim without minY sorts as 0.
        result.sort(Comparator.comparingLong(area -> Wire.number(area, "minY", 0)));
        return result;
    }
    /**
     * Actors no longer among the members get the former-member label; listed members without a
     * name get the generic player label.
     */
    public String memberName(String actorId) {
        JsonObject member = find(members(), actorId);
        return member.isEmpty() ? Lang.t("baugruppe.text.former_member_d235db")
                : Wire.text(member, "name", Lang.t("baugruppe.text.player_f43031"));
    }
    /** Deterministic color per member. */
    public static int memberColor(String actorId) {
        int[] palette = {0xFF8B5CF6, 0xFF22C55E, 0xFFF59E0B, 0xFF3B82F6, 0xFFEC4899, 0xFF14B8A6, 0xFFEF4444, 0xFFA3E635};
        // floorMod keeps the index in 0..7 even for negative hash codes: a hash of -3 gives index
        // 5, where % would give -3 and fail on the array.
        return palette[Math.floorMod(actorId.hashCode(), palette.length)];
    }

    /**
     * The two heights may arrive in either order; y1 = 70 and y2 = 64 are sent as minY 64 and maxY
     * 70. The claim is posted against config.project, and the refresh brings the new area into
     * areas().
     */
    public void reserveArea(int y1, int y2) {
        if (!groupReady() || selectedProject().isEmpty()) {
            status = () -> Lang.t("baugruppe.text.activate_a_shared_build_first_ddf8fa");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("minY", Math.min(y1, y2));
        body.addProperty("maxY", Math.max(y1, y2));
        run(relay.call("POST", path() + "/projects/" + RelayClient.part(config.project) + "/claims", body), result -> {
            status = () -> Lang.t("baugruppe.text.area_y_595ace") + Math.min(y1, y2) + "\u2013" + Math.max(y1, y2)
                    + Lang.t("baugruppe.text.reserved_a_note_for_your_group_8f797a");
            refresh();
        });
    }

    /**
     * Without a selected project this returns without a message; on success the group is refreshed
     * so the claim disappears from areas().
     */
    public void releaseArea(String claimId) {
        if (!groupReady() || selectedProject().isEmpty()) return;
        run(relay.call("DELETE", path() + "/projects/" + RelayClient.part(config.project)
                + "/claims/" + RelayClient.part(claimId), null), result -> {
            status = () -> Lang.t("baugruppe.text.area_released_fb247f");
            refresh();
        });
    }

    /**
     * Identifies the current world as a discriminator plus a dimension id: the server address in
     * multiplayer, "singleplayer:" plus the SHA-256 of the normalised save path in singleplayer,
     * or the per-launch random id otherwise. Two dimensions of one server give different values,
     * so plans, sources and observations never cross dimensions. Returns null when no level is
     * loaded.
     */
    public Records.World world() {
        if (mc.level == null) return null;
        String discriminator;
        if (mc.getCurrentServer() != null) discriminator = mc.getCurrentServer().ip;
        else if (mc.getSingleplayerServer() != null) {
            String path = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().toString();
            if (!path.equals(singlePath)) {
                try {
                    singleKey = "singleplayer:" + hash(path.getBytes(StandardCharsets.UTF_8));
                    singlePath = path;
                } catch (Exception exception) {
                    throw Lang.state(() -> "SHA-256 unavailable", exception);
                }
            }
            discriminator = singleKey;
        } else discriminator = offlineWorld;
        return new Records.World(discriminator, mc.level.dimension().identifier().toString());
    }

    /**
     * Starts a connection attempt when needed and shows the screen at once; the connection
     * completes in the background and updates status.
     */
    public void open() {
        autoConnect();
        mc.setScreenAndShow(new BaugruppeScreen(this));
    }

    public void uiChanged() { viewDirty = true; }

    public void toggleHud() {
        config.groupHud = !config.groupHud;
        saveConfig();
    }

    /**
     * Also marks the view dirty, because material totals depend on which layers are counted.
     */
    public void toggleLayerMaterials() {
        config.visibleLayersOnly = !config.visibleLayersOnly;
        saveConfig();
        viewDirty = true;
    }

    /**
     * All persistence goes through here. While configUsable is false it writes nothing and reports
     * that; a failed write only changes status.
     */
    public void saveConfig() {
        if (!configUsable) {
            status = () -> Lang.t("baugruppe.text.fix_the_invalid_settings_first_the_original_file_is_pres_572ddc");
            return;
        }
        try {
            config.save();
        } catch (Exception exception) {
            status = () -> Lang.t("baugruppe.text.could_not_save_5df942") + safe(exception);
        }
    }

    /**
     * The relay address is validated before anything is saved or sent, and joinMojang is passed as
     * a callback together with the client key and player name. On success all group, invite and
     * plan state from any earlier connection is dropped before loadGroups() fills it again.
     */
    public void connect() {
        if (busy || !configUsable) return;
        try {
            RelayClient.validate(config.relay);
            saveConfig();
            run(relay.connect(config.relay, config.clientKey, mc.getGameProfile().name(), this::joinMojang), result -> {
                group = new JsonObject();
                groupDirectory.clear();
                groups = new JsonArray();
                invite = "";
                clearPlan();
                status = () -> relay.verified()
                        ? Lang.t("baugruppe.text.connected_choose_a_group_create_one_or_accept_an_invitat_5a3422")
                        : Lang.t("baugruppe.text.connected_without_account_verification_name_invitations_ad5f6c");
                loadGroups();
            });
        } catch (Exception exception) {
            status = () -> safe(exception);
        }
    }

    // Connects on demand when not connected yet.
    public void autoConnect() { if (!relay.connected()) connect(); }
    public boolean connected() { return relay.connected(); }

    public void reloadGroups() {
        if (!busy && relay.connected()) loadGroups();
    }

    /**
     * GroupDirectory.selection picks the group to load from the list and the remembered
     * config.group. With a pick, selectGroup() loads it; with none, any stale group and project
     * selection are cleared and invitations are fetched instead.
     */
    private void loadGroups() {
        run(relay.call("GET", "groups", null), result -> {
            groupDirectory.replace(Wire.array(result, "groups"));
            groups = groupDirectory.list();
            String selected = GroupDirectory.selection(groups, config.group);
            if (!selected.isEmpty()) selectGroup(selected);
            else {
                if (!group.isEmpty() || !config.group.isEmpty()) {
                    group = new JsonObject();
                    config.group = "";
                    config.project = "";
                    clearPlan();
                    saveConfig();
                }
                loadInvites();
            }
        });
    }

    /**
     * Performs the session-service join for the given server id with this user's profile id and
     * access token; it returns true only when that call finishes without throwing.
     */
    private boolean joinMojang(String serverId) {
        try {
            var user = mc.getUser();
            mc.services().sessionService().joinServer(user.getProfileId(), user.getAccessToken(), serverId);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * nextInvitePoll moves 200 ticks ahead before the busy check, so a poll skipped while busy
     * waits a full interval. Invitations whose groupId was missing from the previous list set the
     * status, and with several new ones the last wins. The stored list is then replaced by the
     * fresh one.
     */
    private void loadInvites() {
        nextInvitePoll = tick + 200;
        if (busy || !relay.connected()) return;
        run(relay.call("GET", "invites", null), result -> {
            JsonArray fresh = Wire.array(result, "invites");
            for (JsonElement element : fresh) {
                JsonObject invite = element.getAsJsonObject();
                if (find(invites, "groupId", Wire.text(invite, "groupId", "")).isEmpty())
                    status = () -> Lang.t("baugruppe.text.new_invitation_from_57c940")
                            + Wire.text(invite, "by", "?") + Lang.t("baugruppe.text.to_d9de4e")
                            + Wire.text(invite, "groupName", Lang.t("baugruppe.text.group_b4c022"))
                            + Lang.t("baugruppe.text.open_groups_86bbf0");
            }
            invites = fresh;
        });
    }

    /**
     * The accepted group replaces the current one through acceptGroup(), then reloadGroupList()
     * refreshes the group list without rebinding the plan.
     */
    public void acceptInvite(String id) {
        if (!ready()) return;
        run(relay.call("POST", "invites/" + RelayClient.part(id) + "/accept", null), result -> {
            invites = without(invites, id);
            acceptGroup(Wire.object(result, "group"));
            status = () -> Lang.t("baugruppe.text.invitation_accepted_welcome_to_2557ff")
                    + Wire.text(group, "name", Lang.t("baugruppe.text.group_b4c022")) + "\u201c";
            reloadGroupList();
        });
    }

    public void declineInvite(String id) {
        if (!ready()) return;
        run(relay.call("DELETE", "invites/" + RelayClient.part(id), null), result -> {
            invites = without(invites, id);
            status = () -> Lang.t("baugruppe.text.invitation_declined_01c158");
        });
    }

    // Invites a player by exact Minecraft name.
    public void invitePlayer(String playerName) {
        if (!groupReady()) return;
        String name = playerName.trim();
        // The name is trimmed and must then be 1 to 16 letters, digits or underscores; anything
        // else is refused locally without a request.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            status = () -> Lang.t("baugruppe.text.invalid_player_name_0221e6");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        run(relay.call("POST", path() + "/invites", body), result -> {
            status = () -> "\u201e" + Wire.text(Wire.object(result, "invite"), "name", name)
                    + Lang.t("baugruppe.text.invited_they_will_see_it_when_opening_baugruppe_d27ad6");
            refresh();
        });
    }

    public void cancelInvite(String inviteId) {
        if (!groupReady()) return;
        run(relay.call("DELETE", path() + "/invites/" + RelayClient.part(inviteId), null), result -> {
            status = () -> Lang.t("baugruppe.text.invitation_withdrawn_211fc9");
            refresh();
        });
    }

    public void setRole(String targetId, String role) {
        if (!groupReady()) return;
        JsonObject body = new JsonObject();
        body.addProperty("role", role);
        run(relay.call("PATCH", path() + "/members/" + RelayClient.part(targetId), body), result -> {
            acceptGroup(Wire.object(result, "group"));
            status = () -> role.equals("admin") ? Lang.t("baugruppe.text.promoted_to_admin_756d82")
                    : Lang.t("baugruppe.text.changed_to_member_69da02");
        });
    }

    public void transferOwner(String newOwnerId) {
        if (!groupReady()) return;
        JsonObject body = new JsonObject();
        body.addProperty("actorId", newOwnerId);
        run(relay.call("POST", path() + "/owner", body), result -> {
            acceptGroup(Wire.object(result, "group"));
            status = () -> Lang.t("baugruppe.text.founder_role_transferred_you_are_now_an_admin_ff393d");
        });
    }

    /**
     * The name is read before the request because the group object is emptied on success.
     */
    public void deleteGroup() {
        if (!groupReady()) return;
        String name = Wire.text(group, "name", Lang.t("baugruppe.text.group_b4c022"));
        run(relay.call("DELETE", path(), null), result -> {
            group = new JsonObject();
            config.group = "";
            config.project = "";
            clearPlan();
            saveConfig();
            status = () -> Lang.t("baugruppe.text.group_6dbc0d") + name + Lang.t("baugruppe.text.deleted_b05ac2");
            loadGroups();
        });
    }

    // Refreshes the group list without rebinding the active plan, unlike acceptGroup().
    private void reloadGroupList() {
        if (relay.connected()) relay.call("GET", "groups", null).whenComplete((result, error) -> mc.execute(() -> {
            if (error != null) return;
            groupDirectory.replace(Wire.array(result, "groups"));
            groups = groupDirectory.list();
            viewDirty = true;
        }));
    }

    /**
     * Filters on the groupId field, so every invitation for that group is removed from the
     * returned copy.
     */
    private static JsonArray without(JsonArray source, String id) {
        JsonArray result = new JsonArray();
        for (JsonElement element : source)
            if (!Wire.text(element.getAsJsonObject(), "groupId", "").equals(id)) result.add(element);
        return result;
    }

    /**
     * Runs the action at once when connected; otherwise it connects first and runs the action from
     * the connect callback. Unlike connect(), it does not reset group state on success.
     */
    private void withConnection(Runnable action) {
        if (relay.connected()) {
            action.run();
            return;
        }
        if (busy || !configUsable) return;
        try {
            RelayClient.validate(config.relay);
            saveConfig();
            status = () -> Lang.t("baugruppe.text.connecting_to_the_group_service_1a3208");
            run(relay.connect(config.relay, config.clientKey, mc.getGameProfile().name(), this::joinMojang), result -> action.run());
        } catch (Exception exception) {
            status = () -> safe(exception);
        }
    }

    /**
     * The invite code arrives only in this response and is kept in invite so the screen can show
     * it.
     */
    public void createGroup(String name) {
        withConnection(() -> {
            if (!ready()) return;
            JsonObject body = new JsonObject();
            body.addProperty("name", name.trim());
            run(relay.call("POST", "groups", body), result -> {
                invite = Wire.text(result, "inviteCode", "");
                acceptGroup(Wire.object(result, "group"));
                status = () -> Lang.t("baugruppe.text.group_created_invite_friends_using_invite_df6852");
            });
        });
    }

    public void joinGroup(String code) {
        withConnection(() -> {
            if (!ready()) return;
            JsonObject body = new JsonObject();
            body.addProperty("inviteCode", code.trim());
            run(relay.call("POST", "groups/join", body), result -> {
                invite = "";
                acceptGroup(Wire.object(result, "group"));
                status = () -> Lang.t("baugruppe.text.joined_group_ed48d9");
            });
        });
    }

    public void selectGroup(String id) { selectGroup(id, () -> {}); }

    /**
     * loaded runs only after acceptGroup() has applied the group, so callers can act on the new
     * selection.
     */
    public void selectGroup(String id, Runnable loaded) {
        if (!ready()) return;
        run(relay.call("GET", "groups/" + RelayClient.part(id), null), result -> {
            invite = "";
            acceptGroup(Wire.object(result, "group"));
            status = () -> Lang.t("baugruppe.text.group_loaded_choose_a_build_under_builds_b3b27a");
            loaded.run();
        });
    }

    /**
     * Switching to a different group id drops the plan, the project selection and all frame
     * markers, so nothing from the old group is submitted to the new one. The group is then
     * stored, merged into the directory and persisted, and the next poll is pushed back.
     */
    private void acceptGroup(JsonObject value) {
        String id = Wire.text(value, "id", "");
        if (!id.equals(config.group)) {
            clearPlan();
            config.project = "";
            blockedFrame = -1;
            capturedFrame = -1;
            sentChestFrame = -1;
        }
        group = value;
        lastGroupSync = System.currentTimeMillis();
        groupDirectory.state(group, actorId(), lastGroupSync);
        groups = groupDirectory.list();
        config.group = id;
        saveConfig();
        viewDirty = true;
        // 40 ticks is two seconds at the normal tick rate.
        nextPoll = tick + 40;
        if (!config.project.isEmpty()) {
            JsonObject project = selectedProject();
            // A missing or completed selection must not leave its hologram or material target visible here.
            if (project.isEmpty() || completed(project)) {
                clearPlan();
                config.project = "";
                saveConfig();
            } else if (plan != null && planId.equals(config.project)
                    && Wire.number(project, "revision", 0) != planRevision) {
                // The selected project changed revision; reload it with its new placement.
                Path schematic = plan.file();
                clearPlan();
                try {
                    // The same file is reloaded with the new origin, rotation and mirror. For
                    // example, a plan bound at revision 3 reloads when the group reports revision
                    // 4. If the reload fails, no plan stays bound, because clearPlan() already
                    // ran.
                    bind(LitematicaBridge.load(schematic, config.project, origin(project),
                            rotation(project), mirror(project)), config.project, Wire.number(project, "revision", 1));
                } catch (Exception exception) {
                    status = () -> Lang.t("baugruppe.text.could_not_load_the_new_placement_7004bc") + safe(exception);
                }
            }
        }
    }

    public void rotateInvite() {
        if (!groupReady()) return;
        run(relay.call("POST", path() + "/invite", new JsonObject()), result -> {
            invite = Wire.text(result, "inviteCode", "");
            status = () -> Lang.t("baugruppe.text.new_invitation_created_the_previous_code_is_invalid_3d82a4");
        });
    }

    /**
     * Removing oneself is treated as leaving: local group and project state are cleared and the
     * group list is reloaded; removing anyone else only refreshes the group.
     */
    public void removeMember(String actorId) {
        if (!groupReady()) return;
        run(relay.call("DELETE", path() + "/members/" + RelayClient.part(actorId), null), result -> {
            status = () -> Lang.t("baugruppe.text.member_removed_fedd35");
            if (actorId.equals(actorId())) {
                group = new JsonObject();
                config.group = "";
                config.project = "";
                clearPlan();
                saveConfig();
                loadGroups();
            } else refresh();
        });
    }

    /**
     * Shares the schematic currently selected in the bridge. The file bytes are size-checked,
     * hashed and sent base64-encoded with the placement, the required materials and the cell
     * count. The world is captured first, and the new project is bound only if the player is still
     * in that world when the answer arrives.
     */
    public void shareSelected(String name) {
        if (!groupReady() || world() == null) return;
        try {
            Records.World observedWorld = world();
            LitematicaBridge.Plan selected = LitematicaBridge.selected();
            byte[] bytes = Files.readAllBytes(selected.file());
            if (bytes.length > LitematicaBridge.MAX_COMPRESSED)
                throw Lang.argument(() -> Lang.t("baugruppe.text.schematic_exceeds_16_mib_5f9310"));
            JsonObject body = new JsonObject();
            body.addProperty("name", name.trim());
            body.add("world", Wire.json(world()));
            body.add("origin", Wire.json(Wire.pos(selected.placement().getOrigin())));
            body.addProperty("rotation", selected.placement().getRotation().name());
            body.addProperty("mirror", selected.placement().getMirror().name());
            body.addProperty("schematicHash", hash(bytes));
            body.addProperty("schematicName", selected.file().getFileName().toString());
            body.addProperty("schematicBase64", Base64.getEncoder().encodeToString(bytes));
            body.add("required", Wire.GSON.toJsonTree(selected.required()));
            body.addProperty("total", selected.cells().size());
            run(relay.call("POST", path() + "/projects", body), result -> {
                JsonObject project = Wire.object(result, "project");
                if (Objects.equals(observedWorld, world())) {
                    config.project = Wire.text(project, "id", "");
                    bind(selected, config.project, Wire.number(project, "revision", 1));
                    saveConfig();
                }
                status = () -> Lang.t("baugruppe.text.schematic_shared_group_members_can_now_load_it_3fd42d");
                refresh();
            });
        } catch (Exception exception) {
            status = () -> safe(exception);
        }
    }

    /**
     * Downloads a shared project's schematic and binds it with the project's placement. A missing
     * project yields an empty object, which completed() reads as active, so it falls through to
     * the world check and is refused there.
     */
    public void activateProject(String projectId) {
        if (!groupReady() || world() == null) return;
        JsonObject project = find(projects(), projectId);
        if (completed(project)) {
            status = () -> Lang.t("baugruppe.text.this_build_is_complete_reopen_it_under_completed_9b53c1");
            return;
        }
        if (project.isEmpty() || !world().equals(Wire.GSON.fromJson(project.get("world"), Records.World.class))) {
            status = () -> Lang.t("baugruppe.text.this_schematic_belongs_to_another_server_or_dimension_3c74d5");
            return;
        }
        Records.World observedWorld = world();
        String observedGroup = config.group;
        String schematicHash = Wire.text(project, "schematicHash", "");
        long revision = Wire.number(project, "revision", 1);
        run(relay.call("GET", path() + "/projects/" + RelayClient.part(projectId)
                + "/schematic", null), result -> {
            try {
                // The answer is discarded if the group or the world changed during the download.
                if (!config.group.equals(observedGroup) || !Objects.equals(observedWorld, world())) return;
                byte[] bytes = Base64.getDecoder().decode(Wire.text(result, "base64", ""));
                // The bytes must fit the size limit, the stored hash must be 64 lowercase hex
                // digits as hash() produces, and both the computed hash and the response's sha256
                // must equal it.
                if (bytes.length > LitematicaBridge.MAX_COMPRESSED || !schematicHash.matches("[a-f0-9]{64}")
                        || !schematicHash.equals(hash(bytes)) || !schematicHash.equals(Wire.text(result, "sha256", "")))
                    throw Lang.argument(() -> Lang.t("baugruppe.text.the_schematic_checksum_does_not_match_b80457"));
                // Cached per group under the config directory and named by hash, so a re-download
                // of the same file overwrites the same path.
                Path cacheDirectory = directory.resolve("shared").resolve(observedGroup);
                Files.createDirectories(cacheDirectory);
                Path cached = cacheDirectory.resolve(schematicHash + ".litematic");
                Files.write(cached, bytes);
                config.project = projectId;
                bind(LitematicaBridge.load(cached, projectId, origin(project), rotation(project), mirror(project)), projectId, revision);
                saveConfig();
                status = () -> Lang.t("baugruppe.text.schematic_loaded_layers_and_materials_are_in_the_menu_511c0d");
            } catch (Exception exception) {
                status = () -> Lang.t("baugruppe.text.could_not_load_75a7eb") + safe(exception);
            }
        });
    }

    /**
     * Relative paths resolve under the game directory's schematics folder. The plan is bound as
     * "local" at revision 0 and config.project is cleared, so acceptGroup() does not treat it as
     * the selected shared project and submit() keeps its observations off the relay.
     */
    public void loadLocal(String rawPath, BlockPos origin) {
        if (busy || world() == null) return;
        try {
            Path schematic = Path.of(rawPath);
            if (!schematic.isAbsolute()) schematic = mc.gameDirectory.toPath().resolve("schematics").resolve(schematic).normalize();
            bind(LitematicaBridge.loadLocal(schematic, origin), "local", 0);
            config.project = "";
            saveConfig();
            status = () -> Lang.t("baugruppe.text.local_schematic_loaded_keep_it_selected_in_litematica_to_1d9017");
        } catch (Exception exception) {
            status = () -> safe(exception);
        }
    }

    /**
     * Sends the selected project's current revision with the new placement; the moved position
     * reaches this client through refresh() and the revision check in acceptGroup().
     */
    public void moveProject(BlockPos origin, Rotation rotation, Mirror mirror) {
        if (!groupReady() || selectedProject().isEmpty()) return;
        if (!canMoveProject(selectedProject())) {
            status = () -> Lang.t("baugruppe.role.move_denied");
            return;
        }
        JsonObject body = new JsonObject();
        body.add("origin", Wire.json(Wire.pos(origin)));
        body.addProperty("rotation", rotation.name());
        body.addProperty("mirror", mirror.name());
        body.addProperty("revision", Wire.number(selectedProject(), "revision", 0));
        run(relay.call("PATCH", path() + "/projects/" + RelayClient.part(config.project), body), result -> {
            status = () -> Lang.t("baugruppe.text.shared_position_updated_bf5f0d");
            refresh();
        });
    }

    /**
     * Marking needs a container in the crosshair, a current inventory snapshot and sharing
     * switched on. The submitted sources are the current stock with any chest entries removed,
     * plus the new chest with no items and revision 0; its contents follow once the container is
     * opened and captured.
     */
    public void markTarget(String label) {
        if (!groupReady() || world() == null) return;
        if (!(mc.hitResult instanceof BlockHitResult hit)) {
            status = () -> Lang.t("baugruppe.text.look_at_a_chest_barrel_or_shulker_box_8ebb76");
            return;
        }
        BlockPos target = containerPosition(hit.getBlockPos());
        if (target == null) {
            status = () -> Lang.t("baugruppe.text.no_supported_physical_container_in_your_crosshair_3f3aa6");
            return;
        }
        String id = Records.chestId(world(), Wire.pos(target));
        // Remember the container's appearance under its source id.
        ContainerAppearance.observe(id, target);
        if (!find(sources(), id).isEmpty()) {
            status = () -> Lang.t("baugruppe.text.this_container_is_already_marked_cc1f40");
            return;
        }
        Optional<InventoryObserver.Frame> current = observer.snapshot();
        if (current.isEmpty() || !config.shareInventory) {
            status = () -> Lang.t("baugruppe.text.enable_inventory_sharing_open_and_close_a_physical_conta_210993")
                    + observer.status();
            return;
        }
        List<Records.Source> next = stock(current.get());
        next.removeIf(source -> source.type() == Records.SourceType.CHEST);
        next.add(Records.Source.chest(actorId(), label.isBlank() ? Lang.t("baugruppe.text.chest_9fefaf") : label.trim(),
                world(), Wire.pos(target), Map.of(), 0, 0));
        submit(next, List.of(), current.get().generation(), () ->
                status = () -> Lang.t("baugruppe.text.container_marked_open_it_to_share_its_contents_3b66c5"));
    }

    public void unmark(String id) {
        if (!groupReady()) return;
        run(relay.call("DELETE", path() + "/sources/" + RelayClient.part(id), null), result -> {
            status = () -> Lang.t("baugruppe.text.marker_removed_74fd4a");
            refresh();
        });
    }

    private boolean ready() {
        if (busy) return false;
        if (!relay.connected()) {
            status = () -> Lang.t("baugruppe.text.connect_in_options_first_18c3fa");
            return false;
        }
        return true;
    }

    private boolean groupReady() {
        if (!ready()) return false;
        if (group.isEmpty()) {
            status = () -> Lang.t("baugruppe.text.choose_or_create_a_group_first_da0fc5");
            return false;
        }
        return true;
    }

    private String path() { return "groups/" + RelayClient.part(config.group); }

    /**
     * Shared request wrapper: busy stays set until the response is handled on the client thread.
     * busy is cleared before the success handler runs, which lets handlers start follow-up
     * requests. A failure sets status and delays polling by 100 ticks, an exception in the handler
     * is caught and reported, and the view is marked dirty in every case.
     */
    private void run(CompletableFuture<JsonObject> future, Consumer<JsonObject> success) {
        busy = true;
        future.whenComplete((result, error) -> mc.execute(() -> {
            busy = false;
            if (error != null) {
                status = () -> Lang.t("baugruppe.text.synchronization_77ff7e") + safe(error);
                nextPoll = tick + 100;
            } else {
                try {
                    success.accept(result);
                } catch (Exception exception) {
                    status = () -> Lang.t("baugruppe.text.could_not_process_the_response_67c4d8") + safe(exception);
                }
            }
            viewDirty = true;
        }));
    }

    private void refresh() {
        if (busy || !relay.connected() || config.group.isEmpty()) return;
        run(relay.call("GET", path(), null), result -> acceptGroup(Wire.object(result, "group")));
    }

    /**
     * Per-tick driver that runs after each client tick. A world change resets every queue and
     * frame marker before anything else reads them.
     */
    private void tick() {
        tick++;
        while (menu.consumeClick()) open();
        observer.tick();
        completion.tick();
        Records.World current = world();
        // Never attach a previous world's inventory or block state to another world.
        if (!Objects.equals(current, lastWorld)) {
            lastWorld = current;
            observer.reset();
            pending.clear();
            scanned.clear();
            localObservations.clear();
            placementIntents.clear();
            blockedFrame = -1;
            capturedFrame = -1;
            sentChestFrame = -1;
            viewDirty = true;
        }
        // captureFrame runs before the heartbeat check below, so a frame that moves nextHeartbeat
        // to this tick goes out in this same tick when the client is idle.
        observer.snapshot().ifPresent(this::captureFrame);
        if (current != null && plan != null && current.equals(planWorld)) scan();
        // Every 20 ticks the visible-layer label is compared, so a change in the shown layers
        // marks the view dirty within a second.
        if (tick % 20 == 0 && plan != null) {
            String signature = LitematicaBridge.layerLabel() + "/" + config.visibleLayersOnly;
            if (!signature.equals(layerSignature)) {
                layerSignature = signature;
                viewDirty = true;
            }
        }
        // Rebuilds happen at most once per 20 ticks, however many changes mark the view dirty in
        // between.
        if (viewDirty && tick % 20 == 0) rebuildView();
        // Poll for new invitations, also before the player has joined a group: the
        // recipient usually is not in any group yet and would otherwise never see them.
        if (!busy && relay.connected() && tick >= nextInvitePoll) loadInvites();
        if (busy || !relay.connected() || group.isEmpty()) return;
        // Heartbeat every 100 ticks. Stock is sent unless the frame is the one last rejected or
        // sharing is off, in which case an empty source list goes out. Polling only happens on
        // ticks without a heartbeat.
        if (current != null && tick >= nextHeartbeat) {
            nextHeartbeat = tick + 100;
            Optional<InventoryObserver.Frame> snapshot = observer.snapshot();
            long frame = snapshot.map(InventoryObserver.Frame::generation).orElse(-1L);
            List<Records.Source> sources = snapshot.isPresent() && frame != blockedFrame && config.shareInventory
                    ? stock(snapshot.get()) : List.of();
            List<Records.Observation> observations = new ArrayList<>(pending.values());
            // At most 2,000 observations go into one snapshot; the rest stay in pending for later
            // heartbeats.
            if (observations.size() > 2_000) observations = observations.subList(0, 2_000);
            submit(sources, List.copyOf(observations), frame, () -> {});
        } else if (tick >= nextPoll) {
            nextPoll = tick + 40;
            refresh();
        }
    }

    /**
     * Publishes one snapshot: stock sources plus observations for the bound shared plan. The plan
     * id, group and revision are captured at send time and checked again in the callback, and a
     * callback for another group is ignored.
     */
    private void submit(List<Records.Source> sources, List<Records.Observation> observations, long frame, Runnable success) {
        if (busy || world() == null) return;
        String expectedPlan = planId;
        String expectedGroup = config.group;
        long expectedRevision = planRevision;
        JsonObject body = new JsonObject();
        // The sequence rises on every call and never falls behind the clock. With 1,000 stored and
        // a clock of 5,000 it becomes 5,000; with 6,000 stored and the same clock it becomes
        // 6,001.
        config.sequence = Math.max(config.sequence + 1, System.currentTimeMillis());
        saveConfig();
        // Do not publish while the settings are unusable.
        if (!configUsable) return;
        body.addProperty("sequence", config.sequence);
        body.add("world", Wire.json(world()));
        body.add("sources", Wire.GSON.toJsonTree(sources));
        JsonArray plans = new JsonArray();
        // Observations of local schematics are never reported to the group.
        if (!observations.isEmpty() && !expectedPlan.equals("local") && !expectedPlan.isEmpty()) {
            JsonObject observed = new JsonObject();
            observed.addProperty("projectId", expectedPlan);
            observed.addProperty("projectRevision", expectedRevision);
            observed.add("entries", Wire.GSON.toJsonTree(observations));
            plans.add(observed);
        }
        body.add("observations", plans);
        busy = true;
        relay.call("POST", path() + "/snapshots", body).whenComplete((result, error) -> mc.execute(() -> {
            busy = false;
            if (!config.group.equals(expectedGroup)) return;
            if (error != null) {
                // The rejected frame is remembered so the heartbeat sends no stock from it until a
                // new frame is captured.
                blockedFrame = frame;
                status = () -> Lang.t("baugruppe.text.sync_waiting_a332b5") + safe(error)
                        + Lang.t("baugruppe.text.reopen_the_container_after_a_stock_conflict_aae281");
                nextHeartbeat = tick + 100;
                refresh();
                return;
            }
            if (result.has("accepted") && result.get("accepted").getAsBoolean()) {
                if (expectedPlan.equals(planId) && expectedRevision == planRevision)
                    for (Records.Observation observation : observations) pending.remove(Wire.block(observation.pos()), observation);
                // Marks the chest frame as delivered, so stock() leaves out the chest until a new
                // frame arrives.
                if (sources.stream().anyMatch(source -> source.type() == Records.SourceType.CHEST)) sentChestFrame = frame;
                blockedFrame = -1;
                success.run();
            } else status = () -> Lang.t("baugruppe.text.outdated_sync_discarded_trying_again_later_b840bc");
            refresh();
        }));
    }

    /**
     * Handles each inventory generation once while a group is loaded, recording the revisions of
     * all group sources at that moment.
     */
    private void captureFrame(InventoryObserver.Frame frame) {
        if (frame.generation() == capturedFrame || group.isEmpty()) return;
        capturedFrame = frame.generation();
        Map<String, Long> revisions = new HashMap<>();
        for (JsonElement element : sources()) {
            JsonObject source = element.getAsJsonObject();
            revisions.put(Wire.text(source, "id", ""), Wire.number(source, "revision", 0));
        }
        capturedRevisions = Map.copyOf(revisions);
        // A new frame of a marked container goes with this tick's heartbeat, before it may be closed.
        if (frame.chestPos() != null && revisions.containsKey(Records.chestId(world(), Wire.pos(frame.chestPos())))) nextHeartbeat = tick;
    }

    /**
     * Builds the stock sources for a frame. The player's own inventory is always included with its
     * current relay revision; the open container is added only when it is a marked source, the
     * frame carries chest contents, and that frame was not already delivered.
     */
    private List<Records.Source> stock(InventoryObserver.Frame frame) {
        List<Records.Source> result = new ArrayList<>();
        Records.World world = world();
        // snapshot() has just confirmed the frame against the live inventory, so the stock is current.
        result.add(Records.Source.player(actorId(), mc.getGameProfile().name(), world, frame.playerItems(),
                System.currentTimeMillis(), sourceRevision(Records.playerId(actorId()))));
        if (frame.generation() != sentChestFrame && frame.chestPos() != null && frame.chestItems() != null) {
            String id = Records.chestId(world, Wire.pos(frame.chestPos()));
            JsonObject self = find(sources(), id);
            ContainerAppearance.observe(id, frame.chestPos());
            if (!self.isEmpty()) result.add(Records.Source.chest(actorId(), Wire.text(self, "label",
                    Lang.t("baugruppe.text.chest_9fefaf")), world, Wire.pos(frame.chestPos()),
                    frame.chestItems(), frame.observedAt(), capturedRevisions.getOrDefault(id, 0L)));
        }
        return result;
    }

    private long sourceRevision(String id) { return Wire.number(find(sources(), id), "revision", 0); }

    /**
     * Installs a plan as the only shown schematic and records the world it belongs to. Each cell
     * becomes a map entry and a target keyed by stateKey(). For bounds, cells at (3, 64, -2) and
     * (10, 70, 5) give {3, -2, 10, 5}; Y is ignored.
     */
    private void bind(LitematicaBridge.Plan value, String id, long revision) {
        // clearPlan() runs first so that observations and intents from a previous plan never mix
        // with this one.
        clearPlan();
        plan = value;
        LitematicaBridge.showOnly(value);
        planWorld = world();
        planId = id;
        planRevision = revision;
        List<Records.Target> next = new ArrayList<>();
        for (LitematicaBridge.Cell cell : plan.cells()) {
            cells.put(cell.pos(), cell);
            next.add(new Records.Target(Wire.pos(cell.pos()), stateKey(cell.expected()), cell.items()));
        }
        targets = List.copyOf(next);
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (LitematicaBridge.Cell cell : plan.cells()) {
            BlockPos p = cell.pos();
            minX = Math.min(minX, p.getX());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxZ = Math.max(maxZ, p.getZ());
        }
        planBounds = plan.cells().isEmpty() ? null : new int[]{minX, minZ, maxX, maxZ};
        viewDirty = true;
    }

    /**
     * Resets every piece of plan-derived state to empty, including queued observations that were
     * not yet sent.
     */
    private void clearPlan() {
        // Stop any running verification of the old plan.
        completion.cancel();
        LitematicaBridge.hide(plan);
        plan = null;
        planWorld = null;
        planId = "";
        planRevision = 0;
        targets = List.of();
        cells.clear();
        pending.clear();
        localObservations.clear();
        scanned.clear();
        placementIntents.clear();
        scanIndex = 0;
        materials = List.of();
        progress = new Records.Progress(0, 0, 0, Map.of());
        areaProgress = Map.of();
        placedBy = Map.of();
        planBounds = null;
        viewDirty = true;
    }

    /**
     * Visits 64 cells per tick, round-robin across the plan, so a 6,400-cell plan is revisited
     * every 100 ticks. Cells in unloaded chunks or with a live placement intent are skipped.
     */
    private void scan() {
        placementIntents.entrySet().removeIf(entry -> entry.getValue() < tick);
        for (int index = 0; index < 64 && !plan.cells().isEmpty(); index++) {
            LitematicaBridge.Cell cell = plan.cells().get(scanIndex++ % plan.cells().size());
            // Resetting before the int overflows keeps the modulo index non-negative.
            if (scanIndex == Integer.MAX_VALUE) scanIndex = 0;
            if (mc.level.hasChunkAt(cell.pos()) && !placementIntents.containsKey(cell.pos()))
                observe(cell.pos(), mc.level.getBlockState(cell.pos()), null);
        }
    }

    /**
     * Turns a block state at a plan position into an observation. Unchanged states are ignored
     * unless a placer is named, and the placer is kept only when the state is correct.
     */
    private void observe(BlockPos pos, BlockState state, String claimedBy) {
        // An event may arrive after the open world changed; reject it instead
        // of letting it write into the current plan.
        if (!Objects.equals(world(), planWorld)) return;
        LitematicaBridge.Cell cell = cells.get(pos);
        if (cell == null) return;
        String key = stateKey(state);
        boolean correct = state.equals(cell.expected());
        if (claimedBy == null && key.equals(scanned.get(pos))) return;
        scanned.put(pos, key);
        Records.Observation observation = new Records.Observation(Wire.pos(pos), key, correct,
                correct ? claimedBy : null, System.currentTimeMillis());
        localObservations.put(pos.immutable(), observation);
        // Local schematics are not queued for the group.
        if (!planId.equals("local")) pending.put(pos.immutable(), observation);
        viewDirty = true;
    }

    /**
     * Opens a 100-tick window in which the server's update for this position is credited to this
     * player, but only if the block is not already correct.
     */
    public void placementIntent(BlockPos pos) {
        // Notify the verifier even when no plan cell matches.
        completion.changed(pos);
        if (plan == null || mc.level == null || !cells.containsKey(pos)) return;
        if (!mc.level.getBlockState(pos).equals(cells.get(pos).expected())) placementIntents.put(pos.immutable(), tick + 100);
    }

    /**
     * A server block update inside the intent window is observed with this actor as placer, or
     * none if the actor id is empty; otherwise any plan cell is observed without a placer. The
     * intent is removed in both cases.
     */
    public void serverBlock(BlockPos pos, BlockState state) {
        completion.changed(pos);
        Long until = placementIntents.remove(pos);
        if (until != null && until >= tick) observe(pos, state, actorId().isEmpty() ? null : actorId());
        else if (cells.containsKey(pos)) observe(pos, state, null);
    }

    /**
     * Recomputes materials, progress, and per-area and per-member counts. Two ledgers are filled:
     * full with every target, and visible with only the targets on visible layers when that option
     * is on. Progress comes from full, materials from visible.
     */
    private void rebuildView() {
        materialRevision++;
        viewDirty = false;
        // Without a plan in this world, materials and progress are reset, while the area and
        // member counts keep their last values.
        if (plan == null || world() == null || !world().equals(planWorld)) {
            materials = List.of();
            progress = new Records.Progress(0, 0, 0, Map.of());
            return;
        }
        try {
            Records.World world = world();
            String id = planId.isEmpty() ? "local" : planId;
            List<Records.Target> visibleTargets = config.visibleLayersOnly
                    ? targets.stream().filter(item -> LitematicaBridge.visible(Wire.block(item.pos()))).toList()
                    : targets;
            MaterialLedger full = new MaterialLedger(world, 30_000);
            MaterialLedger visible = new MaterialLedger(world, 30_000);
            full.putProject(new Records.Project(id, world, planRevision, targets));
            visible.putProject(new Records.Project(id, world, planRevision, visibleTargets));
            List<Records.Actor> actors = new ArrayList<>();
            for (JsonElement element : members()) actors.add(Wire.GSON.fromJson(element, Records.Actor.class));
            List<Records.Source> sources = new ArrayList<>();
            for (JsonElement element : sources()) {
                Records.Source source = Wire.GSON.fromJson(element, Records.Source.class);
                // Sources from other worlds or dimensions are left out of this world's ledger.
                if (source.world().equals(world)) sources.add(source);
            }
            Map<Records.Pos, Records.Observation> entries = new HashMap<>();
            for (JsonElement element : Wire.array(Wire.object(group, "observations"), id)) {
                Records.Observation candidate = Wire.GSON.fromJson(element, Records.Observation.class);
                // Relay observations are read from group.observations under the plan id, limited
                // to positions in this plan.
                if (cells.containsKey(Wire.block(candidate.pos()))) entries.put(candidate.pos(), candidate);
            }
            // Newer local observations replace older relay entries.
            for (Records.Observation candidate : localObservations.values()) {
                Records.Observation old = entries.get(candidate.pos());
                // On equal timestamps the relay entry stays; a local entry wins only when it is
                // strictly newer.
                if (old == null || old.observedAt() < candidate.observedAt()) entries.put(candidate.pos(), candidate);
            }
            List<Records.Observation> observations = new ArrayList<>(entries.values());
            Set<Records.Pos> targetPositions = new HashSet<>();
            for (Records.Target entry : visibleTargets) targetPositions.add(entry.pos());
            full.replaceState(actors, sources, List.of(new Records.ObservationSet(id, observations)));
            // Keep visible materials derived from the same reconciled observation set as full progress.
            visible.replaceState(actors, sources, List.of(new Records.ObservationSet(id,
                    observations.stream().filter(entry -> targetPositions.contains(entry.pos())).toList())));
            progress = full.progress(id, Records.LayerSelection.all());
            // Per-area and per-member counts of correctly placed blocks.
            Map<String, long[]> perArea = new HashMap<>();
            Set<Records.Pos> correct = new HashSet<>();
            Map<String, Long> perMember = new HashMap<>();
            for (Records.Observation observed : observations) if (observed.correct()) {
                correct.add(observed.pos());
                if (observed.claimedBy() != null) perMember.merge(observed.claimedBy(), 1L, Long::sum);
            }
            for (JsonObject area : areas()) {
                // The Y range is inclusive, and the defaults (0, -1) make an area without bounds
                // count nothing. Example: minY 60 and maxY 62 with 30 targets in that range, 12 of
                // them observed correct, gives {12, 30}.
                long minY = Wire.number(area, "minY", 0), maxY = Wire.number(area, "maxY", -1);
                long[] counts = new long[2];
                for (Records.Target entry : targets) if (entry.pos().y() >= minY && entry.pos().y() <= maxY) {
                    counts[1]++;
                    if (correct.contains(entry.pos())) counts[0]++;
                }
                perArea.put(Wire.text(area, "id", ""), counts);
            }
            areaProgress = Map.copyOf(perArea);
            placedBy = Map.copyOf(perMember);
            materials = visible.materials(id, Records.LayerSelection.all(), System.currentTimeMillis());
        } catch (Exception exception) {
            materials = List.of();
            status = () -> Lang.t("baugruppe.text.material_synchronization_d9d1dd") + safe(exception);
        }
    }

    /**
     * Maps a clicked block to the position that identifies its container, or null. A double chest
     * resolves to Records.canonicalChest of both halves, so clicking either half yields the same
     * id; single chests, barrels and shulker boxes use their own position.
     */
    private BlockPos containerPosition(BlockPos position) {
        if (mc.level == null) return null;
        BlockState state = mc.level.getBlockState(position);
        Block block = state.getBlock();
        if (block instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos companion = ChestBlock.getConnectedBlockPos(position, state);
            BlockState companionState = mc.level.getBlockState(companion);
            // Only merge with a matching other half of the same chest.
            if (companionState.getBlock() != block || companionState.getValue(ChestBlock.TYPE) == ChestType.SINGLE
                    || companionState.getValue(ChestBlock.FACING) != state.getValue(ChestBlock.FACING)) return null;
            return Wire.block(Records.canonicalChest(Wire.pos(position), Wire.pos(companion)));
        }
        return block instanceof ChestBlock || block instanceof BarrelBlock || block instanceof ShulkerBoxBlock
                ? position.immutable() : null;
    }

    private static JsonObject find(JsonArray array, String id) { return find(array, "id", id); }

    /**
     * Returns a new empty object rather than null when nothing matches, which is why callers test
     * isEmpty().
     */
    private static JsonObject find(JsonArray array, String field, String id) {
        for (JsonElement element : array)
            if (element.isJsonObject() && Wire.text(element.getAsJsonObject(), field, "").equals(id))
                return element.getAsJsonObject();
        return new JsonObject();
    }

    private static BlockPos origin(JsonObject project) {
        return Wire.block(Wire.GSON.fromJson(project.get("origin"), Records.Pos.class));
    }

    /**
     * Names must match the enum constants; an unknown name throws IllegalArgumentException, which
     * the callers' try blocks report as status.
     */
    private static Rotation rotation(JsonObject project) {
        return Rotation.valueOf(Wire.text(project, "rotation", "NONE"));
    }

    private static Mirror mirror(JsonObject project) {
        return Mirror.valueOf(Wire.text(project, "mirror", "NONE"));
    }

    /**
     * Canonical text for a block state: the registry id plus its name=value properties in sorted
     * order, for example minecraft:oak_log[axis=y]; a block without properties is just its id.
     * Sorting makes equal states give equal keys regardless of property order.
     */
    static String stateKey(BlockState state) {
        String block = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        List<String> properties = state.getValues().map(value -> value.property().getName() + "=" + value.valueName())
                .sorted().toList();
        return properties.isEmpty() ? block : block + "[" + String.join(",", properties) + "]";
    }

    /**
     * Lowercase hex SHA-256, 64 characters long, which is the format activateProject() checks for.
     */
    private static String hash(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Reports the innermost cause's message, or its class name when the message is null, flattened
     * onto one line for the status text.
     */
    private static String safe(Throwable throwable) {
        while (throwable.getCause() != null) throwable = throwable.getCause();
        String message = throwable.getMessage();
        String text = message == null ? throwable.getClass().getSimpleName() : message;
        return text.replace('\n', ' ').replace('\r', ' ');
    }
}
