/*
 * Draws and drives the mod's main client window: a fixed 660 by 386 virtual frame with six side
 * tabs (builds, groups, materials, preview, storage, options), each split into sub-views chosen by
 * the tab index and the view string. Each init pass clears the draw-record lists and lays out
 * widgets. It also records captions, hover regions, bars, swatches, pills, faces, icons and
 * thumbnails in virtual coordinates, reading its data from BaugruppeClient and sending actions
 * back to it. extractRenderState then scales the frame through the pose matrix, draws those
 * records, lets the widgets draw over them, and places tooltips and the material source popup at
 * the real pointer. Typed text lives in the values map keyed by field name, so it survives the
 * rebuilds that follow actions, paging and the tick comparison of revisionKey against the
 * fingerprint taken at the end of init. Mouse input is mapped into the same virtual coordinates
 * before it reaches the widgets or the page scrollbar.
 */
package de.alsazo.baugruppe.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.alsazo.baugruppe.model.GroupRoles;
import de.alsazo.baugruppe.model.LayerSteps;
import de.alsazo.baugruppe.model.MaterialCoverage;
import de.alsazo.baugruppe.model.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public final class BaugruppeScreen extends Screen {
    /**
     * Indexed in step with TABS: init builds one nav button per TABS entry and takes TAB_ICONS[i]
     * for it, so both arrays need the same length and order. The index is the value stored in tab:
     * 0 builds, 1 groups, 2 materials, 3 preview, 4 storage, and any other index falls to options
     * in the init switch.
     */
    private static final UiIcons.Icon[] TAB_ICONS = {
        UiIcons.Icon.BUILD, UiIcons.Icon.GROUP, UiIcons.Icon.MATERIAL, UiIcons.Icon.EYE,
        UiIcons.Icon.STORAGE, UiIcons.Icon.SETTINGS
    };
    /** Translation keys (labels are runtime-resolved, see {@link #tabTitle}). */
    private static final String[] TABS = {"baugruppe.text.builds_72022e", "baugruppe.text.groups_8fd276",
        "baugruppe.text.materials_616cb2", "baugruppe.text.preview_69337f",
        "baugruppe.text.storage_378168",  "baugruppe.text.options_f1daae"};

    /**
     * Resolved through Lang on each call rather than stored, so the nav buttons and the header
     * title use the current language whenever the widgets are rebuilt.
     */
    private static String tabTitle(int index) {
        return Lang.t(TABS[index]);
    }

    /**
     * Source of the lists shown here and target of the actions; most buttons only call a client
     * method and rely on a later tick rebuild, triggered by a changed revisionKey, to show the
     * result.
     */
    private final BaugruppeClient client;
    /**
     * Text typed into fields, keyed by the key passed to field(), plus a few control entries:
     * error (the red footer message), findItem, noteResult and notePrevious. init does not clear
     * this map, which is what lets partial input survive rebuilds; editing any field drops error.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Draw records collected during init and painted in extractRenderState; each list is emptied
     * at the start of init so a rebuild starts from an empty set of rows.
     */
    private final List<Caption> captions = new ArrayList<>();
    /**
     * Tooltip regions in virtual frame coordinates. Every button adds one with its own label, and
     * explicit hint() calls add more; they are hit-tested against the converted mouse position.
     */
    private final List<Hover> hovers = new ArrayList<>();
    private record MaterialHover(int x, int y, int width, Records.MaterialLine line) {}
    /**
     * Material rows of the Materials root, used only to decide which line the source popup should
     * show.
     */
    private final List<MaterialHover> materialHovers = new ArrayList<>();
    /**
     * Drawn after the pose matrix is popped, so its contains, show and scroll calls all take
     * native screen coordinates, unlike the rest of the screen.
     */
    private final MaterialSourcePopup sourcePopup = new MaterialSourcePopup();
    private final List<Face> faces = new ArrayList<>();
    private final List<Icon> icons = new ArrayList<>();
    /**
     * Buttons created with tracked set to true; add() sets their active state from the client's
     * busy flag.
     */
    private final List<AbstractWidget> actions = new ArrayList<>();
    private final List<Bar> bars = new ArrayList<>();
    /**
     * Y positions of one-pixel separator lines that span the content column from left to right.
     */
    private final List<Integer> dividers = new ArrayList<>();
    /**
     * Backgrounds for the borderless EditBoxes; drawn before the widgets so the box text lands on
     * top of them.
     */
    private final List<Well> wells = new ArrayList<>();
    /**
     * Virtual frame size. All layout uses these pixels; only the pose matrix and the mouse
     * conversion apply frameScale.
     */
    private static final int FRAME_W = 660;
    private static final int FRAME_H = 386;
    /**
     * Virtual-to-screen scale, between 0.1 and 1, chosen in init; 1 means the frame is drawn at
     * its virtual size.
     */
    private float frameScale = 1;
    /**
     * Screen position of the frame's top-left corner, used to translate the pose and to convert
     * mouse positions back into frame coordinates.
     */
    private int frameX;
    private int frameY;
    /**
     * Page count of the current view's list, set by pager. It is reset to 1 at the start of init,
     * so views without a list show no scrollbar and ignore wheel paging.
     */
    private int pageCount = 1;
    /**
     * True from a click in the scrollbar grab zone until the next release; while set, drags pick
     * pages instead of reaching widgets.
     */
    private boolean draggingPage;
    private int tab;
    /**
     * Zero-based page of the current list. go() and the tab buttons reset it, and pager clamps it
     * into range when the list shrinks.
     */
    private int page;
    /**
     * Counts client ticks so tick() compares revision keys only on every tenth tick.
     */
    private int ticks;
    /**
     * Content area bounds in virtual pixels, set in init. Because the panel always has the 660 by
     * 386 frame size, they come out as left 178, right 648, top 38 and bottom 362, giving a span
     * of 470.
     */
    private int left;
    private int right;
    private int top;
    private int bottom;
    /**
     * Panel rectangle inside the virtual frame; init places it at the origin with the full frame
     * size.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Width of the tab sidebar: 660 * 27 / 100 is 178, which the clamp to 112..168 caps at 168.
     */
    private int sideW;
    /**
     * Sub-view of the current tab; an empty string means the tab's root page. go() changes it, and
     * the dispatch methods compare it against literal view names.
     */
    private String view = "";
    /**
     * Id of the project opened from the builds list for detail, move, areas and finish;
     * viewedProject falls back to the client's selected project when no project carries this id.
     */
    private String projectId = "";
    /**
     * revisionKey value captured at the end of the last init; tick rebuilds when the live key
     * differs from it.
     */
    private String fingerprint = "";
    /**
     * Orientation edited in the move view, seeded from the project by the Move button and sent
     * with moveProject.
     */
    private Rotation rotation = Rotation.NONE;
    private Mirror mirror = Mirror.NONE;
    /**
     * Whether the layers view reads build-layer numbers (1 to count) or world Y values; it also
     * picks which set of value keys the layer fields use.
     */
    private boolean relativeLayers = true;
    /**
     * Picks which half of the builds list is shown: completed projects when true, active ones
     * otherwise.
     */
    private boolean completedOnly;

    /**
     * Translatable component under the baugruppe.ui. key prefix, with the given English text used
     * when no translation exists.
     */
    private static Component tr(String key, String fallback) {
        return Component.translatableWithFallback("baugruppe.ui." + key, fallback);
    }

    /**
     * Text drawn at x,y and cut to maxWidth pixels when rendered; it is only drawn when it fits
     * vertically between top and bottom.
     */
    private record Caption(int x, int y, String text, int color, int maxWidth) {}
    /**
     * Rectangle whose text appears as a tooltip while the pointer is inside it and the source
     * popup is not active.
     */
    private record Hover(int x, int y, int width, int height, List<Component> text) {}
    /**
     * Member JSON handed to GroupHud.head to draw a 16 pixel head at x,y.
     */
    private record Face(JsonObject member, int x, int y) {}
    private record Icon(ItemStack stack, int x, int y) {}
    /**
     * Progress bar; done and total become a percentage through percent() at draw time.
     */
    private record Bar(int x, int y, int width, long done, long total) {}

    /**
     * Ties an EditBox to the 20 pixel high background rectangle it sits in; the box itself is
     * inset by 6 pixels.
     */
    private record Well(EditBox box, int x, int y, int width, int height) {}

    /**
     * Role icon placed after a member name; hovering it shows the role name and its permission
     * hint.
     */
    private record Pill(int x, int y, String role) {}

    /**
     * Six by twelve pixel colour strip marking the member who reserved an area.
     */
    private record Swatch(int x, int y, int color) {}

    private final List<Swatch> swatches = new ArrayList<>();

    /**
     * 32 pixel build thumbnail; each pixels entry is {x, y, size} in a 28 by 28 grid, and an empty
     * list draws the generic build icon instead.
     */
    private record Miniature(int x, int y, List<int[]> pixels) {}

    private final List<Miniature> miniatures = new ArrayList<>();
    private final List<Pill> pills = new ArrayList<>();
    /**
     * Id of the member opened for management; memberDetail and confirmTransfer look it up again
     * and return to the root when the member is gone.
     */
    private String memberId = "";

    /**
     * View to return to after a group is picked in the chooser: members when the chooser was
     * opened from the groups tab, otherwise the tab root.
     */
    private String groupReturnView = "";

    /**
     * No widgets are built here; Screen calls init once the screen has its size and again on every
     * rebuild.
     */
    public BaugruppeScreen(BaugruppeClient client) {
        super(tr("title", "Schemates"));
        this.client = client;
    }

    /**
     * Null-safe text lookup: a null object gives the fallback, otherwise GroupHud.text decides.
     */
    private static String str(JsonObject object, String key, String fallback) {
        return object == null ? fallback : GroupHud.text(object, key, fallback);
    }

    /**
     * Reads a long and turns every failure into 0. A null object, a missing key (get returns null)
     * or a non-numeric value all throw RuntimeExceptions that are caught here, so a project
     * without an origin x shows 0.
     */
    private static long number(JsonObject object, String key) {
        try {
            return object.get(key).getAsLong();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Content width, 470 after init at the fixed frame size.
     */
    private int span() {
        return right - left;
    }

    /**
     * The width limit runs from x to the right content edge, at least 1, so text starting near the
     * edge is truncated rather than drawn past it.
     */
    private void caption(int x, int y, String text, int color) {
        captions.add(new Caption(x, y, text, color, Math.max(1, right - x)));
    }

    /**
     * Single-line tooltip region in virtual coordinates.
     */
    private void hint(int x, int y, int width, int height, String text) {
        hovers.add(new Hover(x, y, width, height, List.of(Component.literal(text))));
    }

    /**
     * Secondary button that is tracked, so it is disabled while the client is busy.
     */
    private Button button(String label, int x, int y, int w, Runnable action) {
        return button(label, x, y, w, action, true);
    }

    /**
     * Secondary button, 20 pixels high and at least 12 wide; tracked decides whether the busy
     * state disables it.
     */
    private Button button(String label, int x, int y, int w, Runnable action, boolean tracked) {
        return add(new UiKit.FlatButton(x, y, Math.max(12, w), 20, label, action,
                UiKit.FlatButton.Style.SECONDARY, null, "", false), tracked);
    }

    /**
     * Highlighted main action of a view; always tracked, so it is disabled while busy unless the
     * caller assigns active afterwards.
     */
    private Button primary(String label, int x, int y, int w, Runnable action) {
        return add(new UiKit.FlatButton(x, y, Math.max(12, w), 20, label, action,
                UiKit.FlatButton.Style.PRIMARY, null, "", false), true);
    }

    /**
     * Button that shows an on or off state; untracked, so settings stay clickable during sync.
     */
    private Button toggle(String label, boolean selected, int x, int y, int w, Runnable action) {
        return add(new UiKit.FlatButton(x, y, Math.max(12, w), 20, label, action,
                UiKit.FlatButton.Style.TOGGLE, null, "", selected), false);
    }

    /**
     * Borderless small button with a free height and no minimum width, used for close, back and
     * the note edit and remove icons.
     */
    private Button ghost(String label, int x, int y, int w, int h, Runnable action) {
        return add(new UiKit.FlatButton(x, y, w, h, label, action,
                UiKit.FlatButton.Style.GHOST, null, "", false), false);
    }

    /**
     * Central registration for every FlatButton: it adds the widget and gives it a hover hint with
     * its own label, so shortened labels can still be read. For tracked buttons it also records
     * the button and sets active from client.busy(). Callers that assign active afterwards replace
     * that rule, which several views do to add permission checks.
     */
    private Button add(UiKit.FlatButton button, boolean tracked) {
        addRenderableWidget(button);
        hint(button.getX(), button.getY(), button.getWidth(), button.getHeight(), button.getMessage().getString());
        if (tracked) {
            actions.add(button);
            button.active = !client.busy();
        }
        return button;
    }

    /**
     * Default item stack for an item id, or an empty stack while no world is loaded.
     */
    private ItemStack icon(String itemId) {
        if (minecraft == null || minecraft.level == null) {
            return ItemStack.EMPTY;
        }
        Identifier identifier = Identifier.tryParse(itemId);
        return BuiltInRegistries.ITEM.getValue(identifier).getDefaultInstance();
    }

    /**
     * Text input with a custom background: the EditBox is borderless, 10 high, and inset 6 pixels
     * inside a Well of the given size. Its initial text comes from values, falling back to
     * defaultValue. The responder is attached after setValue, so restoring the text does not write
     * into values, and a key only enters values once the user edits it. That is why value() with a
     * fallback returns the default for untouched fields.
     */
    private EditBox field(String key, String defaultValue, int x, int y, int w, String hintText) {
        EditBox box = addRenderableWidget(new EditBox(font, x + 6, y + 6, Math.max(12, w - 12), 10, Component.literal(hintText)));
        box.setBordered(false);
        box.setTextColor(UiKit.INK);
        wells.add(new Well(box, x, y, Math.max(12, w), 20));
        // Invitation codes are limited to 128 characters; every other field accepts 512.
        box.setMaxLength(key.equals("invite") ? 128 : 512);
        box.setValue(values.getOrDefault(key, defaultValue));
        box.setHint(Component.literal(hintText));
        // Each keystroke is stored so the text survives the next rebuild, and any pending error
        // message is cleared because the input changed.
        box.setResponder(value -> {
            values.put(key, value);
            values.remove("error");
        });
        hint(x, y, w, 20, hintText);
        return box;
    }

    /**
     * Trimmed field text, or the fallback when the field was never edited. A field the user
     * emptied yields an empty string, not the fallback.
     */
    private String value(String key, String fallback) {
        return values.getOrDefault(key, fallback).trim();
    }

    /**
     * Switches sub-view, returns to the first page and rebuilds at once so the new layout appears
     * in the same frame.
     */
    private void go(String value) {
        view = value;
        page = 0;
        rebuildWidgets();
    }

    /**
     * Tells the client the UI state changed, such as the layer selection, and rebuilds so the new
     * state shows.
     */
    private void changed() {
        client.uiChanged();
        rebuildWidgets();
    }

    /**
     * Remembers where to return before opening the chooser, then asks the client to reload the
     * group list; the refreshed list appears once revisionKey changes and tick rebuilds.
     */
    private void chooseGroup() {
        groupReturnView = tab == 1 ? "members" : "";
        go("chooseGroup");
        client.reloadGroups();
    }

    /**
     * Rebuilds the whole layout; Screen.rebuildWidgets clears the widgets and calls this again.
     * Fields such as tab, view, page and values persist across calls, while every draw-record list
     * is emptied first.
     */
    @Override
    protected void init() {
        pageCount = 1;
        materialHovers.clear();
        captions.clear();
        pills.clear();
        swatches.clear();
        miniatures.clear();
        hovers.clear();
        faces.clear();
        icons.clear();
        actions.clear();
        bars.clear();
        dividers.clear();
        wells.clear();
        // Uniform fit: the frame never exceeds its virtual size. All widget code works in
        // virtual pixels; only the pose matrix scales.
        frameScale = Math.max(0.1f, Math.min(1f, Math.min(this.width * 0.84f / FRAME_W, this.height * 0.78f / FRAME_H)));
        // Centres the scaled frame. Example: a 640 by 360 GUI gives min(640 * 0.84 / 660, 360 *
        // 0.78 / 386) = min(0.815, 0.727) = 0.727, so the frame is about 480 by 281 and sits at
        // frameX 80, frameY 40. A large GUI hits the cap of 1 and the frame stays 660 by 386.
        frameX = Math.round((this.width - FRAME_W * frameScale) / 2f);
        frameY = Math.round((this.height - FRAME_H * frameScale) / 2f);
        // The panel fills the whole virtual frame from its origin, so every content coordinate
        // below is relative to the frame corner.
        panelW = FRAME_W;
        panelH = FRAME_H;
        panelX = panelY = 0;
        sideW = Math.clamp(panelW * 27 / 100, 112, 168);
        // The content column starts 10 pixels right of the sidebar and ends 12 before the panel
        // edge; the page scrollbar is drawn in that right margin.
        left = panelX + sideW + 10;
        right = panelX + panelW - 12;
        // Top leaves room for the header title and group chip; bottom keeps 24 pixels free for the
        // status line.
        top = panelY + 38;
        bottom = panelY + panelH - 24;

        // One navigation button per tab. A click resets view and page before rebuilding, and the
        // button is drawn selected for the current tab, with a count badge from tabBadge.
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            add(new UiKit.FlatButton(panelX + 8, panelY + 34 + i * 24, sideW - 16, 22, tabTitle(i),
                () -> {
                tab = index;
                view = "";
                page = 0;
                rebuildWidgets();
            }, UiKit.FlatButton.Style.NAV, TAB_ICONS[i], tabBadge(i), tab == i), false);
        }
        // The sidebar footer action adapts to state: pending invitations open the inbox and show
        // their count, a current group offers inviting friends, and otherwise the button leads to
        // the groups tab root.
        int footerY = panelY + panelH - 30;
        int invites = objects(client.invites()).size();
        if (invites > 0) {
            add(new UiKit.FlatButton(panelX + 8, footerY, sideW - 16, 22,
                Lang.t("baugruppe.text.invitations_eb0a1f") + invites + ")", () -> {
                tab = 1;
                go("inbox");
            }, UiKit.FlatButton.Style.PRIMARY, null, "", false), false);
        } else if (hasGroup()) {
            add(new UiKit.FlatButton(panelX + 8, footerY, sideW - 16, 22,
                Lang.t("baugruppe.text.invite_friends_cd5c98"), () -> {
                tab = 1;
                go("invite");
            }, UiKit.FlatButton.Style.PRIMARY, null, "", false), false);
        } else {
            add(new UiKit.FlatButton(panelX + 8, footerY, sideW - 16, 22,
                Lang.t("baugruppe.text.create_group_dce531"), () -> {
                tab = 1;
                go("");
            }, UiKit.FlatButton.Style.PRIMARY, null, "", false), false);
        }
        // Close control in the header; the extra hint adds a fuller tooltip over the same square
        // as the bare x label.
        ghost("x", right - 14, panelY + 9, 16, 16, this::onClose);
        hint(right - 14, panelY + 9, 16, 16, Lang.t("baugruppe.text.close_esc_243cea"));
        // Back appears only in sub-views and always returns to the current tab's root.
        if (!view.isEmpty()) {
            ghost(Lang.t("baugruppe.text.back_77f437"), right - 76, panelY + 9, 58, 16, () -> go(""));
        }
        // Group dropdown chip in the content header.
        int chipX = left + font.width(tabTitle(tab)) + 7;
        // The group chip starts 7 pixels after the tab title and stops 22 before right, or 80
        // before right when a sub-view shows the back button. At the Builds root that means from
        // left plus the title width plus 7 up to 626.
        int chipRight = right - (view.isEmpty() ? 22 : 80);
        // The chip is skipped when narrower than 24 pixels. It looks selected when a group exists
        // and opens the group chooser.
        if (chipRight - chipX >= 24) {
            add(new UiKit.FlatButton(chipX, panelY + 7, chipRight - chipX, 20,
                hasGroup() ? str(client.group(), "name", Lang.t("baugruppe.text.group_b4c022")) : Lang.t("baugruppe.text.choose_group_dff775"),
                this::chooseGroup, UiKit.FlatButton.Style.ROW, null, "v", hasGroup()), false);
            hint(chipX, panelY + 7, chipRight - chipX, 20, Lang.t("baugruppe.text.current_group_66311e") + (hasGroup() ? str(client.group(), "name", "") : Lang.t("baugruppe.text.none_yet_044d16")) + Lang.t("baugruppe.text.shared_by_builds_materials_storage_and_members_stays_sel_8976f3"));
        }
        // The group chooser replaces the content of whatever tab is active; otherwise the tab
        // index picks the page builder, with any index beyond 4 treated as Options.
        if (view.equals("chooseGroup")) {
            groupList(true);
        } else {
            switch (tab) {
                case 0 -> builds();
                case 1 -> group();
                case 2 -> material();
                case 3 -> preview();
                case 4 -> chests();
                default -> options();
            }
        }
        // Captured after layout, so tick() rebuilds only when state changed since this exact
        // layout was built.
        fingerprint = revisionKey();
    }

    /**
     * Change detector for tick(). It joins what the layouts read that can change while the screen
     * is open: group id and revision, busy and connected flags, configured project, invite code,
     * material and group revisions, shown project, invite count, verification status and layer
     * label. The online player count is included only on the invite view, so players joining do
     * not rebuild other pages.
     */
    private String revisionKey() {
        JsonObject group = client.group();
        return (group == null ? "" : str(group, "id", "") + ":" + number(group, "revision")) + ":"
            + client.busy() + ":" + client.connected() + ":" + client.config.project + ":"
            + client.inviteCode() + ":" + client.materialRevision() + ":"
            + client.groupsRevision() + ":" + client.shownProjectId() + ":" + objects(client.invites()).size() + ":"
            + client.verificationStatus() + ":" + LitematicaBridge.layerLabel() + ":"
            + (tab == 1 && view.equals("invite") && minecraft != null && minecraft.getConnection() != null
            ? minecraft.getConnection().getListedOnlinePlayers().size() : 0);
    }

    /**
     * A group counts as present only when the client has a group object carrying an id.
     */
    private boolean hasGroup() {
        return client.group() != null && client.group().has("id");
    }

    /**
     * Marked containers: sources whose type field is CHEST.
     */
    private List<JsonObject> chestSources() {
        return objects(client.sources()).stream()
            .filter(source -> str(source, "type", "").equals("CHEST"))
            .toList();
    }

    /**
     * Count badge for the nav buttons; three projects give "(3)" on Builds. Tabs 2, 3 and 5, and
     * any zero count, get no badge.
     */
    private String tabBadge(int index) {
        int count = switch (index) {
            case 0 -> objects(client.projects()).size();
            case 1 -> objects(client.groups()).size();
            case 4 -> chestSources().size();
            default -> 0;
        };
        return count > 0 ? "(" + count + ")" : "";
    }

    /**
     * Integer percentage, floored and capped at 100; a total of 0 or less gives 0. Example: 37 of
     * 40 gives 3700 / 40 = 92.
     */
    private static int percent(long done, long total) {
        return total <= 0 ? 0 : (int) Math.min(100, done * 100 / total);
    }

    @Override
    public void tick() {
        // Checks for outside changes on every tenth client tick, about twice a second at 20 ticks
        // per second, and rebuilds when the revision key moved.
        if (++ticks % 10 == 0) {
            String next = revisionKey();
            // Never rebuild under an active text cursor: partial input must survive live updates.
            if (!next.equals(fingerprint) && children().stream()
                .noneMatch(widget -> widget instanceof EditBox box && box.isFocused())) {
                rebuildWidgets();
            }
        }
    }

    /**
     * Sets up paging for total rows shown size at a time; pages is the ceiling, so 23 rows at 5
     * per page gives (23 + 4) / 5 = 5. page is clamped so a shrinking list cannot leave it past
     * the end. With a single page no controls are drawn.
     */
    private void pager(int total, int size) {
        int pages = Math.max(1, (total + size - 1) / size);
        pageCount = pages;
        page = Math.clamp(page, 0, pages - 1);
        if (pages == 1) {
            return;
        }
        // The controls sit in the 23 pixel strip that capacity() keeps free at the bottom. They
        // are untracked so paging works while busy, and each arrow is disabled at its end.
        int rowY = bottom - 19;
        button("<", right - 92, rowY, 22, () -> {
            page--;
            rebuildWidgets();
        }, false).active = page > 0;

        caption(right - 64, rowY + 6, (page + 1) + "/" + pages, UiKit.MUTED);
        button(">", right - 22, rowY, 22, () -> {
            page++;
            rebuildWidgets();
        }, false).active = page + 1 < pages;
    }

    /**
     * Rows of rowHeight that fit between y and bottom - 23, at least one. Example: the builds list
     * starts at 90 with 60 pixel rows, so (362 - 23 - 90) / 60 = 4 rows per page.
     */
    private int capacity(int y, int rowHeight) {
        return Math.max(1, (bottom - 23 - y) / rowHeight);
    }

    /**
     * Keeps only the object elements of a JSON array, in order; a null array gives an empty list,
     * so callers can count and iterate without null checks.
     */
    private List<JsonObject> objects(JsonArray array) {
        List<JsonObject> result = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                if (element.isJsonObject()) {
                    result.add(element.getAsJsonObject());
                }
            }
        }
        return result;
    }

    /** Project record for the selected id, falling back to the client's selected project. */
    private JsonObject viewedProject() {
        // Linear scan by id. When nothing matches, including when projectId is empty, the client's
        // selected project is returned instead.
        for (JsonObject project : objects(client.projects())) {
            if (str(project, "id", "").equals(projectId)) {
                return project;
            }
        }
        return client.selectedProject();
    }

    // Builds.
    private void builds() {
        // Builds tab dispatch; any view not named here shows the project list.
        if (view.equals("local")) {
            local();
        } else if (view.equals("detail")) {
            detail();
        } else if (view.equals("move")) {
            move();
        } else if (view.equals("areas")) {
            areas();
        } else if (view.equals("finish")) {
            finish();
        } else {
            // Root layout: a name field with share and file buttons, the active and completed
            // switches, then a paged list of 60 pixel project rows.
            int y = top;
            // The name field leaves 162 pixels for the share button at right - 157 (96 wide) and
            // the file button at right - 57.
            field("projectName", "", left, y, span() - 162, Lang.t("baugruppe.text.build_name_c8ff57"));
            // Shares the current selection under the typed name; an untouched field sends the
            // default project name, while a field the user emptied sends an empty string.
            primary(Lang.t("baugruppe.text.share_selection_7e30b8"), right - 157, y, 96,
                () -> client.shareSelected(value("projectName", Lang.t("baugruppe.text.build_project_1ef826"))));
            button(Lang.t("baugruppe.text.file_ad619f"), right - 57, y, 57, () -> go("local"), false);
            hint(left, y, span() - 165, 20, Lang.t("baugruppe.text.shares_the_selected_litematica_placement_only_the_group_890fed"));
            List<JsonObject> projects = objects(client.projects());
            // Counted over all projects, so both switch labels show their totals whichever filter
            // is active.
            long completedCount = projects.stream().filter(BaugruppeClient::completed).count();
            // Two equal switches with a 4 pixel gap: (470 - 4) / 2 = 233 pixels each.
            int subW = (span() - 4) / 2;
            button(Lang.t("baugruppe.text.active_builds_30e0f6") + (projects.size() - completedCount) + ")", left, y + 25, subW,
                () -> { completedOnly = false; page = 0; rebuildWidgets(); }, false);
            button(Lang.t("baugruppe.text.completed_5340f9") + completedCount + ")", right - subW, y + 25, subW,
                () -> { completedOnly = true; page = 0; rebuildWidgets(); }, false);
            int listY = y + 52;
            int rowH = 60;
            int count = capacity(listY, rowH);
            // Only rows that match the completed filter are paged and listed.
            List<JsonObject> visible = projects.stream()
                .filter(project -> BaugruppeClient.completed(project) == completedOnly)
                .toList();
            pager(visible.size(), count);
            // The empty-list text depends on state: without a group it offers a shortcut to
            // Groups, in the completed filter it shows a short note, and otherwise it lists three
            // setup steps.
            if (visible.isEmpty()) {
                if (!hasGroup()) {
                    caption(left + 2, listY + 5, Lang.t("baugruppe.text.create_or_join_a_group_first_449142"), UiKit.INK);
                    button(Lang.t("baugruppe.text.go_to_groups_36822d"), left, listY + 20, 110, () -> {
                        tab = 1;
                        go("");
                    }, false);
                } else if (completedOnly) {
                    caption(left + 2, listY + 5, Lang.t("baugruppe.text.no_completed_builds_yet_c55369"), UiKit.MUTED);
                } else {
                    caption(left + 2, listY + 5, Lang.t("baugruppe.text.start_a_shared_build_69d161"), UiKit.INK);
                    caption(left + 2, listY + 20, Lang.t("baugruppe.text.1_load_a_schematic_in_litematica_and_set_its_position_1dfbfc"), UiKit.MUTED);
                    caption(left + 2, listY + 33, Lang.t("baugruppe.text.2_enter_a_name_above_and_click_share_selection_1f2bad"), UiKit.MUTED);
                    caption(left + 2, listY + 46, Lang.t("baugruppe.text.3_everyone_in_the_group_can_see_and_activate_the_build_23c363"), UiKit.MUTED);
                }
            }
            // One progress value from the client; only the row of the shown project uses it.
            Records.Progress progress = client.progress();
            // Rows of the current page only: page 1 with 4 rows per page covers indices 4 to 7,
            // stopping early at the list end.
            for (int i = page * count; i < Math.min(visible.size(), (page + 1) * count); i++) {
                JsonObject project = visible.get(i);
                int rowY = listY + (i - page * count) * rowH;
                String id = str(project, "id", "");
                // A row is the shown one when its id equals the client's shown project id; that
                // gates the live percentage, the thumbnail, the bar and the Hide label.
                boolean shown = id.equals(client.shownProjectId());
                // Live percentage for the hover tooltip.
                String statusLine = shown && progress != null && progress.total() > 0
                    ? "   \u00b7   " + percent(progress.correct(), progress.total()) + Lang.t("baugruppe.text.complete_713fb2") : "";
                // Top-view thumbnail, computed only for the shown project and only when a plan and
                // its bounds are available.
                List<int[]> cloud = new ArrayList<>();
                LitematicaBridge.Plan miniPlan = client.currentPlan();
                if (shown && miniPlan != null && client.planBounds() != null) {
                    // b is read as {min x, min z, max x, max z}: x offsets use b[0], z offsets use
                    // b[1], and the extents come from b[2] - b[0] and b[3] - b[1].
                    int[] b = client.planBounds();
                    // Both axes are scaled by the larger extent so the footprint keeps its shape:
                    // a 50 by 20 build gives span 50, filling the grid's width but only 11 rows.
                    int span = Math.max(Math.max(1, b[2] - b[0] + 1), Math.max(1, b[3] - b[1] + 1));
                    // Highest Y per grid cell; MIN_VALUE marks cells that no sampled block fell
                    // into.
                    int[][] heights = new int[28][28];
                    for (int[] row : heights) {
                        Arrays.fill(row, Integer.MIN_VALUE);
                    }
                    // Stride large plans down to about 4096 sampled cells.
                    int stride = Math.max(1, (miniPlan.cells().size() + 4095) / 4096);
                    // Example: 10,000 cells give a stride of (10000 + 4095) / 4096 = 3, so every
                    // third cell is sampled, about 3,334 in all.
                    for (int c = 0; c < miniPlan.cells().size(); c += stride) {
                        LitematicaBridge.Cell cell = miniPlan.cells().get(c);
                        // Maps offsets 0 to span - 1 onto grid indices with offset * 27 / span, so
                        // indices stay at 26 or below; with span 50, offset 49 gives 1323 / 50 =
                        // 26.
                        int x = (cell.pos().getX() - b[0]) * 27 / span;
                        int z = (cell.pos().getZ() - b[1]) * 27 / span;
                        // The maximum height is kept, but only whether a cell was hit affects the
                        // drawing.
                        heights[z][x] = Math.max(heights[z][x], cell.pos().getY());
                    }
                    // Each hit cell becomes a square of ceil(28 / span) pixels: span 10 gives
                    // ceil(2.8) = 3, while spans of 28 or more give 1.
                    for (int my = 0; my < 28; my++) {
                        for (int mx = 0; mx < 28; mx++) {
                            if (heights[my][mx] != Integer.MIN_VALUE) {
                                // Top view: each occupied cell covers ceil(28 / span) pixels so
                                // sparse samples still fill the tile.
                                cloud.add(new int[]{mx, my, (int) Math.ceil(28.0 / span)});
                            }
                        }
                    }
                }
                // Stored as an immutable copy with the row's position; a project that is not shown
                // gets an empty list and so the generic build icon.
                miniatures.add(new Miniature(left, rowY + 2, List.copyOf(cloud)));
                hint(left, rowY, 34, 34, Lang.t(shown ? "baugruppe.build.top_view" : "baugruppe.build.preview_after_show"));
                // The name row opens the detail view for this project; it carries the visible
                // badge and the selected look when it is the shown project.
                add(new UiKit.FlatButton(left + 38, rowY, span() - 120, 20,
                    str(project, "name", Lang.t("baugruppe.text.build_project_1ef826")),
                    () -> {
                        projectId = id;
                        go("detail");
                    }, UiKit.FlatButton.Style.ROW, null, shown ? Lang.t("baugruppe.text.visible_e0c0bc") : "", shown), false);
                // The row action is tracked, so it is disabled while busy. In the completed list
                // it opens details; otherwise it hides the shown project or activates this one.
                button(completedOnly ? Lang.t("baugruppe.text.open_bc385a")
                    : shown ? Lang.t("baugruppe.text.hide_042fae") : Lang.t("baugruppe.text.show_ccb27f"), right - 78, rowY, 78, () -> {
                    if (completedOnly) {
                        projectId = id;
                        go("detail");
                    } else if (shown) {
                        client.hideProject();
                    } else {
                        client.activateProject(id);
                    }
                });
                // World dimension with the minecraft: prefix removed, so minecraft:the_nether
                // becomes the_nether; a missing world object yields ?.
                String dimension = str(project.has("world") ? project.getAsJsonObject("world") : null,
                    "dimension", "?").replace("minecraft:", "");
                // Added directly instead of through caption() to cap the width at span - 38, the
                // room the row leaves after the thumbnail.
                captions.add(new Caption(left + 38, rowY + 23, dimension + " \u00b7 " + coordinates(project),
                    UiKit.MUTED, span() - 38));
                // The shown project with known progress gets a bar; other rows get a hint line,
                // green for completed projects.
                if (shown && progress != null && progress.total() > 0) {
                    bars.add(new Bar(left + 38, rowY + 37, span() - 38, progress.correct(), progress.total()));
                } else {
                    caption(left + 38, rowY + 38,
                        completedOnly ? Lang.t("baugruppe.text.completed_file_and_coordinates_saved_32bb04")
                            : Lang.t("baugruppe.build.progress_after_show"),
                        completedOnly ? UiKit.GREEN : UiKit.MUTED);
                }
                hint(left + 38, rowY, span() - 120, 20,
                    str(project, "name", "") + Lang.t("baugruppe.text.group_0c3eb1") + str(client.group(), "name", "") + "\n"
                        + coordinates(project) + statusLine + Lang.t("baugruppe.text.click_for_details_show_only_changes_your_own_preview_4ce106"));
            }
    }
    }

    /**
     * Origin as X, Y and Z text; missing components read as 0 through number(), and a project
     * without an origin gets the no-coordinates text.
     */
    private String coordinates(JsonObject project) {
        if (project == null || !project.has("origin")) {
            return Lang.t("baugruppe.text.no_coordinates_77be01");
        }
        JsonObject origin = project.getAsJsonObject("origin");
        return "X " + number(origin, "x") + "   Y " + number(origin, "y") + "   Z " + number(origin, "z");
    }

    /**
     * Detail page for viewedProject(); with no project it drops back to the list root.
     */
    private void detail() {
        JsonObject project = viewedProject();
        if (project == null || project.isEmpty()) {
            go("");
            return;
        }
        caption(left, top + 2, str(project, "name", Lang.t("baugruppe.text.build_project_1ef826")), UiKit.ACCENT_TEXT);
        caption(left, top + 18, coordinates(project), UiKit.INK);
        caption(left, top + 32,
            Lang.t("baugruppe.text.rotation_ac483a") + str(project, "rotation", "NONE") + Lang.t("baugruppe.text.mirror_177b49") + str(project, "mirror", "NONE"),
            UiKit.MUTED);
        JsonObject world = project.has("world") ? project.getAsJsonObject("world") : new JsonObject();
        // Header tooltip with server, dimension and schematic name on separate lines, covering the
        // three caption lines.
        hint(left, top, span(), 45, str(world, "server", "") + "\n" + str(world, "dimension", "")
            + "\n" + str(project, "schematicName", ""));

        boolean visible = str(project, "id", "").equals(client.shownProjectId());
        Records.Progress progress = client.progress();
        // The action row sits below the captions, at 89 at full size, and never lower than bottom
        // - 20; it moves down to 113 when a progress bar is inserted.
        int actionY = Math.min(top + 51, bottom - 20);
        // Three buttons share the span with two 4 pixel gaps: (470 - 8) / 3 = 154 pixels each.
        int thirds = (span() - 8) / 3;
        // The bar needs the project to be shown, known progress and more than 110 pixels of
        // content height.
        if (visible && progress != null && progress.total() > 0 && bottom - top > 110) {
            bars.add(new Bar(left, top + 52, span(), progress.correct(), progress.total()));
            actionY = Math.min(top + 75, bottom - 20);
        }
        boolean completedProject = BaugruppeClient.completed(project);
        // Main action: reopen for completed projects, otherwise hide or show. Its active state
        // replaces add()'s rule, and reopening also requires edit rights on the project.
        primary(completedProject ? Lang.t("baugruppe.text.reopen_407635")
            : visible ? Lang.t("baugruppe.text.hide_042fae") : Lang.t("baugruppe.text.show_ccb27f"), left, actionY, thirds,
            () -> {
            if (completedProject) {
                client.reopenProject(str(project, "id", ""));
            } else if (visible) {
                client.hideProject();
            } else {
                client.activateProject(str(project, "id", ""));
            }
        }).active = !client.busy() && (!completedProject || client.canEditProject(project));
        // Move copies the saved origin into the move fields, and the saved rotation and mirror
        // into the screen's state, before switching views. A name the enums do not know makes
        // valueOf throw; the previous value then stays, and if the rotation name is rejected the
        // mirror is left unparsed too.
        button(Lang.t("baugruppe.text.move_bfd728"), left + thirds + 4, actionY, thirds, () -> {
            JsonObject origin = project.getAsJsonObject("origin");
            values.put("moveX", "" + number(origin, "x"));
            values.put("moveY", "" + number(origin, "y"));
            values.put("moveZ", "" + number(origin, "z"));
            try {
                rotation = Rotation.valueOf(str(project, "rotation", "NONE"));
                mirror = Mirror.valueOf(str(project, "mirror", "NONE"));
            } catch (RuntimeException ignored) {
            }
            go("move");
        }, false).active = client.canMoveProject(project) && str(project, "id", "").equals(client.config.project);
        hint(left + thirds + 4, actionY, thirds, 20,
            Lang.t("baugruppe.role.move_hint"));
        button(Lang.t("baugruppe.text.back_548611"), right - thirds, actionY, thirds, () -> go(""), false);
        // A second row appears only when 44 pixels remain below the action row. Completed projects
        // get a note there; others get Areas, which needs the project to be shown, and Complete.
        if (actionY + 44 <= bottom) {
            if (completedProject) {
                caption(left, actionY + 28, Lang.t("baugruppe.text.completed_file_and_coordinates_saved_32bb04"), UiKit.GREEN);
            } else {
                int singleW = (span() - 4) / 2;
                button(Lang.t("baugruppe.text.areas_who_builds_what_e881cd"), left, actionY + 24, singleW, () -> go("areas"), false)
                    .active = visible;
                button(Lang.t("baugruppe.text.complete_fc0c50"), right - singleW, actionY + 24, singleW, () -> go("finish"), false);
                hint(right - singleW, actionY + 24, singleW, 20,
                    Lang.t("baugruppe.text.complete_for_the_whole_group_requires_a_fresh_full_check_7710b3"));
            }
        }
    }

    /** Completion is a group-wide, verifier-backed action; this page shows the verifier status. */
    private void finish() {
        // Verification page for the viewed project; the verifier result text comes from the
        // client.
        JsonObject project = viewedProject();
        // Completed projects have nothing left to finish and an empty record has no id, so both
        // return to the detail page.
        if (project.isEmpty() || BaugruppeClient.completed(project)) {
            go("detail");
            return;
        }
        String id = str(project, "id", "");
        // Verification only applies to the shown project, so the first button runs the check or
        // shows the build first.
        boolean shown = id.equals(client.shownProjectId());
        caption(left, top + 2, Lang.t("baugruppe.text.complete_for_the_whole_group_81cb1b"), UiKit.ACCENT_TEXT);
        caption(left, top + 18, shown ? client.verificationStatus() : Lang.t("baugruppe.text.display_this_build_first_then_run_a_full_check_192467"), UiKit.MUTED);
        hint(left, top + 14, span(), 14, client.verificationStatus());
        int half = (span() - 4) / 2;
        primary(shown ? Lang.t("baugruppe.text.run_verifier_f10141") : Lang.t("baugruppe.text.show_build_a59bbc"), left, top + 36, half, () -> {
            if (shown) {
                client.checkProject(id);
            } else {
                client.activateProject(id);
            }
        });
        // Done is enabled purely by canFinishProject, replacing the busy rule add() applied.
        primary(Lang.t("baugruppe.text.done_25d52d"), right - half, top + 36, half, () -> client.finishProject(id)).active = client.canFinishProject(id);
        hint(right - half, top + 36, half, 20,
            Lang.t("baugruppe.text.creator_admins_and_founder_only_requires_a_fresh_full_ve_ff4dd5"));
        caption(left, top + 64, Lang.t("baugruppe.text.file_coordinates_and_orientation_are_preserved_001332"), UiKit.MUTED);
        caption(left, top + 78, Lang.t("baugruppe.text.reopen_later_under_completed_ac09e7"), UiKit.MUTED);
    }

    /** Per-player reserved layers for the active project: list, reserve, filter, progress. */
    private void areas() {
        // Area reservation needs an active plan and a selected project; otherwise only a hint is
        // shown.
        LitematicaBridge.Plan plan = client.currentPlan();
        if (plan == null || client.selectedProject().isEmpty()) {
            caption(left, top + 2, Lang.t("baugruppe.text.activate_a_shared_build_first_03abe8"), UiKit.INK);
            return;
        }
        caption(left, top + 1, Lang.t("baugruppe.text.reserve_layers_optional_does_not_block_anyone_f14f39"), UiKit.ACCENT_TEXT);
        // The default lower bound is the player's Y clamped into the plan: a plan from 60 to 80
        // with the player at 95 gives 80. The upper default is min(maxY, from + 4), here also 80.
        int from = minecraft.player == null
            ? plan.minY() : Math.clamp(minecraft.player.getBlockY(), plan.minY(), plan.maxY());
        int third = (span() - 8) / 3;
        field("areaMin", "" + from, left, top + 14, third, Lang.t("baugruppe.text.from_y_bac00b") + plan.minY() + "\u2013" + plan.maxY() + ")");
        field("areaMax", "" + Math.min(plan.maxY(), from + 4), left + third + 4, top + 14, third, Lang.t("baugruppe.text.to_y_e458f9"));
        // Reserve uses the same defaults as the fields for untouched inputs; text that is not a
        // whole number puts an error into values instead of calling the client.
        primary(Lang.t("baugruppe.text.reserve_for_me_d4cc47"), right - third, top + 14, third, () -> {
            try {
                client.reserveArea(Integer.parseInt(value("areaMin", "" + from)),
                    Integer.parseInt(value("areaMax", "" + Math.min(plan.maxY(), from + 4))));
            } catch (NumberFormatException exception) {
                values.put("error", Lang.t("baugruppe.text.y_values_must_be_whole_numbers_497187"));
            }
        });
        int y = top + 42;
        List<JsonObject> areas = client.areas();
        if (areas.isEmpty()) {
            caption(left, y + 2, Lang.t("baugruppe.text.nothing_reserved_yet_you_can_keep_building_without_a_res_892716"), UiKit.MUTED);
            y += 18;
        }
        // Area rows stop 34 pixels above bottom, leaving room for the two leaderboard lines at
        // bottom - 28 and bottom - 16.
        int reservedBottom = bottom - 34;
        for (int i = 0; i < areas.size(); i++) {
            // When the next 24 pixel row would pass that limit, the rest collapses into one
            // more-line; with 7 areas and 5 shown it counts 2.
            if (y + 24 > reservedBottom) {
                caption(left, y + 2, Lang.t("baugruppe.text.and_cd87b7") + (areas.size() - i) + Lang.t("baugruppe.text.more_202d39"), UiKit.MUTED);
                y += 14;
                break;
            }
            JsonObject area = areas.get(i);
            String areaId = str(area, "id", "");
            String actor = str(area, "actor", "");
            long low = number(area, "minY");
            long high = number(area, "maxY");
            // Own areas are matched by actor id and get the filter button; the release button
            // appears for own areas or for users who can manage.
            boolean mine = actor.equals(client.actorId());
            swatches.add(new Swatch(left, y + 4, BaugruppeClient.memberColor(actor)));
            captions.add(new Caption(left + 10, y + 6,
                "Y " + low + "\u2013" + high + " \u00b7 " + (mine ? Lang.t("baugruppe.you") : client.memberName(actor)),
                UiKit.INK, 120));
            // Progress per area id as {done, total}; a missing entry defaults to {0, 0}, which
            // draws no bar.
            long[] areaProgress = client.areaProgress().getOrDefault(areaId, new long[2]);
            int barX = left + 134;
            // The bar starts after the 130 pixel label and leaves 160 pixels for the buttons when
            // either can appear: 470 - 134 - 160 = 176, never below 40.
            int barW = Math.max(40, span() - 134 - (mine || client.canManage() ? 160 : 0));
            if (areaProgress[1] > 0) {
                bars.add(new Bar(barX, y + 4, barW, areaProgress[0], areaProgress[1]));
            }
            if (mine) {
                button(Lang.t("baugruppe.text.show_only_this_947958"), right - 156, y, 76, () -> {
                    // Restricts the visible layers to this area's Y range, then notifies the
                    // client and rebuilds through changed().
                    LitematicaBridge.layerRange((int) low, (int) high);
                    changed();
                }, false);
            }
            if (mine || client.canManage()) {
                button(Lang.t("baugruppe.text.release_4bdc16"), right - 76, y, 76, () -> client.releaseArea(areaId));
            }
            hint(left, y, 130, 20, mine
                ? Lang.t("baugruppe.text.your_area_show_only_this_limits_litematica_to_these_laye_04b631")
                : Lang.t("baugruppe.text.reserved_by_7834c3") + client.memberName(actor) + Lang.t("baugruppe.text.just_a_note_you_may_still_build_here_27b98a"));
            y += 24;
        }
        // Confirmed blocks per actor, highest count first, joined with three spaces into one line
        // that says you for the current player.
        List<Map.Entry<String, Long>> leaderboard = new ArrayList<>(client.placedBy().entrySet());
        leaderboard.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        StringBuilder progress = new StringBuilder();
        for (Map.Entry<String, Long> entry : leaderboard) {
            progress.append(progress.isEmpty() ? "" : "   ")
                .append(entry.getKey().equals(client.actorId()) ? Lang.t("baugruppe.you") : client.memberName(entry.getKey())).append(" ").append(entry.getValue());
        }
        caption(left, bottom - 28, Lang.t("baugruppe.text.built_confirmed_blocks_2b195c"), UiKit.MUTED);
        caption(left, bottom - 16, progress.isEmpty() ? Lang.t("baugruppe.text.no_confirmed_blocks_yet_fb7a66") : progress.toString(), UiKit.INK);
    }

    /**
     * Three coordinate fields in thirds of the span, keyed prefix plus X, Y and Z, each defaulting
     * to the fallback position.
     */
    private void positionFields(String prefix, BlockPos fallback, int y) {
        int third = (span() - 8) / 3;
        field(prefix + "X", "" + fallback.getX(), left, y, third, Lang.t("baugruppe.text.world_coordinate_x_00efd3"));
        field(prefix + "Y", "" + fallback.getY(), left + third + 4, y, third, Lang.t("baugruppe.text.world_coordinate_y_5ca6f0"));
        field(prefix + "Z", "" + fallback.getZ(), right - third, y, third, Lang.t("baugruppe.text.world_coordinate_z_9bf9eb"));
    }

    /**
     * Parses the three fields, taking fallback components for untouched ones. Text that is not a
     * whole number throws NumberFormatException to the caller, which turns it into an error
     * message.
     */
    private BlockPos position(String prefix, BlockPos fallback) {
        return new BlockPos(Integer.parseInt(value(prefix + "X", "" + fallback.getX())),
            Integer.parseInt(value(prefix + "Y", "" + fallback.getY())), Integer.parseInt(value(prefix + "Z", "" + fallback.getZ())));
    }

    /**
     * Opens a local schematic file at a typed position, defaulting to the player's block position,
     * or to 0, 64, 0 without a player.
     */
    private void local() {
        field("file", "", left, top, span(), Lang.t("baugruppe.text.filename_in_minecraft_schematics_e_g_house_litematic_533ffa"));
        BlockPos here = minecraft.player == null ? new BlockPos(0, 64, 0) : minecraft.player.blockPosition();
        positionFields("local", here, top + 25);
        int y = top + 50;
        int half = (span() - 4) / 2;
        primary(Lang.t("baugruppe.text.open_locally_052015"), left, y, half, () -> {
            try {
                client.loadLocal(value("file", ""), position("local", here));
            } catch (NumberFormatException exception) {
                values.put("error", Lang.t("baugruppe.text.coordinates_must_be_whole_numbers_3adce2"));
            }
        });
        button(Lang.t("baugruppe.text.back_548611"), right - half, y, half, () -> go(""), false);
        hint(left, top, span(), 20, Lang.t("baugruppe.text.opens_locally_use_share_selection_to_explicitly_share_it_a1f745"));
    }

    /**
     * Move editor; the fields default to 0, 64, 0, but normally show the origin that the Move
     * button stored in values.
     */
    private void move() {
        positionFields("move", new BlockPos(0, 64, 0), top);
        int half = (span() - 4) / 2;
        button(Lang.t("baugruppe.text.rotation_ac483a") + rotationLabel(rotation), left, top + 24, half, () -> {
            // Cycles through the enum constants in declaration order and wraps: NONE, clockwise
            // 90, 180, then counterclockwise 90 (labelled 270) back to NONE.
            rotation = Rotation.values()[(rotation.ordinal() + 1) % Rotation.values().length];
            rebuildWidgets();
        }, false);
        button(Lang.t("baugruppe.text.mirror_81fb2c") + mirrorLabel(mirror), right - half, top + 24, half, () -> {
            // The same wrap-around cycle over Mirror: none, left-right, front-back.
            mirror = Mirror.values()[(mirror.ordinal() + 1) % Mirror.values().length];
            rebuildWidgets();
        }, false);
        // Sends the new origin, rotation and mirror for the whole group; a bad coordinate shows an
        // error instead.
        primary(Lang.t("baugruppe.text.apply_for_group_05099d"), left, top + 48, span() - 67, () -> {
            try {
                client.moveProject(position("move", new BlockPos(0, 64, 0)), rotation, mirror);
            } catch (NumberFormatException exception) {
                values.put("error", Lang.t("baugruppe.text.coordinates_must_be_whole_numbers_3adce2"));
            }
        });
        button(Lang.t("baugruppe.text.back_548611"), right - 63, top + 48, 63, () -> go("detail"), false);
    }

    /**
     * Degree label for each rotation; counterclockwise 90 is shown as 270.
     */
    private static String rotationLabel(Rotation value) {
        return switch (value) {
            case NONE -> "0\u00b0";
            case CLOCKWISE_90 -> "90\u00b0";
            case CLOCKWISE_180 -> "180\u00b0";
            case COUNTERCLOCKWISE_90 -> "270\u00b0";
        };
    }

    private static String mirrorLabel(Mirror value) {
        return switch (value) {
            case NONE -> Lang.t("baugruppe.mirror.off");
            case LEFT_RIGHT -> Lang.t("baugruppe.mirror.left_right");
            case FRONT_BACK -> Lang.t("baugruppe.mirror.front_back");
        };
    }

    // Group.
    private void group() {
        // Groups tab dispatch; the empty root view and any view not named here show the group
        // list.
        switch (view) {
            case "invite" -> invite();
            case "groups" -> groups();
            case "found" -> onboarding();
            case "joinCode" -> joinCode();
            case "more" -> more();
            case "delete" -> confirmDelete();
            case "member" -> memberDetail();
            case "transfer" -> confirmTransfer();
            case "inbox" -> inbox();
            // Members page. Without a current group it shows the inbox when invitations are
            // waiting, and otherwise the create-or-join page.
            case "members" -> {
                if (!hasGroup()) {
                    if (!objects(client.invites()).isEmpty() && !view.equals("found")) { inbox(); } else { onboarding(); }
                    break;
                }
                // Header row: the group name button (reloads groups and opens the list), then
                // invite and more. At 319, 82 and 61 pixels with 4 pixel gaps, the three fill the
                // whole span.
                button(str(client.group(), "name", Lang.t("baugruppe.text.group_b4c022")) + Lang.t("baugruppe.text.groups_e7b105"), left, top,
                    span() - 151, () -> { client.reloadGroups(); go(""); }, false);
                button(Lang.t("baugruppe.text.invite_04632c"), right - 147, top, 82, () -> go("invite"), false);
                button(Lang.t("baugruppe.text.more_9ed60d"), right - 61, top, 61, () -> go("more"), false);
                int rowY = top + 28;
                // Open invitations inline, answerable right here.
                List<JsonObject> invitations = objects(client.invites());
                if (!invitations.isEmpty()) {
                    caption(left, rowY, Lang.t("baugruppe.text.invitations_42b383"), UiKit.ACCENT_TEXT);
                    rowY += 12;
                    // At most two invitations are shown inline; the rest collapse into a button
                    // that opens the inbox, followed by a divider and a members caption.
                    int shown = Math.min(invitations.size(), 2);
                    for (int i = 0; i < shown; i++) {
                        inviteRow(invitations.get(i), rowY);
                        rowY += 24;
                    }
                    if (invitations.size() > shown) {
                        button("+ " + (invitations.size() - shown) + Lang.t("baugruppe.text.more_invitations_c33fc7"),
                            left, rowY, Math.min(span(), 220), () -> go("inbox"), false);
                        rowY += 24;
                    }
                    dividers.add(rowY + 1);
                    rowY += 6;
                    caption(left, rowY, Lang.t("baugruppe.text.members_bc1679"), UiKit.MUTED);
                    rowY += 12;
                }
                // Members are paged below whatever space the invitation block used, so capacity()
                // starts from the current rowY.
                int rowH = 26;
                int count = capacity(rowY, rowH);
                // Sorted by role rank, then by name.
                List<JsonObject> sorted = ranked(objects(client.members()));
                pager(sorted.size(), count);
                if (sorted.isEmpty()) {
                    caption(left, rowY + 4,
                        Lang.t("baugruppe.text.create_a_group_or_accept_an_invitation_66906e"),
                        UiKit.MUTED);
                }
                // The current user's role decides which rows get a manage button.
                String myRole = client.role();
                for (int i = page * count; i < Math.min(sorted.size(), (page + 1) * count); i++) {
                    JsonObject member = sorted.get(i);
                    int memberY = rowY + (i - page * count) * rowH;
                    faces.add(new Face(member, left + 2, memberY + 2));
                    String memberUuid = str(member, "id", "");
                    String role = str(member, "role", "member");
                    boolean me = memberUuid.equals(client.actorId());
                    String name = str(member, "name", Lang.t("baugruppe.text.player_f43031")) + (me ? Lang.t("baugruppe.text.you_d90075") : "");
                    caption(left + 26, memberY + 6, name, UiKit.INK);
                    // The role pill is placed 6 pixels after the rendered name.
                    pills.add(new Pill(left + 32 + font.width(name), memberY + 4, role));
                    // Row tooltip: online state, role name and whether the account is verified; a
                    // missing verified flag counts as unverified.
                    hint(left, memberY, span() - 73, 22,
                        (GroupHud.online(member) ? Lang.t("baugruppe.text.online_0d21bd") : Lang.t("baugruppe.text.offline_a17947")) + " \u00b7 "
                            + rankName(role)
                            + (member.has("verified") && member.get("verified").getAsBoolean()
                                ? Lang.t("baugruppe.text.minecraft_account_verified_d1a533")
                                : Lang.t("baugruppe.text.name_not_verified_signed_in_without_a_minecraft_account_8c515a")));
                    // Manage appears on other members the current user outranks. The user's own
                    // row offers leave, except for the owner, whose row gets no button.
                    if (!me && outranks(myRole, role)) {
                        button(Lang.t("baugruppe.text.manage_9e2096"), right - 68, memberY, 68, () -> {
                            memberId = memberUuid;
                            go("member");
                        }, false);
                    } else if (me && !role.equals("owner")) {
                        button(Lang.t("baugruppe.text.leave_a22c31"), right - 68, memberY, 68,
                            () -> client.removeMember(memberUuid));
                    }
                }
            }
            default -> groups();
        }
    }

    /**
     * Sorts a copy and leaves the input list untouched: by GroupRoles rank, with ties broken by
     * the lower-cased name in Locale.ROOT.
     */
    private static List<JsonObject> ranked(List<JsonObject> members) {
        List<JsonObject> sorted = new ArrayList<>(members);
        sorted.sort(Comparator.comparingInt((JsonObject member) -> rank(str(member, "role", "member")))
            .thenComparing(member -> str(member, "name", "").toLowerCase(Locale.ROOT)));
        return sorted;
    }

    private static int rank(String role) {
        return GroupRoles.rank(role);
    }

    /**
     * True when a user with role actor may remove a member with role target, as decided by
     * GroupRoles.removes.
     */
    private static boolean outranks(String actor, String target) {
        return GroupRoles.removes(actor, target);
    }

    /**
     * Localised role name; any role other than owner, admin or builder is labelled as member.
     */
    static String rankName(String role) {
        return switch (role) {
            case "owner" -> Lang.t("baugruppe.text.founder_ae39d4");
            case "admin" -> Lang.t("baugruppe.text.admin_c1c224");
            case "builder" -> Lang.t("baugruppe.role.builder");
            default -> Lang.t("baugruppe.text.member_4d338c");
        };
    }

    /**
     * Finds a member by id in the current list, or returns an empty object that callers test with
     * isEmpty.
     */
    private JsonObject memberById(String id) {
        for (JsonObject member : objects(client.members())) {
            if (str(member, "id", "").equals(id)) {
                return member;
            }
        }
        return new JsonObject();
    }

    /**
     * Member management page; a member who has left, or an unknown id, sends the user back to the
     * root.
     */
    private void memberDetail() {
        JsonObject member = memberById(memberId);
        if (member.isEmpty()) {
            go("");
            return;
        }
        String name = str(member, "name", Lang.t("baugruppe.text.player_f43031"));
        String role = str(member, "role", "member");
        String uuid = str(member, "id", "");
        faces.add(new Face(member, left + 2, top + 2));
        caption(left + 26, top + 2, name, UiKit.INK);
        pills.add(new Pill(left + 32 + font.width(name), top, role));
        caption(left + 26, top + 14,
            (GroupHud.online(member) ? Lang.t("baugruppe.text.online_0d21bd") : Lang.t("baugruppe.text.offline_a17947")) + " \u00b7 " + rankName(role), UiKit.MUTED);
        int y = top + 32;
        int width = Math.min(span(), 220);
        // Only the owner sees the role buttons (admin, builder and member in thirds) and the
        // founder transfer button. Each role button is disabled while busy or when it is already
        // the member's role.
        if (client.role().equals("owner")) {
            int thirds = (span() - 8) / 3;
            String[] roles = {"admin", "builder", "member"};
            for (int i = 0; i < roles.length; i++) {
                String target = roles[i];
                button(rankName(target), left + i * (thirds + 4), y, thirds, () -> client.setRole(uuid, target)).active =
                    !client.busy() && !role.equals(target);
                hint(left + i * (thirds + 4), y, thirds, 20, Lang.t("baugruppe.role." + target + "_hint"));
            }
            y += 24;
            button(Lang.t("baugruppe.text.make_founder_ba05dc"), left, y, width, () -> go("transfer"), false);
            hint(left, y, width, 20,
                Lang.t("baugruppe.text.transfers_the_group_you_remain_an_admin_0444bc"));
            y += 24;
        }
        // Removal is offered whenever the current role outranks the target's role, and it returns
        // to the root afterwards.
        if (outranks(client.role(), role)) {
            button(Lang.t("baugruppe.text.remove_from_group_c1990c"), left, y, width, () -> {
                client.removeMember(uuid);
                go("");
            });
        }
    }

    /**
     * Confirmation before the ownership transfer; cancel returns to the member page.
     */
    private void confirmTransfer() {
        JsonObject member = memberById(memberId);
        if (member.isEmpty()) {
            go("");
            return;
        }
        String name = str(member, "name", Lang.t("baugruppe.text.player_f43031"));
        caption(left, top + 2, Lang.t("baugruppe.confirm.transfer", name), UiKit.ACCENT_TEXT);
        caption(left, top + 16, name + Lang.t("baugruppe.text.can_then_assign_roles_and_delete_the_group_you_become_an_ab5870"), UiKit.MUTED);
        int half = (span() - 4) / 2;
        primary(Lang.t("baugruppe.text.yes_transfer_83426e"), left, top + 34, half, () -> {
            client.transferOwner(memberId);
            go("");
        });
        button(Lang.t("baugruppe.text.cancel_f7ff11"), right - half, top + 34, half, () -> go("member"), false);
    }

    /**
     * Secondary group actions: join by code, switch group, open invitations, and at the bottom
     * either delete or leave.
     */
    private void more() {
        caption(left, top + 1, Lang.t("baugruppe.text.join_with_an_invitation_code_7f1e17"), UiKit.INK);
        field("invite", "", left, top + 14, span() - 92, Lang.t("baugruppe.text.paste_invitation_code_88dde9"));
        primary(Lang.t("baugruppe.text.join_82a93e"), right - 88, top + 14, 88, () -> client.joinGroup(value("invite", "")));
        dividers.add(top + 44);
        int width = Math.min(span(), 200);
        button(Lang.t("baugruppe.text.switch_group_9ce56a"), left, top + 54, width, () -> { client.reloadGroups(); go("groups"); }, false);
        if (!objects(client.invites()).isEmpty()) {
            button(Lang.t("baugruppe.text.invitations_eb0a1f") + objects(client.invites()).size() + ")...",
                left, top + 78, width, () -> go("inbox"), false);
        }
        int y = bottom - 22;
        // The owner gets delete in this slot; any other role gets leave, which removes the user's
        // own actor id.
        if (client.role().equals("owner")) {
            button(Lang.t("baugruppe.text.delete_group_85f80c"), left, y, width, () -> go("delete"), false);
            hint(left, y, width, 20,
                Lang.t("baugruppe.text.founder_only_transfer_the_founder_role_before_leaving_089354"));
        } else {
            button(Lang.t("baugruppe.text.leave_group_62b25f"), left, y, width, () -> {
                client.removeMember(client.actorId());
                go("");
            });
        }
    }

    /**
     * Delete confirmation; cancel returns to the more page.
     */
    private void confirmDelete() {
        String name = str(client.group(), "name", Lang.t("baugruppe.text.group_b4c022"));
        caption(left, top + 2, Lang.t("baugruppe.confirm.delete", name), UiKit.WARN);
        caption(left, top + 16,
            Lang.t("baugruppe.text.builds_storage_markers_and_memberships_will_be_removed_f_ab8849"),
            UiKit.MUTED);
        int half = (span() - 4) / 2;
        primary(Lang.t("baugruppe.text.yes_delete_00796f"), left, top + 34, half, () -> {
            client.deleteGroup();
            go("");
        });
        button(Lang.t("baugruppe.text.cancel_f7ff11"), right - half, top + 34, half, () -> go("more"), false);
    }

    /**
     * Invitation row with the group name and the inviter with age on two lines, plus accept and
     * decline at the right. Both text lines are capped at span - 170 so they stay clear of the
     * buttons.
     */
    private void inviteRow(JsonObject invite, int rowY) {
        String groupId = str(invite, "groupId", "");
        captions.add(new Caption(left, rowY + 1, str(invite, "groupName", Lang.t("baugruppe.text.group_b4c022")), UiKit.INK,
            span() - 170));
        // The age is measured from the invite's at field, read as milliseconds since the epoch.
        captions.add(new Caption(left, rowY + 11, Lang.t("baugruppe.invitation.from_age",
            str(invite, "by", "?"),
            age(System.currentTimeMillis() - number(invite, "at"))),
            UiKit.MUTED, span() - 170));
        primary(Lang.t("baugruppe.text.accept_3d9ac3"), right - 162, rowY, 86, () -> client.acceptInvite(groupId));
        button(Lang.t("baugruppe.text.decline_7be75c"), right - 72, rowY, 72, () -> client.declineInvite(groupId));
    }

    /**
     * Full invitation list, paged in 26 pixel rows. Without a group it also offers a
     * create-or-enter-code button when that button fits above the footer.
     */
    private void inbox() {
        List<JsonObject> invitations = objects(client.invites());
        caption(left, top + 1, invitations.isEmpty()
            ? Lang.t("baugruppe.text.no_pending_invitations_d3defe") : Lang.t("baugruppe.text.you_ve_been_invited_0382a8"), UiKit.ACCENT_TEXT);
        int y = top + 16;
        int rowH = 26;
        int count = capacity(y, rowH);
        pager(invitations.size(), count);
        for (int i = page * count; i < Math.min(invitations.size(), (page + 1) * count); i++) {
            inviteRow(invitations.get(i), y + (i - page * count) * rowH);
        }
        // The button goes 8 pixels below a full page of rows, or below all rows when they fit on
        // one page.
        int rowY = y + rowH * Math.min(invitations.size(), count) + 8;
        if (!hasGroup() && rowY + 20 <= bottom - 22) {
            button(Lang.t("baugruppe.text.create_a_group_or_enter_a_code_2e68a4"),
                left, rowY, Math.min(span(), 220), () -> go("found"), false);
        }
    }

    /**
     * Create-or-join page for users without a group: a new group name, an invitation code and,
     * when connected with known groups and enough room, a link to the group list.
     */
    private void onboarding() {
        caption(left, top + 2, Lang.t("baugruppe.text.create_a_new_group_8d1617"), UiKit.INK);
        caption(left, top + 15, Lang.t("baugruppe.text.you_become_the_founder_and_invite_friends_by_name_56d518"), UiKit.MUTED);
        field("newGroup", "", left, top + 29, span() - 92, Lang.t("baugruppe.text.name_e_g_shulker_farm_813d9d"));
        // An untouched name field sends the default group name.
        primary(Lang.t("baugruppe.text.create_c8df8d"), right - 88, top + 29, 88,
            () -> client.createGroup(value("newGroup", Lang.t("baugruppe.text.group_b4c022"))));

        dividers.add(top + 60);
        caption(left, top + 70, Lang.t("baugruppe.text.join_a_group_d4ad8e"), UiKit.INK);
        caption(left, top + 83, Lang.t("baugruppe.text.name_invitations_appear_here_automatically_or_paste_a_co_d94ec4"), UiKit.MUTED);
        field("invite", "", left, top + 97, span() - 92, Lang.t("baugruppe.text.invitation_code_f5bce2"));
        primary(Lang.t("baugruppe.text.join_82a93e"), right - 88, top + 97, 88, () -> client.joinGroup(value("invite", "")));

        if (client.connected() && !objects(client.groups()).isEmpty() && bottom - top > 150) {
            button(Lang.t("baugruppe.text.my_existing_groups_8a8d15"), left, top + 130, Math.min(span(), 200),
                () -> { client.reloadGroups(); go("groups"); }, false);
        }
    }

    private void groups() {
        groupList(false);
    }

    /** Lists the user's groups; selecting one switches the shared group for every view. */
    private void groupList(boolean choose) {
        // The create, join and invitations toolbar appears only in the groups tab list; the
        // chooser shows a heading instead.
        if (!choose) {
            int narrow = (span() - 8) / 3;
            button(Lang.t("baugruppe.text.create_cbef77"), left, top, narrow, () -> go("found"), false);
            button(Lang.t("baugruppe.text.join_82a93e"), left + narrow + 4, top, narrow, () -> go("joinCode"), false);
            button(Lang.t("baugruppe.text.invitations_eb0a1f") + client.invites().size() + ")", right - narrow, top, narrow, () -> go("inbox"), false);
        } else {
            caption(left, top + 5, Lang.t("baugruppe.text.choose_a_group_for_all_views_c0bccd"), UiKit.ACCENT_TEXT);
        }
        // Group rows are 29 pixels high and start 29 pixels below top.
        int y = top + 29;
        int rowH = 29;
        int count = capacity(y, rowH);
        List<JsonObject> list = objects(client.groups());
        pager(list.size(), count);
        // An empty list reads as loading while the client is busy; in chooser mode a button also
        // leads to the Groups tab.
        if (list.isEmpty()) {
            caption(left, y + 4, client.busy()
                ? Lang.t("baugruppe.text.loading_groups_094ae4")
                : Lang.t("baugruppe.text.no_groups_yet_you_can_join_several_3ea7e7"), UiKit.MUTED);
            if (choose) {
                button(Lang.t("baugruppe.text.go_to_groups_610460"), left, y + 20, Math.min(span(), 130),
                    () -> { tab = 1; go(""); }, false);
            }
        }
        for (int i = page * count; i < Math.min(list.size(), (page + 1) * count); i++) {
            JsonObject item = list.get(i);
            String groupId = str(item, "id", "");
            int rowY = y + (i - page * count) * rowH;
            // Asks for member, online and build counts for each row on this page during every
            // layout; until they arrive the row shows ... and a loading tooltip.
            client.requestGroupSummary(groupId);
            String members = item.has("memberCount")
                ? number(item, "memberCount") + Lang.t("baugruppe.text.players_321fd4") : "...";
            // Picking the current group proceeds at once; another group is selected through the
            // client, with proceed as its callback. proceed clears projectId and goes to the
            // return view in chooser mode, or to members otherwise.
            Runnable chooser = () -> {
                Runnable proceed = () -> {
                    projectId = "";
                    go(choose ? groupReturnView : "members");
                };
                if (groupId.equals(client.config.group)) {
                    proceed.run();
                } else {
                    client.selectGroup(groupId, proceed);
                }
            };
            // Tracked row, so groups cannot be switched while the client is busy. The member count
            // appears as the badge, and the current group looks selected.
            add(new UiKit.FlatButton(left, rowY, span(), 23,
                str(item, "name", Lang.t("baugruppe.text.group_b4c022")), chooser,
                UiKit.FlatButton.Style.ROW, null, members, groupId.equals(client.config.group)), true);
            String detail = item.has("memberCount")
                ? number(item, "memberCount") + Lang.t("baugruppe.text.members_994ae2") + number(item, "onlineCount") + Lang.t("baugruppe.text.recently_online_04f642")
                    + number(item, "projectCount") + Lang.t("baugruppe.text.builds_bfddeb")
                : Lang.t("baugruppe.text.loading_member_count_62899a");
            hint(left, rowY, span(), 23, str(item, "name", Lang.t("baugruppe.text.group_b4c022")) + "\n" + detail
                + Lang.t("baugruppe.text.your_role_db03f8") + rankName(str(item, "role", "member")) + "\n"
                + (choose ? Lang.t("baugruppe.text.changes_the_shared_group_for_all_views_17c270")
                    : Lang.t("baugruppe.text.open_members_you_remain_a_member_of_your_other_groups_8953b8")));
        }
    }

    /** Separate membership entry point; existing memberships remain untouched. */
    private void joinCode() {
        caption(left, top + 2, Lang.t("baugruppe.text.join_with_an_invitation_code_7f1e17"), UiKit.ACCENT_TEXT);
        field("invite", "", left, top + 19, span(), Lang.t("baugruppe.text.paste_invitation_code_88dde9"));
        primary(Lang.t("baugruppe.text.join_group_f30a77"), left, top + 44, Math.min(span(), 180),
            () -> client.joinGroup(value("invite", "")));
        caption(left, top + 72,
            Lang.t("baugruppe.text.your_existing_groups_are_preserved_68b49b"), UiKit.MUTED);
    }

    /** Online players that are not already members or pending invitations, sorted alphabetically. */
    private List<String> invitablePlayers() {
        // Names are compared lower-cased; current members and people with pending invitations are
        // excluded.
        Set<String> excluded = new HashSet<>();
        for (JsonObject member : objects(client.members())) {
            excluded.add(str(member, "name", "").toLowerCase(Locale.ROOT));
        }
        for (JsonObject invite : pendingInvites()) {
            excluded.add(str(invite, "name", "").toLowerCase(Locale.ROOT));
        }
        List<String> players = new ArrayList<>();
        if (minecraft != null && minecraft.getConnection() != null) {
            for (PlayerInfo info : minecraft.getConnection().getListedOnlinePlayers()) {
                String name = info.getProfile().name();
                // Only names of 1 to 16 letters, digits or underscores are offered.
                if (name.matches("[A-Za-z0-9_]{1,16}") && !excluded.contains(name.toLowerCase(Locale.ROOT))) {
                    players.add(name);
                }
            }
        }
        // Case-insensitive order, so steve and Steve sort side by side.
        players.sort(String.CASE_INSENSITIVE_ORDER);
        return players;
    }

    /**
     * Pending invitations from the group object; empty when the field is missing or is not an
     * array.
     */
    private List<JsonObject> pendingInvites() {
        JsonObject data = client.group();
        return data != null && data.has("pendingInvites") && data.get("pendingInvites").isJsonArray()
            ? objects(data.getAsJsonArray("pendingInvites")) : List.of();
    }

    /** Invite by player name, from the online list, or by sharing a code. */
    private void invite() {
        // Invite page: a typed name, buttons for online players, the pending list with withdraw,
        // and a shareable code at the bottom. Inviting and rotating the code need manage rights.
        boolean canInvite = client.canManage();
        caption(left, top + 1, Lang.t("baugruppe.text.invite_a_player_by_name_f55507"), UiKit.ACCENT_TEXT);
        field("inviteName", "", left, top + 14, span() - 92, Lang.t("baugruppe.text.minecraft_name_e_g_steve_e2962d"));
        // After inviting, the stored name is dropped, so the field starts empty on the next
        // rebuild.
        primary(Lang.t("baugruppe.text.invite_5561ed"), right - 88, top + 14, 88, () -> {
            client.invitePlayer(value("inviteName", ""));
            values.remove("inviteName");
        }).active = canInvite && !client.busy();
        if (!canInvite) {
            hint(right - 88, top + 14, 88, 20, Lang.t("baugruppe.text.only_founders_and_admins_can_invite_47e6b6"));
        }
        int y = top + 42;
        List<String> online = invitablePlayers();
        if (canInvite && !online.isEmpty()) {
            caption(left, y, Lang.t("baugruppe.text.on_this_server_771f25"), UiKit.MUTED);
            y += 12;
            // At most two rows of player buttons.
            int columns = Math.max(1, span() / 110);
            // Columns are at least 110 pixels wide: 470 / 110 gives 4 columns of (470 - 12) / 4 =
            // 114 pixels, showing at most 8 players in two rows.
            int buttonWidth = (span() - (columns - 1) * 4) / columns;
            int shown = Math.min(online.size(), columns * 2);
            for (int i = 0; i < shown; i++) {
                String name = online.get(i);
                button("+ " + name, left + (i % columns) * (buttonWidth + 4), y + (i / columns) * 24,
                    buttonWidth, () -> client.invitePlayer(name));
            }
            // Advances past the rows used: 5 players in 4 columns take 2 rows, so y grows by 52.
            y += ((shown + columns - 1) / columns) * 24 + 4;
        }
        List<JsonObject> pending = pendingInvites();
        // The code block is anchored 36 pixels above bottom, and the pending list must end above
        // it.
        int listLimit = bottom - 36;
        // The pending list appears only when its heading and one row fit; a row that would cross
        // the limit becomes an and-more line.
        if (!pending.isEmpty() && y + 34 < listLimit) {
            caption(left, y, Lang.t("baugruppe.text.pending_0b5e85"), UiKit.MUTED);
            y += 12;
            for (JsonObject invite : pending) {
                if (y + 22 > listLimit) {
                    caption(left, y + 2, Lang.t("baugruppe.text.and_more_158409"), UiKit.MUTED);
                    break;
                }
                captions.add(new Caption(left, y + 6,
                    str(invite, "name", "?") + Lang.t("baugruppe.text.from_5113a7") + str(invite, "by", "?"), UiKit.INK, span() - 110));
                if (canInvite) {
                    button(Lang.t("baugruppe.text.withdraw_53b083"), right - 100, y, 100,
                        () -> client.cancelInvite(str(invite, "uuid", "")));
                }
                y += 24;
            }
        }
        // Code remains a secondary way to share an invitation.
        caption(left, listLimit, Lang.t("baugruppe.text.or_share_a_code_for_discord_etc_27c3eb"), UiKit.MUTED);
        String code = client.inviteCode() == null ? "" : client.inviteCode();
        // Read-only display of the current code; the setValue after field() replaces any stored
        // text with the live code.
        EditBox shown = field("shownInvite", code, left, listLimit + 13, span() - 154,
            code.isBlank() ? Lang.t("baugruppe.text.click_new_code_first_5b8821") : Lang.t("baugruppe.text.invitation_code_f5bce2"));
        shown.setValue(code);
        shown.setEditable(false);
        // Copies the code to the clipboard; disabled when there is no code yet.
        button(Lang.t("baugruppe.text.copy_472050"), right - 150, listLimit + 13, 70,
            () -> minecraft.keyboardHandler.setClipboard(code), false).active = !code.isBlank();
        // Rotating the code needs manage rights and an idle client.
        button(Lang.t("baugruppe.text.new_code_8082f2"), right - 76, listLimit + 13, 76, client::rotateInvite)
            .active = canInvite && !client.busy();
        hint(right - 76, listLimit + 13, 76, 20,
            Lang.t("baugruppe.text.founders_and_admins_only_the_previous_code_becomes_inval_c240a0"));
    }

    // Materials and storage.
    private void material() {
        // Materials tab dispatch to layers or storage search; the root shows the requirement list.
        if (view.equals("layers")) {
            layers();
        } else if (view.equals("storageSearch")) {
            storageSearch();
        } else {
        int halfW = (span() - 4) / 2;
        // The visible-layers toggle delegates to the client. The only-missing toggle flips and
        // saves the config itself and resets page, since the filtered list changes length.
        toggle(Lang.t("baugruppe.text.visible_layers_only_a990ed"), client.config.visibleLayersOnly, left, top, halfW, () -> {
            client.toggleLayerMaterials();
            rebuildWidgets();
        });
        hint(left, top, halfW, 20, Lang.t("baugruppe.text.on_requirements_for_the_layers_litematica_currently_show_3d10fb"));
        toggle(Lang.t("baugruppe.material.only_missing"), client.config.onlyMissingMaterials, right - halfW, top, halfW, () -> {
            client.config.onlyMissingMaterials = !client.config.onlyMissingMaterials;
            client.saveConfig();
            page = 0;
            rebuildWidgets();
        });
        hint(right - halfW, top, halfW, 20, Lang.t("baugruppe.material.only_missing_hint"));
        int y = top + 27;
        // With the visible-layers filter on, the layer stepper is inserted and the list moves down
        // 27 pixels.
        if (client.config.visibleLayersOnly) {
            quickLayers(y);
            y += 27;
        }
        // The summary is computed over all lines, not only those left by the only-missing filter.
        MaterialCoverage.Totals totals = MaterialCoverage.totals(client.materials());
        caption(left, y + 3, Lang.t("baugruppe.material.summary", totals.covered(), totals.total(),
            totals.available(), totals.missing()), UiKit.INK);
        hint(left, y, span(), 18, Lang.t("baugruppe.material.coverage_hint"));
        dividers.add(y + 17);
        y += 23;

        int rowH = 25;
        int count = capacity(y, rowH);
        // The only-missing filter keeps lines with missing > 0.
        List<Records.MaterialLine> lines = client.materials().stream()
            .filter(line -> !client.config.onlyMissingMaterials || line.missing() > 0).toList();
        pager(lines.size(), count);
        if (lines.isEmpty()) {
            // Empty-list text: no active build, nothing missing, or nothing needed for the range.
            // With no configured project, a shortcut to Builds is added.
            caption(left, y + 5, client.currentPlan() == null
                ? Lang.t("baugruppe.text.no_active_build_yet_665ce2") : client.config.onlyMissingMaterials
                ? Lang.t("baugruppe.material.nothing_missing") : Lang.t("baugruppe.text.no_materials_are_needed_for_this_range_86b2be"), UiKit.INK);
            if (client.config.project.isEmpty()) {
                caption(left, y + 20, Lang.t("baugruppe.text.open_a_build_under_builds_and_click_show_e5bcef"), UiKit.MUTED);
                caption(left, y + 33, Lang.t("baugruppe.text.then_see_what_s_missing_and_who_has_materials_where_9e6823"), UiKit.MUTED);
                button(Lang.t("baugruppe.text.go_to_builds_7d91d1"), left, y + 50, 110, () -> {
                    tab = 0;
                    go("");
                }, false);
            }
        }
        for (int i = page * count; i < Math.min(lines.size(), (page + 1) * count); i++) {
            Records.MaterialLine line = lines.get(i);
            int rowY = y + (i - page * count) * rowH;
            // Item icon from the id; an unparsable id or no loaded world gives an empty stack, and
            // then the raw id is shown as the name.
            Identifier id = Identifier.tryParse(line.itemId());
            ItemStack stack = id == null || minecraft.level == null
                ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getValue(id).getDefaultInstance();
            icons.add(new Icon(stack, left + 1, rowY));
            String name = stack.isEmpty() ? line.itemId() : stack.getHoverName().getString();
            // Right-aligned columns. At span 470 they are 80, 94 and 96 wide for required, missing
            // and covered, at x 539, 437 and 333, leaving the name 333 - 178 - 26 = 129 pixels.
            int requiredW = Math.min(80, span() / 5), missingW = Math.min(94, span() / 4), coveredW = Math.min(96, span() / 4);
            int requiredX = right - 29 - requiredW;
            int missingX = requiredX - 8 - missingW;
            int coveredX = missingX - 8 - coveredW;
            captions.add(new Caption(left + 22, rowY + 3, name, UiKit.INK, Math.max(8, coveredX - left - 26)));
            // Covered count over the total, green when nothing is missing.
            captions.add(new Caption(coveredX, rowY + 3,
                MaterialCoverage.covered(line) + "/" + line.total(),
                line.missing() == 0 ? 0xFF86D99C : UiKit.ACCENT_TEXT, coveredW));
            captions.add(new Caption(missingX, rowY + 3, Lang.t("baugruppe.text.missing_186b60") + line.missing(),
                line.missing() > 0 ? 0xFFF1AB84 : 0xFF86D99C, missingW));
            captions.add(new Caption(requiredX, rowY + 3, Lang.t("baugruppe.text.have_588555") + line.available(), UiKit.MUTED, requiredW));
            // Find stores the item id in values and opens the storage search; it is enabled only
            // when some location of this line is a chest.
            var find = add(new UiKit.FlatButton(right - 25, rowY, 25, 20, Lang.t("baugruppe.storage.find"),
                () -> { values.put("findItem", line.itemId()); page = 0; go("storageSearch"); },
                UiKit.FlatButton.Style.ICON, UiIcons.Icon.PIN, "", false), false);
            find.active = line.locations().stream().anyMatch(source -> source.type() == Records.SourceType.CHEST);
            find.setTooltip(Tooltip.create(Component.literal(Lang.t("baugruppe.storage.find_hint"))));
            // Hover row for the source popup, 22 pixels high, excluding the 29 pixel find column.
            materialHovers.add(new MaterialHover(left, rowY, span() - 29, line));
        }
    }
    }

    /** Marked chests where the chosen item was last observed. */
    private void storageSearch() {
        // Looks up the line for the stored item in the current materials; without a match only the
        // none text is shown.
        String itemId = value("findItem", "");
        Records.MaterialLine line = client.materials().stream()
            .filter(candidate -> candidate.itemId().equals(itemId)).findFirst().orElse(null);
        caption(left, top, Lang.t("baugruppe.storage.find"), UiKit.ACCENT_TEXT);
        caption(left, top + 14, Lang.t("baugruppe.storage.last_seen_notice"), UiKit.MUTED);
        if (line == null) {
            caption(left, top + 34, Lang.t("baugruppe.storage.none"), UiKit.MUTED);
            return;
        }
        // Only chest locations with a known position are listed.
        List<Records.StockLocation> sources = line.locations().stream()
            .filter(source -> source.type() == Records.SourceType.CHEST && source.pos() != null)
            .toList();
        // 46 pixel rows: label and count, then coordinates, then the last-seen age.
        int rowH = 46;
        int y = top + 31;
        int count = capacity(y, rowH);
        pager(sources.size(), count);
        if (sources.isEmpty()) {
            caption(left, y, Lang.t("baugruppe.storage.none"), UiKit.MUTED);
        }
        for (int i = page * count; i < Math.min(sources.size(), (page + 1) * count); i++) {
            Records.StockLocation source = sources.get(i);
            int rowY = y + (i - page * count) * rowH;
            captions.add(new Caption(left, rowY + 2, source.label() + " \u00b7 " + source.count(), UiKit.INK, span() - 90));
            caption(left, rowY + 16, source.pos().x() + " / " + source.pos().y() + " / " + source.pos().z(), UiKit.MUTED);
            caption(left, rowY + 28,
                Lang.t("baugruppe.sync.age", age(System.currentTimeMillis() - source.observedAt())), UiKit.MUTED);
            // Highlight asks the client to locate the chest and closes the screen when that
            // reports success.
            button(Lang.t("baugruppe.storage.highlight"), right - 86, rowY, 86, () -> {
                if (client.locateChest(source)) {
                    onClose();
                }
            }, false);
        }
    }

    /**
     * Coarse age text, truncated: 59,999 ms gives 59 s, 125,000 ms gives 2 min and 7,200,000 ms
     * gives 2 h. Negative ages count as 0.
     */
    static String age(long millis) {
        long seconds = Math.max(0, millis / 1000);
        if (seconds < 60) {
            return seconds + " s";
        }
        if (seconds < 3600) {
            return seconds / 60 + " min";
        }
        return seconds / 3600 + " h";
    }

    // Preview and layers.
    private void preview() {
        // Preview tab dispatch to notes, the note editor or layers; the root shows display
        // toggles.
        if (view.equals("notes")) {
            notes();
            return;
        }
        if (view.equals("noteEdit")) {
            noteEdit();
            return;
        }
        if (view.equals("layers")) {
            layers();
            return;
        }
        int half = (span() - 4) / 2;
        toggle(Lang.t("baugruppe.text.holograms_8a9b2b"), LitematicaBridge.holograms(), left, top, half, () -> {
            LitematicaBridge.holograms(!LitematicaBridge.holograms());
            rebuildWidgets();
        });
        toggle(Lang.t("baugruppe.text.player_head_hud_838623"), client.config.groupHud, right - half, top, half, () -> {
            client.toggleHud();
            rebuildWidgets();
        });
        // The slider is added directly, so it gets no hover hint from add() and is not disabled
        // while busy; the explicit hint below covers it.
        addRenderableWidget(new OpacitySlider(left, top + 24, span()));
        // Layer stepper row under the slider.
        quickLayers(top + 48);
        hint(left, top + 24, span(), 20, Lang.t("baugruppe.text.litematica_preview_opacity_0_invisible_to_100_opaque_loc_ee3972"));
        toggle(Lang.t("baugruppe.text.reserved_areas_in_the_world_81f401"), client.config.areaOverlay, left, top + 72, span(), () -> {
            client.config.areaOverlay = !client.config.areaOverlay;
            client.saveConfig();
            rebuildWidgets();
        });
        hint(left, top + 72, span(), 20, Lang.t("baugruppe.text.colored_frames_around_reserved_layers_and_a_hint_showing_218372"));
        button(Lang.t("baugruppe.notes.title"), left, top + 100, span(), () -> go("notes"), false);
        toggle(Lang.t("baugruppe.notes.overlay"), client.config.schematicNotes, left, top + 124, span(), () -> {
            client.config.schematicNotes = !client.config.schematicNotes;
            client.saveConfig();
            rebuildWidgets();
        });
        // Cycles the note distance to the next larger step of 8, 12, 16, 24 and 32, wrapping to 8.
        // The stored value is clamped first, so 20 goes to 24 and 32 goes to 8.
        button(Lang.t("baugruppe.notes.distance", Math.clamp(client.config.noteDistance, 8, 32)), left, top + 148, span(), () -> {
            int[] distances = {8, 12, 16, 24, 32};
            int current = Math.clamp(client.config.noteDistance, 8, 32);
            int next = distances[0];
            for (int distance : distances) {
                if (distance > current) {
                    next = distance;
                    break;
                }
            }
            client.config.noteDistance = next;
            client.saveConfig();
            rebuildWidgets();
        }, false);
    }

    /** Local in-world annotations kept beside their schematic: create, edit, import, export, remove. */
    private void notes() {
        // Notes belong to the current plan; without a plan only the no-build text shows.
        LitematicaBridge.Plan plan = client.currentPlan();
        caption(left, top, Lang.t("baugruppe.notes.title"), UiKit.INK);
        caption(left, top + 16, Lang.t("baugruppe.notes.local"), UiKit.MUTED);
        if (plan == null) {
            caption(left, top + 40, Lang.t("baugruppe.layer.no_build"), UiKit.MUTED);
            return;
        }
        int third = (span() - 8) / 3;
        // Add clears every note editor key, including notePrevious, so the editor starts from the
        // plan origin and saves a new note instead of replacing one.
        button(Lang.t("baugruppe.notes.add"), left, top + 34, third, () -> {
            values.remove("notePrevious");
            values.remove("noteX");
            values.remove("noteY");
            values.remove("noteZ");
            values.remove("noteText");
            values.remove("noteItem");
            go("noteEdit");
        }, false);
        // Water, export, import and embed each report through noteResult and rebuild on success,
        // or put the exception message into error on failure.
        button(Lang.t("baugruppe.notes.water"), left + third + 4, top + 34, third, () -> {
            try {
                int added = SchematicNotes.water(plan);
                values.put("noteResult", Lang.t("baugruppe.notes.added", added));
                rebuildWidgets();
            } catch (Exception exception) {
                values.put("error", exception.getMessage());
            }
        }, false);
        button(Lang.t("baugruppe.notes.export"), right - third, top + 34, third, () -> {
            try {
                values.put("noteResult", Lang.t("baugruppe.notes.exported", SchematicNotes.export(plan).getFileName()));
                rebuildWidgets();
            } catch (Exception exception) {
                values.put("error", exception.getMessage());
            }
        }, false);

        button(Lang.t("baugruppe.notes.import"), left, top + 58, third, () -> {
            try {
                SchematicNotes.importSidecar(plan);
                values.put("noteResult", Lang.t("baugruppe.notes.imported"));
                rebuildWidgets();
            } catch (Exception exception) {
                values.put("error", exception.getMessage());
            }
        }, false);
        button(Lang.t("baugruppe.notes.embed"), left + third + 4, top + 58, span() - third - 4, () -> {
            try {
                values.put("noteResult", Lang.t("baugruppe.notes.exported", SchematicNotes.embed(plan).getFileName()));
                rebuildWidgets();
            } catch (Exception exception) {
                values.put("error", exception.getMessage());
            }
        }, false);
        // Notes of the plan, paged in 42 pixel rows from top + 100; a SchematicNotes error
        // replaces the empty text.
        List<SchematicNotes.Located> notes = SchematicNotes.list(plan);
        int rowY = top + 100;
        int rowH = 42;
        int count = capacity(rowY, rowH);
        pager(notes.size(), count);
        if (!SchematicNotes.error().isEmpty()) {
            caption(left, rowY, SchematicNotes.error(), UiKit.WARN);
        } else if (notes.isEmpty()) {
            caption(left, rowY, Lang.t("baugruppe.notes.empty"), UiKit.MUTED);
        }
        for (int i = page * count; i < Math.min(notes.size(), (page + 1) * count); i++) {
            SchematicNotes.Located note = notes.get(i);
            int y = rowY + (i - page * count) * rowH;
            // An icon is drawn only for notes that name an item.
            if (!note.note().item().isEmpty()) {
                icons.add(new Icon(icon(note.note().item()), left, y + 3));
            }

            captions.add(new Caption(left + 22, y + 3, note.note().text(), UiKit.INK, span() - 106));
            caption(left + 22, y + 17, note.pos().getX() + " / " + note.pos().getY() + " / " + note.pos().getZ(), UiKit.MUTED);
            // Edit loads the note into the editor keys and records its current position as x,y,z
            // in notePrevious, which tells the save step which note to replace.
            ghost("✎", right - 54, y, 24, 20, () -> {
                values.put("notePrevious", note.pos().getX() + "," + note.pos().getY() + "," + note.pos().getZ());
                values.put("noteX", "" + note.pos().getX());
                values.put("noteY", "" + note.pos().getY());
                values.put("noteZ", "" + note.pos().getZ());
                values.put("noteText", note.note().text());
                values.put("noteItem", note.note().item());
                go("noteEdit");
            });
            // Remove deletes the note from the plan and rebuilds; failures land in error.
            ghost("×", right - 26, y, 24, 20, () -> {
                try {
                    SchematicNotes.remove(plan, note.note());
                    rebuildWidgets();
                } catch (Exception exception) {
                    values.put("error", exception.getMessage());
                }
            });
        }
        // Last water, export or import result, shown above the list for as long as it stays in
        // values.
        if (values.containsKey("noteResult")) {
            caption(left, top + 83, values.get("noteResult"), UiKit.ACCENT_TEXT);
        }
    }

    /**
     * Note editor. The coordinates default to the plan origin unless they were filled from an
     * existing note or by the aim button.
     */
    private void noteEdit() {
        LitematicaBridge.Plan plan = client.currentPlan();
        if (plan == null) {
            caption(left, top, Lang.t("baugruppe.layer.no_build"), UiKit.MUTED);
            return;
        }
        caption(left, top, Lang.t("baugruppe.notes.title"), UiKit.INK);
        caption(left, top + 18, Lang.t("baugruppe.notes.edit_hint"), UiKit.MUTED);
        BlockPos origin = plan.placement().getOrigin();
        int third = (span() - 8) / 3;
        field("noteX", "" + origin.getX(), left, top + 38, third, "X");
        field("noteY", "" + origin.getY(), left + third + 4, top + 38, third, "Y");
        field("noteZ", "" + origin.getZ(), right - third, top + 38, third, "Z");
        // Aim fills the coordinates with the targeted block and rebuilds so the fields show them;
        // no target sets an error.
        button(Lang.t("baugruppe.notes.aim"), left, top + 64, span(), () -> {
            BlockPos target = SchematicNotes.aimed(plan);
            if (target == null) {
                values.put("error", Lang.t("baugruppe.notes.no_target"));
            } else {
                values.put("noteX", "" + target.getX());
                values.put("noteY", "" + target.getY());
                values.put("noteZ", "" + target.getZ());
                rebuildWidgets();
            }
        }, false);
        field("noteText", "", left, top + 94, span(), Lang.t("baugruppe.notes.text"));
        field("noteItem", "", left, top + 120, span(), Lang.t("baugruppe.notes.item"));
        caption(left, top + 150, Lang.t("baugruppe.notes.move_hint"), UiKit.MUTED);
        // Save parses notePrevious, if present, and the new position, then replaces or adds the
        // note. Any failure, such as coordinates that are not whole numbers, shows a generic
        // invalid message and keeps the editor open.
        primary(Lang.t("baugruppe.notes.save"), left, top + 175, span(), () -> {
            try {
                BlockPos previous = null;
                if (values.containsKey("notePrevious")) {
                    String[] parts = values.get("notePrevious").split(",");
                    previous = new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                }
                SchematicNotes.replace(plan, previous, new BlockPos(Integer.parseInt(value("noteX", "" + origin.getX())),
                    Integer.parseInt(value("noteY", "" + origin.getY())), Integer.parseInt(value("noteZ", "" + origin.getZ()))),
                    value("noteText", ""), value("noteItem", ""));
                go("notes");
            } catch (Exception exception) {
                values.put("error", Lang.t("baugruppe.notes.invalid"));
            }
        });
    }

    /**
     * Layer stepper: previous, a label that opens the layers view, next, and all.
     */
    private void quickLayers(int y) {
        LitematicaBridge.Plan plan = client.currentPlan();
        // When a single layer inside the plan is set, the label counts from the bottom: Y 65 in a
        // 60 to 80 plan reads as layer 6 of 21.
        Integer single = LitematicaBridge.singleLayerY();
        boolean available = plan != null;
        int minY = available ? plan.minY() : 0;
        int maxY = available ? plan.maxY() : 0;
        // A single layer inside the build shows its build-layer index; anything else uses
        // Litematica's own layer label.
        String label = !available ? Lang.t("baugruppe.layer.no_build")
            : single != null && single >= minY && single <= maxY
                ? Lang.t("baugruppe.layer.single", single - minY + 1, maxY - minY + 1)
                : LitematicaBridge.layerLabel();
        // Previous and next stop at the plan's ends in single-layer mode; with no single layer
        // set, both stay enabled.
        button("‹", left, y, 24, () -> stepLayer(-1), false).active = available && (single == null || single > minY);
        button(label, left + 28, y, span() - 112, () -> go("layers"), false);
        hint(left + 28, y, span() - 112, 20, Lang.t("baugruppe.layer.edit_hint"));
        button("›", right - 80, y, 24, () -> stepLayer(1), false).active = available && (single == null || single < maxY);
        button(Lang.t("baugruppe.layer.all"), right - 52, y, 52, () -> {
            LitematicaBridge.layersAll();
            changed();
        }, false).active = available;
    }

    /**
     * Moves the single layer one step; LayerSteps.next computes the new Y from the plan bounds,
     * the current single layer and the direction.
     */
    private void stepLayer(int direction) {
        LitematicaBridge.Plan plan = client.currentPlan();
        if (plan == null) {
            return;
        }
        LitematicaBridge.layerSingle(LayerSteps.next(plan.minY(), plan.maxY(),
            LitematicaBridge.singleLayerY(), direction));
        changed();
    }

    /** Slider for the Litematica preview opacity. */
    private final class OpacitySlider extends AbstractSliderButton {
        /**
         * Starts at the bridge's current opacity, in the slider's 0 to 1 range, and sets its label
         * at once.
         */
        OpacitySlider(int x, int y, int w) {
            super(x, y, w, 20, Component.empty(), LitematicaBridge.opacity());
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(Lang.t("baugruppe.text.preview_opacity_2309c8") + Math.round(this.value * 100) + " %"));
        }

        @Override
        protected void applyValue() {
            // Pushes the value to the bridge on each change, so the preview updates while the knob
            // is dragged.
            LitematicaBridge.opacity(this.value);
        }

        /**
         * Draws its own slider: a rounded background, the label at the left, the percentage at the
         * right, and a thin track with a white knob centred on the fill end.
         */
        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            int ix = getX();
            int iy = getY();
            int iw = getWidth();
            int ih = getHeight();
            // Rounded background panel.
            UiKit.round(g, ix, iy, ix + iw, iy + ih,
                isHoveredOrFocused() ? UiKit.SURFACE_HOVER : UiKit.SURFACE, 4);
            String text = Math.round(this.value * 100) + " %";
            g.text(BaugruppeScreen.this.font, Lang.t("baugruppe.text.preview_opacity_fdabf2"), ix + 8, iy + 4, UiKit.INK, false);
            g.text(BaugruppeScreen.this.font, text, ix + iw - 8 - BaugruppeScreen.this.font.width(text), iy + 4, UiKit.ACCENT_TEXT, false);
            // Thin flat track with a rounded knob.
            int px = ix + 8;
            int tw = iw - 16;
            // Fill width: a 454 pixel track at 0.35 fills 159; below 2 pixels only the track is
            // drawn.
            int fill = (int) Math.round(tw * this.value);
            UiKit.round(g, px, iy + ih - 5, px + tw, iy + ih - 3, UiKit.TRACK, 1);
            if (fill > 1) {
                UiKit.round(g, px, iy + ih - 5, px + fill, iy + ih - 3, UiKit.ACCENT, 1);
            }
            UiKit.round(g, px + fill - 3, iy + ih - 7, px + fill + 3, iy + ih - 1, 0xFFFFFFFF, 3);
        }
    }

    /**
     * Layer editor; without a plan the range defaults to 0 to 255.
     */
    private void layers() {
        LitematicaBridge.Plan plan = client.currentPlan();
        int minY = plan == null ? 0 : plan.minY();
        int maxY = plan == null ? 255 : plan.maxY();
        int count = maxY - minY + 1;
        String prefix = relativeLayers ? "relative" : "world";
        // The header button switches between build-layer and world-Y input, then rebuilds.
        button(relativeLayers
                ? Lang.t("baugruppe.text.input_build_layer_1_to_6e5420") + count
                    : Lang.t("baugruppe.text.input_world_y_1c2ac4") + minY + Lang.t("baugruppe.text.to_cffcbd") + maxY,
            left, top, span(), () -> { relativeLayers = !relativeLayers; rebuildWidgets(); }, false);
        hint(left, top, span(), 20, Lang.t("baugruppe.text.click_to_switch_between_build_layer_and_world_coordinate_cbff9a")
            + minY + ".");
        int third = (span() - 8) / 3;
        // The fields use relative or world keys, so each mode keeps its own typed values; the
        // defaults cover the whole build.
        field(prefix + "Single", "" + (relativeLayers ? 1 : minY), left, top + 24, third,
            relativeLayers ? Lang.t("baugruppe.text.single_build_layer_6fe4e1") : Lang.t("baugruppe.text.single_world_y_layer_866737"));
        field(prefix + "Min", "" + (relativeLayers ? 1 : minY), left + third + 4, top + 24, third, Lang.t("baugruppe.text.range_from_6c1b99"));
        field(prefix + "Max", "" + (relativeLayers ? count : maxY), right - third, top + 24, third, Lang.t("baugruppe.text.range_to_85300d"));
        // Mode 1 is a single layer, 2 a range, 0 all layers.
        button(Lang.t("baugruppe.text.single_layer_32c350"), left, top + 48, third, () -> layerAction(1), false);
        button(Lang.t("baugruppe.text.range_14d5fc"), left + third + 4, top + 48, third, () -> layerAction(2), false);
        button(Lang.t("baugruppe.text.all_layers_68efa1"), right - third, top + 48, third, () -> layerAction(0), false);
        if (bottom - top > 85) {
            caption(left, top + 75, Lang.t("baugruppe.text.build_layer_1_y_94e8cd") + minY + Lang.t("baugruppe.text.last_y_fa546a") + maxY, UiKit.MUTED);
        }
    }

    /**
     * Applies the chosen layer mode. Parse errors and out-of-range layers both arrive as
     * RuntimeException and become a mode-specific error.
     */
    private void layerAction(int mode) {
        try {
            if (mode == 0) {
                LitematicaBridge.layersAll();
            } else if (mode == 1) {
                LitematicaBridge.layerSingle(inputLayer("Single", false));
            } else {
                LitematicaBridge.layerRange(inputLayer("Min", false), inputLayer("Max", true));
            }
            // Success clears any earlier error before changed() rebuilds.
            values.remove("error");
            changed();
        } catch (RuntimeException exception) {
            values.put("error", relativeLayers
                ? Lang.t("baugruppe.text.build_layer_must_be_between_1_and_the_last_build_layer_e03a5a")
                : Lang.t("baugruppe.text.enter_valid_whole_world_y_values_from_to_8d8a63"));
        }
    }

    /**
     * Converts a layer input to world Y. Untouched fields default to 1 or count in relative mode,
     * and to the plan's min or max Y in world mode. World values pass through unchecked, and
     * relative ones must lie from 1 to count. Example: a plan from 60 to 80 has count 21; input 5
     * gives 60 + 4 = 64, while input 22 throws.
     */
    private int inputLayer(String name, boolean last) {
        LitematicaBridge.Plan plan = client.currentPlan();
        int minY = plan == null ? 0 : plan.minY();
        int count = plan == null ? 256 : plan.maxY() - minY + 1;
        int value = Integer.parseInt(value((relativeLayers ? "relative" : "world") + name,
            "" + (relativeLayers ? (last ? count : 1) : (last ? minY + count - 1 : minY))));
        if (!relativeLayers) {
            return value;
        }
        if (value < 1 || value > count) {
            throw Lang.argument(() -> Lang.t("baugruppe.text.build_layer_is_outside_the_project_77d92e"));
        }
        return Math.addExact(minY, value - 1);
    }

    // Storage.
    private void chests() {
        // Storage tab: a label field with a mark-target button, then marked containers in 29 pixel
        // rows.
        field("chestLabel", "", left, top, span() - 128, Lang.t("baugruppe.text.name_e_g_wood_storage_2e9ac9"));
        // An untouched label sends the default storage name.
        primary(Lang.t("baugruppe.text.mark_target_68cc2f"), right - 124, top, 124,
            () -> client.markTarget(value("chestLabel", Lang.t("baugruppe.text.storage_378168"))));
        hint(left, top, span() - 128, 20, Lang.t("baugruppe.text.look_at_a_chest_barrel_or_shulker_box_in_the_game_then_o_cd614a"));
        List<JsonObject> rows = chestSources();
        int y = top + 27;
        int rowH = 29;
        int count = capacity(y, rowH);
        pager(rows.size(), count);
        if (rows.isEmpty()) {
            caption(left, y + 4, Lang.t("baugruppe.text.no_shared_storage_marked_yet_99de53"), UiKit.INK);
            caption(left, y + 19, Lang.t("baugruppe.text.look_at_a_chest_barrel_or_shulker_box_enter_a_name_585776"), UiKit.MUTED);
            caption(left, y + 32, Lang.t("baugruppe.text.click_mark_target_and_open_the_container_once_7c1132"), UiKit.MUTED);
            caption(left, y + 45, Lang.t("baugruppe.text.its_contents_then_count_for_everyone_ender_chests_stay_p_bf3d7a"), UiKit.MUTED);
        }
        for (int i = page * count; i < Math.min(rows.size(), (page + 1) * count); i++) {
            JsonObject source = rows.get(i);
            int rowY = y + (i - page * count) * rowH;
            captions.add(new Caption(left, rowY + 1, str(source, "label", Lang.t("baugruppe.text.storage_378168")), UiKit.INK, span() - 79));
            // A missing position reads as 0 / 0 / 0.
            JsonObject position = source.has("pos") ? source.getAsJsonObject("pos") : new JsonObject();
            captions.add(new Caption(left, rowY + 13,
                number(position, "x") + " / " + number(position, "y") + " / " + number(position, "z")
                    + " \u00b7 " + Lang.t("baugruppe.sync.age", age(System.currentTimeMillis() - number(source, "observedAt"))),
                UiKit.MUTED, span() - 80));
            // Unmark is tracked, so it is disabled while busy.
            button(Lang.t("baugruppe.text.unmark_78ce7d"), right - 75, rowY, 75, () -> client.unmark(str(source, "id", "")));
            hint(left, rowY, span() - 80, 25,
                Lang.t("baugruppe.text.last_seen_8746cf") + age(System.currentTimeMillis() - number(source, "observedAt"))
                    + Lang.t("baugruppe.text.ago_closed_storage_shows_its_last_observed_contents_34fc91"));
        }
    }

    // Options.
    private void options() {
        // Options tab: connection state, sharing and display toggles, and the relay sub-view.
        if (view.equals("relay")) {
            relay();
            return;
        }
        boolean online = client.connected();
        caption(left, top + 2, online ? Lang.t("baugruppe.text.connected_033818") : client.busy()
            ? Lang.t("baugruppe.text.connecting_3e58b8") : Lang.t("baugruppe.text.not_connected_a0b9c8"), online ? UiKit.GREEN : UiKit.MUTED);
        String help = online ? Lang.t("baugruppe.text.your_group_synchronizes_automatically_9721cb")
            : Lang.t("baugruppe.text.the_connection_is_established_automatically_when_opening_773d63");
        // The help text narrows by 128 pixels while offline, leaving room for the retry button.
        captions.add(new Caption(left, top + 15, help, UiKit.MUTED, online ? span() : Math.max(1, span() - 128)));
        hint(left, top, online ? span() : Math.max(1, span() - 128), 25, help);
        // Retry is offered only when offline and not already connecting.
        if (!online && !client.busy()) {
            button(Lang.t("baugruppe.text.try_again_948643"), right - 120, top, 120, client::connect);
        }

        int half = (span() - 4) / 2;
        toggle(Lang.t("baugruppe.text.share_inventory_097039"), client.config.shareInventory, left, top + 30, span(), () -> {
            client.config.shareInventory = !client.config.shareInventory;
            client.saveConfig();
            rebuildWidgets();
        });
        hint(left, top + 30, span(), 20, Lang.t("baugruppe.text.shares_only_your_reported_inventory_with_your_group_no_m_832a71"));
        toggle(Lang.t("baugruppe.text.player_head_hud_838623"), client.config.groupHud, left, top + 54, half, () -> {
            client.toggleHud();
            rebuildWidgets();
        });
        toggle(Lang.t("baugruppe.text.storage_markers_5bc911"), client.config.chestMarkers, right - half, top + 54, half, () -> {
            client.config.chestMarkers = !client.config.chestMarkers;
            client.saveConfig();
            rebuildWidgets();
        });
        button(Lang.t("baugruppe.text.custom_group_service_ae4214"), left, top + 78, Math.min(span(), 180), () -> go("relay"), false);
        hint(left, top + 78, Math.min(span(), 180), 20,
            Lang.t("baugruppe.text.only_needed_if_your_group_runs_its_own_synchronization_s_5cb125"));
    }

    private void relay() {
        // Default relay address, taken from a fresh config.
        String standard = new ClientConfig().relay;
        caption(left, top + 2, Lang.t("baugruppe.text.custom_group_service_589df5"), UiKit.ACCENT_TEXT);
        caption(left, top + 15, Lang.t("baugruppe.text.everyone_in_a_group_needs_the_same_address_other_pcs_req_18dd8e"), UiKit.MUTED);
        field("relay", client.config.relay, left, top + 30, span(), Lang.t("baugruppe.text.group_service_address_192807"));
        int third = (span() - 8) / 3;
        // Apply saves the typed address and reconnects; an untouched field keeps the current
        // address.
        primary(Lang.t("baugruppe.text.apply_936378"), left, top + 54, third, () -> {
            client.config.relay = value("relay", client.config.relay);
            client.saveConfig();
            client.connect();
            go("");
        });
        // Default stores and saves the stock address and reconnects; it is disabled when that
        // address is already in use.
        button(Lang.t("baugruppe.text.default_ef6691"), left + third + 4, top + 54, third, () -> {
            values.put("relay", standard);
            client.config.relay = standard;
            client.saveConfig();
            client.connect();
            go("");
        }).active = !standard.equals(client.config.relay);
        button(Lang.t("baugruppe.text.back_548611"), right - third, top + 54, third, () -> go(""), false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Widgets and hover tests work in virtual coordinates inside the scaled frame;
        // tooltips are placed at the native pointer position.
        int pointerX = mouseX;
        int pointerY = mouseY;
        // Hover tests and widgets below use virtual frame coordinates, while pointerX and pointerY
        // keep the native pointer so tooltips and the source popup appear under the real cursor.
        mouseX = (int) ((pointerX - frameX) / frameScale);
        // Example conversion: with frameX 80 and scale 0.727, a pointer at x 300 gives (300 - 80)
        // / 0.727, about 302 in frame pixels.
        mouseY = (int) ((pointerY - frameY) / frameScale);
        // Everything drawn until popMatrix uses virtual pixels.
        g.pose().pushMatrix();
        g.pose().translate(frameX, frameY);
        g.pose().scale(frameScale, frameScale);

        // Soft shadow behind the panel.
        UiKit.round(g, panelX - 3, panelY + 3, panelX + panelW + 3, panelY + panelH + 5, 0x38000000, 11);
        // Panel surface, then the sidebar separator at x = sideW, the logo and the title.
        Shapes.surface(g, panelX, panelY, panelX + panelW, panelY + panelH, 0xF0121115, 0xF008090C, 0xA057505F, 9, true);
        g.fill(sideW, panelY + 10, sideW + 1, panelY + panelH - 10, 0x603C3843);
        g.blit(Identifier.fromNamespaceAndPath("baugruppe", "textures/gui/logo.png"), panelX + 10, panelY + 8, panelX + 26, panelY + 24, 0, 1, 0, 1);
        g.text(font, "Schemates", panelX + 30, panelY + 13, UiKit.INK, false);

        boolean online = client.connected();
        String status = online ? Lang.t("baugruppe.text.connected_033818") : client.busy()
            ? Lang.t("baugruppe.text.connecting_3e58b8") : Lang.t("baugruppe.text.offline_a17947");
        int footerY = panelY + panelH - 46;
        UiKit.round(g, panelX + 12, footerY + 1, panelX + 18, footerY + 7,
            online ? UiKit.GREEN : 0xFF6B6B78, 3);
        g.text(font, status, panelX + 23, footerY, online ? UiKit.GREEN : UiKit.MUTED, false);
        // Time since the last group sync; hover for details.
        if (hasGroup()) {
            // A sync within the last 5 seconds reads as just now; a timestamp of 0 or less means
            // never.
            long last = client.lastGroupSync();
            String age = last <= 0
                ? Lang.t("baugruppe.sync.never")
                : System.currentTimeMillis() - last < 5_000
                    ? Lang.t("baugruppe.sync.just_now")
                    : Lang.t("baugruppe.sync.age", age(System.currentTimeMillis() - last));
            g.text(font, font.plainSubstrByWidth(age, sideW - 24), panelX + 12, footerY - 14, UiKit.MUTED, false);
            // The tooltip hit-test uses frame coordinates, while the tooltip itself is placed at
            // the native pointer.
            if (mouseX >= panelX + 8 && mouseX < panelX + sideW && mouseY >= footerY - 17 && mouseY < footerY - 3) {
                g.setComponentTooltipForNextFrame(font, List.of(Component.literal(age),
                    Component.literal(Lang.t("baugruppe.sync.hint"))), pointerX, pointerY);
            }
        }

        g.text(font, tabTitle(tab), left, panelY + 13, UiKit.INK, false);
        g.fill(left, panelY + 30, right, panelY + 31, UiKit.LINE);
        // Section dividers.
        for (int y : dividers) {
            g.fill(left, y, right, y + 1, UiKit.LINE);
        }
        // Field backgrounds get an accent border and underline while their box is focused.
        for (Well well : wells) {
            Shapes.surface(g, well.x, well.y, well.x + well.width, well.y + well.height, 0xF016151A, 0xF01D1B22, well.box.isFocused() ? 0xC09A7DBE : 0x80514A5B, 4, false);
            if (well.box.isFocused()) {
                g.fill(well.x + 3, well.y + well.height - 1, well.x + well.width - 3, well.y + well.height, UiKit.ACCENT);
            }
        }
        for (Bar bar : bars) {
            // Fill width comes from the floored percentage: a 432 pixel bar at 92 % fills 397;
            // fills of 4 pixels or less are not drawn.
            int percent = percent(bar.done, bar.total);
            int fill = (int) ((long) bar.width * percent / 100);
            UiKit.round(g, bar.x, bar.y, bar.x + bar.width, bar.y + 12, UiKit.TRACK, 6);
            if (fill > 4) {
                UiKit.round(g, bar.x, bar.y, bar.x + fill, bar.y + 12,
                    percent >= 100 ? UiKit.GREEN : UiKit.ACCENT, 6);
            }
            // Percentage and block counts drawn inside the bar.
            String caption = percent + " %  \u00b7  " + bar.done + " / " + bar.total + Lang.t("baugruppe.text.blocks_ec9623");
            g.text(font, font.plainSubstrByWidth(caption, bar.width - 8),
                bar.x + 5, bar.y + 2, UiKit.INK, false);
        }
        // Member-colour swatches.
        for (Swatch swatch : swatches) {
            // Swatches, pills and captions are drawn only when they lie fully between top and
            // bottom; faces, icons and thumbnails check only the bottom.
            if (swatch.y >= top && swatch.y + 12 <= bottom) {
                UiKit.round(g, swatch.x, swatch.y, swatch.x + 6, swatch.y + 12, swatch.color, 2);
            }
        }
        for (Pill pill : pills) {
            if (pill.y >= top && pill.y + 14 <= bottom) {
                UiIcons.draw(g, UiIcons.role(pill.role), pill.x + 4, pill.y + 1, 12);
            }
        }
        for (Caption caption : captions) {
            if (caption.y >= top && caption.y + 9 <= bottom) {
                g.text(font, font.plainSubstrByWidth(caption.text, caption.maxWidth), caption.x, caption.y,
                    caption.color, false);
            }
        }
        for (Face face : faces) {
            if (face.y + 18 <= bottom) {
                GroupHud.head(g, face.member, face.x, face.y, 16);
            }
        }
        for (Icon icon : icons) {
            if (icon.y + 16 <= bottom) {
                g.item(icon.stack, icon.x, icon.y);
            }
        }
        for (Miniature mini : miniatures) {
            if (mini.y + 32 <= bottom) {
                UiKit.round(g, mini.x, mini.y, mini.x + 32, mini.y + 32, UiKit.TRACK, 4);
                if (mini.pixels.isEmpty()) {
                    UiIcons.draw(g, UiIcons.Icon.BUILD, mini.x + 8, mini.y + 8, 16);
                } else {
                    // Thumbnail squares are offset 2 pixels into the tile and clipped at 30, which
                    // keeps them inside the 28 pixel interior.
                    for (int[] cell : mini.pixels) {
                        g.fill(mini.x + 2 + cell[0], mini.y + 2 + cell[1],
                            Math.min(mini.x + 30, mini.x + 2 + cell[0] + cell[2]),
                            Math.min(mini.y + 30, mini.y + 2 + cell[1] + cell[2]), UiKit.ACCENT_TEXT);
                    }
                }
            }
        }
        // Inventory observer status line on the Options tab root.
        if (tab == 5 && view.isEmpty() && client.observer != null && top + 115 <= bottom) {
            // The observer status line appears only on the Options root, and only when it fits.
            g.text(font, font.plainSubstrByWidth(Lang.t("baugruppe.text.inventory_32d652") + client.observer.status(), span()),
                left, top + 106, UiKit.MUTED, false);
            if (mouseX >= left && mouseX < right && mouseY >= top + 103 && mouseY < top + 118) {
                g.setComponentTooltipForNextFrame(font, List.of(
                    Component.literal(client.observer.status()),
                    Component.literal(Lang.t("baugruppe.text.f8_opens_baugruppe_esc_closes_tab_changes_focus_7138cd"))), pointerX, pointerY);
            }
        }
        // Widgets draw after the records, so buttons and fields cover their backgrounds, and
        // before the footer text and tooltips.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Footer line: an error in values takes precedence over the client status, and a
        // synchronising prefix is added while busy. It is drawn in the warning colour when an
        // error is present.
        String message = values.getOrDefault("error", client.status() == null ? "" : client.status());
        if (client.busy()) {
            message = Lang.t("baugruppe.text.synchronizing_d79db1") + message;
        }
        g.text(font, font.plainSubstrByWidth(message, Math.max(1, span())),
            left, panelY + panelH - 16, values.containsKey("error") ? UiKit.WARN : UiKit.MUTED, false);
        // Hover tooltips are suppressed while the source popup is open.
        for (Hover hover : hovers) {
            if (!sourcePopup.active() && mouseX >= hover.x && mouseX < hover.x + hover.width
                && mouseY >= hover.y && mouseY < hover.y + hover.height) {
                g.setComponentTooltipForNextFrame(font, hover.text, pointerX, pointerY);
            }
        }
        // Role-pill hover explains the permission.
        for (Pill pill : pills) {
            // Role icons are 20 by 14 hover targets; the hint key falls back to member for unknown
            // roles.
            if (pill.y >= top && pill.y + 14 <= bottom
                && mouseX >= pill.x && mouseX < pill.x + 20 && mouseY >= pill.y && mouseY < pill.y + 14) {
                g.setComponentTooltipForNextFrame(font, List.of(
                    Component.literal(rankName(pill.role)),
                    Component.literal(Lang.t("baugruppe.role." + (switch (pill.role) {
                        case "owner", "admin", "builder" -> pill.role;
                        default -> "member";
                    }) + "_hint"))), pointerX, pointerY);
            }
        }
        // Page scrollbar; the thumb position follows the current page.
        if (pageCount > 1) {
            // Scrollbar in the right margin. Example: the track is 362 - 38 - 24 = 300, so 3 pages
            // give a 100 pixel thumb, and page 1 puts it at 38 + 200 * 1 / 2 = 138.
            int trackH = bottom - top - 24;
            int thumbH = Math.max(12, trackH / pageCount);
            int thumbY = top + (trackH - thumbH) * page / (pageCount - 1);
            UiKit.round(g, right + 4, top, right + 7, top + trackH, 0x403E3946, 1);
            UiKit.round(g, right + 4, thumbY, right + 7, thumbY + thumbH, 0xC0B7A6CB, 1);
        }
        // Everything after this pop draws in native screen coordinates. That is why the popup is
        // given pointerX and pointerY and a y value converted back to screen space.
        g.pose().popMatrix();
        // Material source popup on the Materials tab root.
        if (tab == 2 && view.isEmpty()) {
            // Find a material row under the cursor.
            MaterialHover hovered = null;
            // Rows are matched in frame coordinates over a 22 pixel height, and the first match
            // wins.
            if (!sourcePopup.contains(pointerX, pointerY)) {  // keep a popup the pointer is already inside
                for (MaterialHover hover : materialHovers) {
                    if (mouseX >= hover.x && mouseX < hover.x + hover.width
                            && mouseY >= hover.y && mouseY < hover.y + 22) {
                        hovered = hover;
                        break;
                    }
                }
            }
            if (hovered != null) {
                // The popup is anchored at the native pointer x and at the row's middle converted
                // back to screen y: frameY + (row y + 8) * scale.
                sourcePopup.show(hovered.line, client, pointerX,
                    Math.round(frameY + (hovered.y + 8) * frameScale), width, height, frameScale);
            }
            // Decides whether the popup stays open for the current pointer before drawing it.
            sourcePopup.keepOrClose(pointerX, pointerY, client);
            sourcePopup.render(g, client);
        } else {
            // Leaving the Materials root clears the popup.
            sourcePopup.clear();
        }
    }

    /** Maps a virtual-GUI y inside the page scrollbar to the clamped proportional page and redraws it. */
    private boolean pageAt(double guiY) {
        // Example: with a 300 pixel track and top 38, y 188 gives 150 / 300 = 0.5, times 4 for 5
        // pages, which is page 2. Returns true whenever there are several pages, even when the
        // page is unchanged, so the event counts as handled.
        if (pageCount < 2) {
            return false;
        }
        int trackH = bottom - top - 24;
        int target = (int) Math.round(Math.clamp((guiY - top) / trackH, 0d, 1d) * (pageCount - 1));
        if (target != page) {
            page = target;
            rebuildWidgets();
        }
        return true;
    }

    /**
     * The popup is tested in screen coordinates, and any click outside it closes it. The event is
     * then converted to frame coordinates, so widgets laid out in frame pixels receive matching
     * positions.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        // Clicks inside the popup are consumed.
        if (sourcePopup.contains(event.x(), event.y())) {
            return true;
        }
        sourcePopup.clear();
        // Virtual coordinates for the scrollbar and widgets.
        double vx = (event.x() - frameX) / frameScale;
        double vy = (event.y() - frameY) / frameScale;
        // Grab zone around the scrollbar column right of the content.
        if (pageCount > 1 && vx >= right + 2 && vx <= right + 10
                && vy >= top - 2 && vy <= bottom - 22) {
            // The grab zone spans x 650 to 658 and y 36 to 340; a hit there starts dragging and
            // jumps to the page under the pointer.
            draggingPage = true;
            return pageAt(vy);
        }
        return super.mouseClicked(new MouseButtonEvent(vx, vy, event.buttonInfo()), isDoubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends any scrollbar drag and forwards the release in frame coordinates.
        draggingPage = false;
        return super.mouseReleased(new MouseButtonEvent((event.x() - frameX) / frameScale, (event.y() - frameY) / frameScale, event.buttonInfo()));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // While the scrollbar is dragged, every move picks the page under the pointer; otherwise
        // positions and deltas are scaled into frame units.
        if (draggingPage) {
            return pageAt((event.y() - frameY) / frameScale);
        }
        return super.mouseDragged(new MouseButtonEvent((event.x() - frameX) / frameScale,
            (event.y() - frameY) / frameScale, event.buttonInfo()), deltaX / frameScale, deltaY / frameScale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The popup gets the wheel first, in screen coordinates.
        if (sourcePopup.scroll(mouseX, mouseY, deltaY)) {
            return true;
        }
        // From here on the position is in frame coordinates, matching the list area and widget
        // bounds.
        mouseX = (mouseX - frameX) / frameScale;
        mouseY = (mouseY - frameY) / frameScale;
        // Wheel steps one page over the list viewport, like clicking ">".
        if (pageCount > 1 && mouseX >= left && mouseX <= panelW && mouseY >= top && mouseY <= bottom) {
            // Wheel up (positive deltaY) goes back one page and wheel down goes forward, clamped
            // to the page range. The area reaches x 660, so scrolling over the scrollbar also
            // pages.
            int target = Math.clamp(page - (int) Math.signum(deltaY), 0, pageCount - 1);
            if (target != page) {
                page = target;
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in singleplayer while this screen is open.
        return false;
    }
}
