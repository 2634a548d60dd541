/*
 * Automates animal breeding from the client: one key binding toggles marks on pens (the space
 * above a floor block) or on a food container, and another starts or stops a run. Marks and the
 * target count are stored as dimension-qualified strings in the client config and re-read on each
 * use. Each end-of-tick callback drives a state machine: PICK chooses the next pen below target,
 * WALK_PEN and FEED walk there and feed up to two ready adults, WALK_CHEST, OPEN_CHEST and LOOT
 * restock food from the container, and PAUSE retries later. The static state fields are shared
 * between the tick handler, key actions and the per-frame outline renderer, and revision is bumped
 * on visible changes so that pollers can detect updates. report and foodTotals build per-pen
 * summaries with a rough time estimate.
 */
package de.alsazo.baugruppe.client;

import static de.alsazo.baugruppe.client.Lang.t;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Automatischer Züchter: füttert die markierten Pferche reihum, bis jeder die
 * konfigurierte Zielzahl an Tieren erreicht hat. Futter kommt aus dem eigenen
 * Inventar oder aus der markierten Futterkiste.
 */
public final class Breeder {

    /**
     * Ticks an animal must wait after being fed before it is considered again; ready() adds a
     * 100-tick margin on top, so 6100 ticks in practice.
     */
    public static final int COOLDOWN = 6000;
    public static final int GROW = 24000;

    /**
     * PAUSE acts like PICK once its timer has run out. It only marks that the last search found
     * nothing feedable, so the waiting message is not repeated.
     */
    private enum State { IDLE, PICK, WALK_PEN, FEED, WALK_CHEST, OPEN_CHEST, LOOT, PAUSE }

    private static KeyMapping markKey, runKey;
    /**
     * Guards register() so that a second call neither registers the key mappings again nor adds
     * duplicate tick and render listeners.
     */
    private static boolean registered;

    private static State state = State.IDLE;
    /**
     * cursor is the pen index where the next search starts. timer counts ticks to skip before the
     * next step. stuck is shared: walkTo counts 20-tick samples in it, while OPEN_CHEST counts
     * single ticks. fedThisPen counts feeds during the current pen visit.
     */
    private static int cursor, timer, stuck, fedThisPen;
    private static int revision;
    /**
     * Private tick counter that tick() advances once per client tick, even when idle. All fedAt
     * timestamps use this counter, not world time.
     */
    private static long gameTick;
    private static BlockPos currentPen;
    /**
     * Animal currently being approached or fed in FEED; null means the next feed() call picks one
     * from the ready list.
     */
    private static Animal target;
    /**
     * Position sampled every 20 ticks by walkTo to detect standing still.
     */
    private static Vec3 lastPos = Vec3.ZERO;
    private static String status = "";
    /** Spieltick der letzten Fütterung je Tier. */
    private static final Map<UUID, Long> fedAt = new HashMap<>();
    /** Futter je Tierart, einmal aus der Item-Registry ermittelt. */
    private static final Map<EntityType<?>, Item> foodCache = new HashMap<>();

    private static final int PEN_COLOR = 0xFFFFB347, CHEST_COLOR = 0xFF63D6C0;

    private Breeder() {}

    /**
     * Default bindings are N to mark and B to run. The key mappings are assigned before the tick
     * listener is added, so tick() sees them set.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("baugruppe", "breeder"));
        markKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.baugruppe.breeder_mark", InputConstants.Type.KEYSYM, InputConstants.KEY_N, category));
        runKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.baugruppe.breeder_run", InputConstants.Type.KEYSYM, InputConstants.KEY_B, category));
        ClientTickEvents.END_CLIENT_TICK.register(Breeder::tick);
        LevelRenderEvents.BEFORE_GIZMOS.register(Breeder::render);
    }

    // ── persistenz (Ziel + Markierungen leben in der Client-Config) ──

    private static ClientConfig config() {
        // Null before the client instance exists; every caller treats that as having no marks and
        // a default target.
        BaugruppeClient c = BaugruppeClient.INSTANCE;
        return c == null ? null : c.config;
    }

    private static void save() {
        // revision is bumped even when there is no client to save to, so displays still refresh.
        revision++;
        BaugruppeClient c = BaugruppeClient.INSTANCE;
        if (c != null) c.saveConfig();
    }

    private static String dim() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? "" : mc.level.dimension().toString();
    }

    /**
     * Builds dimension|x|y|z; a pen at (10, 64, -3) becomes the current dimension string followed
     * by |10|64|-3.
     */
    private static String key(BlockPos pos) {
        return dim() + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ();
    }

    private static BlockPos parse(String key) {
        String[] p = key.split("\\|");
        // Entries from another dimension or with the wrong field count yield null, so pens() and
        // chest() only return marks from the current dimension.
        if (p.length != 4 || !p[0].equals(dim())) return null;
        try { return new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])); }
        catch (NumberFormatException e) { return null; }
    }

    public static int target() {
        ClientConfig c = config();
        // Falls back to 16 without a config. A stored value outside 2..64 is clamped on read, so
        // 100 reads as 64 and 1 reads as 2.
        return c == null ? 16 : Math.clamp(c.breedTarget, 2, 64);
    }

    public static void setTarget(int n) {
        ClientConfig c = config();
        if (c != null) { c.breedTarget = Math.clamp(n, 2, 64); save(); }
    }

    public static List<BlockPos> pens() {
        ClientConfig c = config();
        List<BlockPos> out = new ArrayList<>();
        // Entries that fail to parse are skipped here but stay in the stored list.
        if (c != null && c.breedPens != null) for (String k : c.breedPens) {
            BlockPos p = parse(k);
            if (p != null) out.add(p);
        }
        return out;
    }

    public static BlockPos chest() {
        ClientConfig c = config();
        // An empty breedChest means no container; mark() writes it to clear the chest mark.
        return c == null || c.breedChest == null || c.breedChest.isEmpty() ? null : parse(c.breedChest);
    }

    public static void clearPens() {
        ClientConfig c = config();
        // Clearing the pens also ends any running job with a message.
        if (c != null) { c.breedPens = new ArrayList<>(); save(); stop(t("baugruppe.breeder.cleared")); }
    }

    public static boolean running() { return state != State.IDLE; }

    public static String status() { return status; }

    public static int revision() { return revision; }

    // ── markieren: anvisierter Block wird Farm (freier Block drüber) oder Futterkiste ──

    private static void mark(Minecraft mc) {
        ClientConfig c = config();
        // Requires a block actually under the crosshair; entity hits and misses only produce a
        // hint.
        if (c == null || mc.level == null || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() == HitResult.Type.MISS) { say(t("baugruppe.breeder.look_at_block")); return; }
        BlockPos block = hit.getBlockPos().immutable();
        Block b = mc.level.getBlockState(block).getBlock();
        if (b instanceof ChestBlock || b instanceof BarrelBlock || b instanceof ShulkerBoxBlock) {
            // Marking the same container again clears it; marking a different container replaces
            // the old one.
            boolean had = block.equals(chest());
            c.breedChest = had ? "" : key(block);
            save();
            say(had ? t("baugruppe.breeder.chest_removed") : t("baugruppe.breeder.chest_set"));
            return;
        }
        // Only blocks with a collision shape count as floors, so marking grass or air is refused.
        if (mc.level.getBlockState(block).getCollisionShape(mc.level, block).isEmpty()) { say(t("baugruppe.breeder.no_floor")); return; }
        BlockPos pen = block.above();                       // markiert wird der Boden, gemeint ist der Platz darüber
        if (c.breedPens == null) c.breedPens = new ArrayList<>();
        String k = key(pen);
        // remove() returns true when the key was already present, so pressing on a marked floor
        // unmarks it and no duplicates are stored.
        if (c.breedPens.remove(k)) {
            save(); say(t("baugruppe.breeder.pen_removed"));
        } else {
            // The count shown comes from pens(), so it only includes marks in the current
            // dimension.
            c.breedPens.add(k); save(); say(t("baugruppe.breeder.pen_added", pens().size()));
        }
    }

    // ── lesen: Tiere einer Farm, dominante Art wählt das Futter ──

    static List<Animal> mobsIn(Minecraft mc, BlockPos pen) {
        if (mc.level == null) return List.of();
        // The box is only a coarse search area; the predicate keeps only living animals whose
        // block position equals the pen, so a pen is exactly one block space.
        List<Animal> all = mc.level.getEntitiesOfClass(Animal.class,
                new AABB(pen).inflate(0.3, 0.5, 0.3),
                a -> a.isAlive() && a.blockPosition().equals(pen));
        EntityType<?> type = dominant(all);
        // Only animals of the most common type are returned, so one stray animal of another kind
        // changes neither the count nor the food.
        return type == null ? List.of() : all.stream().filter(a -> a.getType() == type).toList();
    }

    /** Häufigste Art im Pferch, nicht das erste Tier. */
    private static EntityType<?> dominant(List<Animal> all) {
        Map<EntityType<?>, Integer> count = new HashMap<>();
        for (Animal a : all) count.merge(a.getType(), 1, Integer::sum);
        // Returns null for an empty list; on a tie the winner depends on HashMap iteration order.
        return count.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(null);
    }

    static Item foodFor(Animal a) {
        // Scans the whole item registry in its iteration order and caches the first item the
        // animal accepts as food. Because computeIfAbsent records no mapping for a null result,
        // types without any food are scanned again on every call.
        return foodCache.computeIfAbsent(a.getType(), type -> {
            for (Item item : BuiltInRegistries.ITEM)
                try { if (a.isFood(new ItemStack(item))) return item; } catch (RuntimeException ignored) {}
            return null;
        });
    }

    /** Grobe Schätzung in 5-Minuten-Schritten: je zwei Erwachsene bringen pro Schritt ein Baby,
     *  Babys werden nach einigen Schritten erwachsen. -1, wenn keine Zucht möglich ist. */
    static int estimateMinutes(int adults, int babies, int target) {
        // Example: adults 2, babies 0, target 4. Step 1 adds one baby (total 3) and step 2 adds
        // another (total 4), so the result is 10 minutes.
        if (adults + babies >= target) return 0;
        if (adults < 2 && babies == 0) return -1;
        int total = adults + babies, steps = 0;
        int[] grow = new int[5];                            // grow[0] wird im nächsten Schritt erwachsen
        // Existing babies enter at grow[4] and become adults after five steps; babies born during
        // the loop enter at grow[3] and need four steps.
        grow[4] = babies;
        while (total < target && steps < 288) {             // höchstens 24 Stunden
            adults += grow[0];
            System.arraycopy(grow, 1, grow, 0, 4);
            grow[4] = 0;
            // Each pair of adults produces one baby per step, capped so the total never exceeds
            // the target.
            int added = Math.min(adults / 2, target - total);
            total += added;
            grow[3] += added;
            steps++;
            // With fewer than two adults and no babies left to grow, no pair can ever form, so the
            // estimate gives up.
            if (adults < 2 && Arrays.stream(grow).sum() == 0) return -1;
        }
        // If the 288-step cap is hit first, the result is 1440 even though the target was not
        // reached.
        return steps * 5;
    }

    public record PenInfo(int number, BlockPos pos, String mob, int count, int adults,
                           String food, int foodNeeded, int minutes) {}

    public static List<PenInfo> report() {
        Minecraft mc = Minecraft.getInstance();
        List<PenInfo> out = new ArrayList<>();
        List<BlockPos> pens = pens();
        for (int i = 0; i < pens.size(); i++) {
            List<Animal> mobs = mobsIn(mc, pens.get(i));
            int adults = (int) mobs.stream().filter(a -> !a.isBaby()).count();
            // foodNeeded is twice the missing count because each baby needs two fed parents;
            // target 16 with 10 animals gives 6 missing and 12 items.
            int need = Math.max(0, target() - mobs.size());
            // mobsIn returns a single type, so the first animal stands for the whole pen.
            String mob = mobs.isEmpty() ? "-" : mobs.getFirst().getType().getDescription().getString();
            Item food = mobs.isEmpty() ? null : foodFor(mobs.getFirst());
            out.add(new PenInfo(i + 1, pens.get(i), mob, mobs.size(), adults,
                    food == null ? "?" : food.getName(new ItemStack(food)).getString(), need * 2,
                    estimateMinutes(adults, mobs.size() - adults, target())));
        }
        return out;
    }

    /** Summe pro Futtersorte über alle Pferche. */
    public static Map<String, Integer> foodTotals() {
        // LinkedHashMap keeps the order of first appearance by pen. Pens without known food add up
        // under the "?" name, and full pens add nothing.
        Map<String, Integer> sum = new LinkedHashMap<>();
        for (PenInfo p : report()) if (p.foodNeeded() > 0)
            sum.merge(p.food(), p.foodNeeded(), Integer::sum);
        return sum;
    }

    // ── laufen: Pferche reihum abarbeiten ──

    public static void toggle() {
        // Each start begins the round-robin at the first pen.
        if (running()) { stop(t("baugruppe.breeder.stopped")); return; }
        if (pens().isEmpty()) { say(t("baugruppe.breeder.no_pens")); return; }
        state = State.PICK;
        cursor = 0;
        revision++;
        say(t("baugruppe.breeder.started", pens().size(), target()));
    }

    private static void stop(String why) {
        state = State.IDLE;
        currentPen = null;
        target = null;
        // Releasing the held movement keys keeps the player from walking on after the run ends; a
        // null reason stops silently.
        release();
        revision++;
        if (why != null) say(why);
    }

    private static void say(String msg) {
        status = msg;
        revision++;
        LocalPlayer p = Minecraft.getInstance().player;
        // The message is shown above the hotbar with a fixed prefix and is also kept as status for
        // status().
        if (p != null) p.sendOverlayMessage(Component.literal("[Schemates] " + msg));
    }

    private static void release() {
        Options o = Minecraft.getInstance().options;
        o.keyUp.setDown(false);
        o.keyJump.setDown(false);
    }

    // ── highlights: Pferche, Nummer mit Tierzahl, Kiste ──

    private static void render(LevelRenderContext ctx) {
        // Runs every frame and calls mobsIn once per pen, so the labels always show live counts.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || config() == null) return;
        List<BlockPos> pens = pens();
        BlockPos chest = chest();
        if (pens.isEmpty() && chest == null) return;
        // try-with-resources closes the temporary gizmo collection after this frame's shapes are
        // added.
        try (Gizmos.TemporaryCollection gizmos = ctx.levelRenderer().collectPerFrameRenderThreadGizmos()) {
            for (int i = 0; i < pens.size(); i++) {
                BlockPos pen = pens.get(i);
                // The pen currently being worked on is outlined in white instead of the pen color.
                boolean working = pen.equals(currentPen);
                Gizmos.cuboid(new AABB(pen).deflate(0.02), GizmoStyle.stroke(working ? 0xFFFFFFFF : PEN_COLOR, 2f));
                int count = mobsIn(mc, pen).size();
                Gizmos.billboardText("#" + (i + 1) + "  " + count + "/" + target(),
                        Vec3.atBottomCenterOf(pen).add(0, 0.15, 0), TextGizmo.Style.forColorAndCentered(PEN_COLOR));
            }
            if (chest != null)
                Gizmos.cuboid(new AABB(chest).inflate(0.01), GizmoStyle.stroke(CHEST_COLOR, 3f));
        }
    }

    // ── treiber: läuft jeden Client-Tick ──

    private static void tick(Minecraft mc) {
        // The counter advances before any early return, so feeding cooldowns keep running while
        // the breeder is idle.
        gameTick++;
        if (markKey == null) return;                        // Register-Schutz
        while (markKey.consumeClick()) mark(mc);
        while (runKey.consumeClick()) toggle();
        // The while loops above drain every queued press, so several presses within one tick each
        // toggle.
        if (state == State.IDLE) return;
        // Leaving the world ends the run without a message.
        if (mc.player == null || mc.level == null || mc.gameMode == null) { stop(null); return; }
        var gui = mc.gui.screen();
        // Any open screen, such as chat or inventory, pauses the run with the keys released and
        // the state kept. Only the two chest states expect a container screen to be open.
        if (gui != null && state != State.LOOT && state != State.OPEN_CHEST) { release(); return; }
        try {
            step(mc);
        } catch (RuntimeException e) {
            // Any runtime exception in a step ends the run and shows its message.
            stop(t("baugruppe.breeder.error", String.valueOf(e.getMessage())));
        }
    }

    private static void step(Minecraft mc) {
        LocalPlayer me = mc.player;
        // The timer is consumed one tick at a time before any state logic; 40 means roughly two
        // seconds at 20 ticks per second.
        if (timer > 0) { timer--; return; }
        switch (state) {
            case PICK, PAUSE -> pick(mc);
            case WALK_PEN -> {
                // Arriving within 2.2 blocks horizontally starts a fresh visit with no feeds
                // counted and no target.
                if (walkTo(mc, Vec3.atBottomCenterOf(currentPen), 2.2)) {
                    state = State.FEED;
                    fedThisPen = 0;
                    target = null;
                }
            }
            case FEED -> feed(mc);
            case WALK_CHEST -> {
                BlockPos chest = chest();
                if (chest == null) { stop(t("baugruppe.breeder.no_food_no_chest")); return; }
                // Within 2.8 blocks it turns toward the container and uses it on its top face,
                // then waits 10 ticks before checking for the screen.
                if (walkTo(mc, Vec3.atCenterOf(chest), 2.8)) {
                    look(me, Vec3.atCenterOf(chest));
                    Vec3 at = Vec3.atCenterOf(chest);
                    mc.gameMode.useItemOn(me, InteractionHand.MAIN_HAND,
                            new BlockHitResult(at, Direction.UP, chest, false));
                    state = State.OPEN_CHEST;
                    timer = 10;
                }
            }
            case OPEN_CHEST -> {
                // Here stuck counts single ticks, and it was reset when the chest trip began in
                // pick().
                if (mc.gui.screen() instanceof AbstractContainerScreen) {
                    state = State.LOOT;
                } else if (++stuck > 60) {         // 3 Sek ohne Kiste → nicht ewig warten
                    stuck = 0;
                    stop(t("baugruppe.breeder.chest_failed"));
                }
            }
            case LOOT -> loot(mc);
            default -> {}
        }
    }

    private static void pick(Minecraft mc) {
        // Searches from cursor and wraps around; with 3 pens and cursor 2, the order is 2, 0, 1.
        // The first pen below target that has two ready adults and known food wins.
        List<BlockPos> pens = pens();
        if (pens.isEmpty()) { stop(t("baugruppe.breeder.no_pens")); return; }
        boolean allFull = true;
        for (int s = 0; s < pens.size(); s++) {
            int idx = (cursor + s) % pens.size();
            BlockPos pen = pens.get(idx);
            List<Animal> mobs = mobsIn(mc, pen);
            if (mobs.size() >= target()) continue;
            allFull = false;
            if (ready(mobs).size() < 2) continue;           // weniger als zwei bereit: keine Paarung möglich
            Item food = foodFor(mobs.getFirst());
            if (food == null) continue;
            // Food is checked before walking. If it is missing, the run fetches from the chest and
            // then picks again from the next pen, so food fetched for another pen gets used.
            if (!selectFood(mc, food)) {
                // Without food and without a container, the run stops and names the missing food.
                if (chest() == null) { stop(t("baugruppe.breeder.no_food", food.getName(new ItemStack(food)).getString())); return; }
                say(t("baugruppe.breeder.fetching"));
                cursor = idx + 1;
                state = State.WALK_CHEST;
                stuck = 0;
                return;
            }
            // cursor stays on the chosen pen; advance() moves it on after the visit.
            cursor = idx;
            currentPen = pen;
            state = State.WALK_PEN;
            stuck = 0;
            say(t("baugruppe.breeder.going", idx + 1, mobs.size(), target()));
            return;
        }
        // The run only ends when every pen has reached the target. Otherwise, pens lacking ready
        // pairs or food cause a pause and a new round 40 ticks later.
        if (allFull) { stop(t("baugruppe.breeder.done", target())); return; }
        if (state != State.PAUSE) say(t("baugruppe.breeder.waiting"));
        state = State.PAUSE;
        currentPen = null;
        release();
        timer = 40;                                         // 2 Sek bis zur nächsten Runde
    }

    private static List<Animal> ready(List<Animal> mobs) {
        // Adults fed more than 6100 ticks ago count as ready. Unknown animals default to -12000,
        // which makes them ready even at gameTick 0, because 0 minus -12000 is 12000.
        return mobs.stream().filter(a -> !a.isBaby()
                && gameTick - fedAt.getOrDefault(a.getUUID(), -12_000L) > COOLDOWN + 100).toList();
    }

    private static void feed(Minecraft mc) {
        LocalPlayer me = mc.player;
        List<Animal> mobs = mobsIn(mc, currentPen);
        // A visit ends after two feeds with a 60-tick pause, or at once when the pen is already
        // full.
        if (mobs.size() >= target() || fedThisPen >= 2) { advance(); timer = fedThisPen >= 2 ? 60 : 0; return; }
        // A new target is chosen when there is none, it died, or it was fed within COOLDOWN ticks.
        if (target == null || !target.isAlive()
                || (fedAt.containsKey(target.getUUID()) && gameTick - fedAt.get(target.getUUID()) < COOLDOWN)) {
            List<Animal> ready = ready(mobs);
            // The first feed of a visit needs two ready adults so a lone fed animal is not wasted;
            // the second feed needs only one.
            if (ready.isEmpty() || (fedThisPen == 0 && ready.size() < 2)) { advance(); return; }
            target = ready.getFirst();
        }
        Item food = foodFor(target);
        // If food runs out mid-visit, the run heads for the container, or stops with the food name
        // when no container is marked.
        if (food == null || !selectFood(mc, food)) { state = chest() == null ? State.IDLE : State.WALK_CHEST;
            if (chest() == null) stop(t("baugruppe.breeder.no_food", food == null ? "?" : food.getName(new ItemStack(food)).getString())); return; }
        // Aims at 60% of the animal's bounding-box height.
        Vec3 aim = target.position().add(0.0, target.getBbHeight() * 0.6, 0.0);
        // Beyond 3 blocks it walks toward the animal and tries again next tick, keeping the same
        // target.
        if (me.distanceTo(target) > 3.0) { walkTo(mc, target.position(), 2.5); return; }
        release();
        look(me, aim);
        mc.gameMode.interact(me, target, new EntityHitResult(target, aim), InteractionHand.MAIN_HAND);
        me.swing(InteractionHand.MAIN_HAND);
        // The feed time is recorded locally right after the interaction; ready() and the cooldown
        // check rely on it.
        fedAt.put(target.getUUID(), gameTick);
        fedThisPen++;
        target = null;
        timer = 6;                                          // ~0.3 Sek Pause
    }

    private static void advance() {
        // Math.max(1, …) avoids a modulo by zero when no pens are left.
        int n = Math.max(1, pens().size());
        cursor = (cursor + 1) % n;
        currentPen = null;
        target = null;
        state = State.PICK;
        release();
    }

    /** Futtersorten, die ein nicht voller Pferch braucht; nur diese werden aus der Kiste genommen. */
    private static Set<Item> neededFoods(Minecraft mc) {
        // Only pens with animals and below target contribute, each with its first animal's food.
        Set<Item> out = new HashSet<>();
        for (BlockPos pen : pens()) {
            List<Animal> mobs = mobsIn(mc, pen);
            if (mobs.isEmpty() || mobs.size() >= target()) continue;
            Item f = foodFor(mobs.getFirst());
            if (f != null) out.add(f);
        }
        return out;
    }

    private static void loot(Minecraft mc) {
        LocalPlayer me = mc.player;
        // If the container screen has closed, it returns to PICK.
        if (!(mc.gui.screen() instanceof AbstractContainerScreen<?> screen)) { state = State.PICK; return; }
        var menu = screen.getMenu();
        Set<Item> needed = neededFoods(mc);
        int moved = 0;
        for (Slot slot : menu.slots) {
            // The menu also lists the player's own inventory slots; skipping them keeps food from
            // being moved back and forth.
            if (slot.container instanceof Inventory) continue;
            ItemStack stack = slot.getItem();
            if (stack.isEmpty() || !needed.contains(stack.getItem())) continue;
            // Shift-Klick ins eigene Inventar
            mc.gameMode.handleContainerInput(menu.containerId, slot.index, 0,
                    ContainerInput.QUICK_MOVE, me);
            if (++moved >= 6) break;                        // höchstens sechs Stapel pro Besuch
        }
        me.closeContainer();
        // Finding nothing to take ends the run, since another trip would not help.
        if (moved == 0) { stop(t("baugruppe.breeder.chest_empty")); return; }
        say(t("baugruppe.breeder.refilled", moved));
        // After restocking, PICK starts at the cursor set before the trip, after a 10-tick pause.
        state = State.PICK;
        timer = 10;
    }

    /** Nimmt das Futter in die Hand: aus der Schnellleiste oder per Tausch aus dem Inventar. */
    private static boolean selectFood(Minecraft mc, Item food) {
        LocalPlayer me = mc.player;
        Inventory inv = me.getInventory();
        // Tries the held item first, then selects a hotbar slot (0–8). As a last resort it swaps a
        // main-inventory slot (9–35) into the selected hotbar slot.
        if (inv.getSelectedItem().is(food)) return true;
        for (int i = 0; i < 9; i++)
            if (inv.getItem(i).is(food)) { inv.setSelectedSlot(i); return true; }
        for (int i = 9; i < 36; i++)
            if (inv.getItem(i).is(food)) {
                // Inventory-menu slots 9–35 match the same inventory indices, and the SWAP button
                // argument is the hotbar slot to exchange with.
                mc.gameMode.handleContainerInput(me.inventoryMenu.containerId, i, inv.getSelectedSlot(),
                        ContainerInput.SWAP, me);
                return true;
            }
        return false;
    }

    // ── laufen: vorwärts zum Ziel, Springen bei Kollision, Feststecken → nächster Pferch ──

    private static boolean walkTo(Minecraft mc, Vec3 dest, double reach) {
        LocalPlayer me = mc.player;
        Options opt = mc.options;
        double dx = dest.x - me.getX(), dz = dest.z - me.getZ();
        // Arrival needs horizontal distance within reach and a height difference under 3 blocks;
        // the vertical gap is not part of the reach.
        boolean arrived = dx * dx + dz * dz <= reach * reach && Math.abs(dest.y - me.getY()) < 3;
        if (arrived) { release(); return true; }
        // Converts atan2 to Minecraft yaw, where 0 faces +z; a target straight along +z gives dx 0
        // and dz 1, so 90 − 90 = 0.
        me.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        opt.keyUp.setDown(true);
        // Jump is held only while pressed against a wall and standing on the ground.
        opt.keyJump.setDown(me.horizontalCollision && me.onGround());
        if (gameTick % 20 == 0) {
            // Every 20 ticks, a move of less than about 0.22 blocks (squared distance 0.05) counts
            // as stuck. After 16 such samples, about 16 seconds, the pen or chest trip is
            // abandoned.
            if (me.position().distanceToSqr(lastPos) < 0.05) stuck++; else stuck = 0;
            lastPos = me.position();
            if (stuck > 15) { stuck = 0; say(t("baugruppe.breeder.stuck")); advance(); }
        }
        return false;
    }

    private static void look(Entity me, Vec3 point) {
        Vec3 eye = me.getEyePosition();
        double dx = point.x - eye.x, dy = point.y - eye.y, dz = point.z - eye.z;
        me.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        // Pitch is negated so that a point above the eye looks up; dy 1 at horizontal distance 1
        // gives −45 degrees.
        me.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
