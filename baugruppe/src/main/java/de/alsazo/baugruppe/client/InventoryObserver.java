/*
 * Mirrors the player's 36 main inventory slots and one opened chest or shulker box from server
 * packets, and publishes item counts as a Frame only once that mirror is settled. Packet handlers
 * write the mirror and call updated(), which marks it dirty and drops the last Frame. tick()
 * builds a new Frame after three quiet ticks, once every player slot is known and no cursor item
 * or click is pending. onClick records the combined item total, and the transaction clears only
 * when a later packet restores that total or a full sync arrives. snapshot() returns the Frame
 * only while it still matches the client's live inventory.
 */
package de.alsazo.baugruppe.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class InventoryObserver {
	private final Minecraft minecraft;

	/**
	 * Item counts are keyed by registry id. chestItems and chestPos are null when no container is
	 * tracked, and generation rises by one with each Frame that tick() builds.
	 */
	public record Frame(Map<String, Long> playerItems,
				Map<String, Long> chestItems,
				BlockPos chestPos,
				long observedAt,
				long generation) {
	}

	/**
	 * Server-reported copies of main slots 0 to 35. playerKnown marks which slots have been
	 * reported since the last reset, and tick() publishes nothing until all 36 are.
	 */
	private final ItemStack[] player = new ItemStack[36];
	private final boolean[] playerKnown = new boolean[36];
	private final ReopenGate reopenGate = new ReopenGate();
	private AbstractContainerMenu trackedMenu;
	/**
	 * Indexed by the tracked menu's slot index, so player positions inside that menu stay EMPTY
	 * and only the container's own slots are counted.
	 */
	private ItemStack[] container;
	private BlockPos pendingTarget;
	private BlockPos chestPos;
	private long targetExpires;
	private long ticks;
	private long lastUpdate;
	private long clickTick;
	private long generation;
	/**
	 * Counts handled packets. onClick copies it into clickPacketGeneration, so tick() waits for at
	 * least one packet after the click.
	 */
	private long packetGeneration;
	private long clickPacketGeneration;
	private Object level;
	private ItemStack cursor = ItemStack.EMPTY;
	/**
	 * Combined total taken at the first click of a transaction, or null if some player slot was
	 * still unknown then.
	 */
	private Map<String, Long> transactionTotal;
	private boolean dirty;
	private boolean awaitingServer;
	/**
	 * While either flag is set, tick() publishes nothing; only a full sync in onFull or reset()
	 * clears them.
	 */
	private boolean requireReopen;
	private boolean unsafeClose;
	private Frame published;
	/**
	 * A supplier, so the message is translated each time status() is read.
	 */
	private Supplier<String> status = () -> Lang.t("baugruppe.text.waiting_for_server_inventory_ff30b6");

	public InventoryObserver(Minecraft minecraft) {
		this.minecraft = minecraft;
		Arrays.fill(player, ItemStack.EMPTY);
	}

	public void reset() {
		Arrays.fill(player, ItemStack.EMPTY);
		Arrays.fill(playerKnown, false);
		trackedMenu = null;
		container = null;
		pendingTarget = chestPos = null;
		cursor = ItemStack.EMPTY;
		transactionTotal = null;
		dirty = awaitingServer = requireReopen = unsafeClose = false;
		reopenGate.reset();
		published = null;
		level = minecraft.level;
		status = () -> Lang.t("baugruppe.text.waiting_for_server_inventory_ff30b6");
	}

	/**
	 * onFull adopts the next supported menu only within 40 ticks of this call; tick() drops the
	 * target after that.
	 */
	public void targetOpened(BlockPos pos) {
		ensureWorld();
		pendingTarget = pos.immutable();
		targetExpires = ticks + 40;
	}

	public String status() {
		return status.get();
	}

	/**
	 * Each guard returns empty rather than a possibly stale Frame, including when the open menu is
	 * neither the tracked one nor the plain inventory.
	 */
	public Optional<Frame> snapshot() {
		if (minecraft.player == null || minecraft.level != level
				|| awaitingServer
				|| requireReopen
				|| unsafeClose
				|| !cursor.isEmpty()
				|| dirty
				|| !visibleCursorEmpty()) {
			return Optional.empty();
		}
		if (trackedMenu != null && minecraft.player.containerMenu != trackedMenu) {
			return Optional.empty();
		}
		if (trackedMenu == null && minecraft.player.containerMenu != minecraft.player.inventoryMenu) {
			return Optional.empty();
		}
		if (published == null) {
			return Optional.empty();
		}
		// A mismatch means a change that no packet has reported yet. With a container open, it is
		// handled like an unconfirmed click and the gate is armed for that container.
		if (!published.playerItems().equals(livePlayerItems())
					|| (trackedMenu != null
					&& !published.chestItems().equals(liveChestItems()))) {
			if (trackedMenu != null) {
				reopenGate.begin(chestKey());
				awaitingServer = true;
				clickTick = ticks;
			}
			status = () -> Lang.t("baugruppe.text.inventory_changed_wait_for_a_full_server_sync_8c70b2");
			return Optional.empty();
		}
		return Optional.ofNullable(published);
	}

	public void tick() {
		ensureWorld();
		ticks++;
		if (minecraft.player == null)
			return;
		if (pendingTarget != null && ticks > targetExpires)
			pendingTarget = null;
		checkMenu();
		if (reopenGate.ambiguous()) {
			status = () -> Lang.t("baugruppe.text.several_unresolved_containers_discard_old_markers_00245e");
			return;
		}
		if (awaitingServer && ticks - clickTick > 40)
			status = () -> Lang.t("baugruppe.text.server_state_unclear_reopen_the_container_e6a4e0");
		if (requireReopen) return;
		if (unsafeClose) return;
		// Waits for all slots to be known, something new to publish and three ticks since the last
		// packet, so a burst of slot packets lands in one Frame.
		if (!allPlayerKnown() || !dirty || ticks - lastUpdate < 3) return;
		if (!cursor.isEmpty() || !visibleCursorEmpty()) {
			status = () -> Lang.t("baugruppe.text.cursor_holds_an_item_synchronization_is_waiting_ef081d");
			return;
		}
		if (awaitingServer) {
			if (reopenGate.blocked()) {
				status = () -> Lang.t("baugruppe.text.unresolved_transfer_reopen_the_same_container_1e17a0");
				return;
			}
			// No packet has arrived since the click, for example a click at packetGeneration 7
			// waits until a packet makes it 8.
			if (packetGeneration <= clickPacketGeneration) return;
			// A conserving move keeps the total: moving 64 stone from chest to player leaves stone
			// unchanged, so any difference means packets are still missing.
			if (transactionTotal == null || !transactionTotal.equals(combinedTotal())) {
				status = () -> Lang.t("baugruppe.text.stock_is_still_inconsistent_reopen_the_container_f5cf65");
				return;
			}
			awaitingServer = false;
			transactionTotal = null;
		}
		if (minecraft.player.containerMenu != minecraft.player.inventoryMenu && trackedMenu == null) {
			status = () -> Lang.t("baugruppe.text.unknown_menu_stock_stays_at_its_last_observed_state_5735d1");
			return;
		}
		Map<String, Long> chest = trackedMenu == null
					? null
					: count(container);
		published = new Frame(count(player),
					chest, trackedMenu == null ? null : chestPos,
					System.currentTimeMillis(),
					++generation);
		dirty = false;
		status = () -> trackedMenu == null
					? Lang.t("baugruppe.text.player_stock_from_server_a1ad2a")
					: Lang.t("baugruppe.text.player_and_container_confirmed_together_229701");
	}

	public void onFull(ClientboundContainerSetContentPacket packet) {
		ensureWorld();
		if (minecraft.player == null)
			return;
		checkMenu();
		AbstractContainerMenu menu = menu(packet.containerId());
		if (menu == null || packet.items().size() != menu.slots.size())
			return;
		boolean active = menu == minecraft.player.containerMenu && supported(menu);
		// A newly shown chest or shulker box is mirrored only if targetOpened() named a block
		// within the last 40 ticks.
		if (active && trackedMenu != menu) {
			if (pendingTarget == null || ticks > targetExpires) return;
			trackedMenu = menu;
			chestPos = pendingTarget;
			pendingTarget = null;
			container = new ItemStack[menu.slots.size()];
			Arrays.fill(container, ItemStack.EMPTY);
		}
		boolean chest = trackedMenu == menu;
		// Only a packet covering all 36 player slots counts as a full player sync.
		boolean[] confirmed = new boolean[36];
		for (int i = 0; i < menu.slots.size(); i++) {
			Slot slot = menu.slots.get(i);
			ItemStack stack = packet.items().get(i).copy();
			int playerIndex = playerIndex(slot);
			if (playerIndex >= 0) {
				player[playerIndex] = stack;
				playerKnown[playerIndex] = true;
				confirmed[playerIndex] = true;
			} else if (chest && slot.container != minecraft.player.getInventory()) {
				container[i] = stack;
			}
		}
		if (menu == minecraft.player.containerMenu)
			cursor = packet.carriedItem().copy();
		boolean fullPlayer = true;
		for (boolean known : confirmed) fullPlayer &= known;
		// A full sync of the tracked container settles everything, but only if the gate holds no
		// other unresolved container.
		if (fullPlayer && chest && reopenGate.confirmFull(chestKey())) {
			awaitingServer = false;
			transactionTotal = null;
			requireReopen = unsafeClose = false;
		} else if (fullPlayer && menu == minecraft.player.inventoryMenu && trackedMenu == null && !unsafeClose) {
			awaitingServer = false;
			transactionTotal = null;
			requireReopen = false;
		}
		updated();
	}

	/**
	 * Player slots are stored by inventory index and container slots by menu index; slots of
	 * untracked menus are dropped.
	 */
	public void onSlot(ClientboundContainerSetSlotPacket packet) {
		ensureWorld();
		if (minecraft.player == null)
			return;
		checkMenu();
		AbstractContainerMenu menu = menu(packet.getContainerId());
		if (menu == null || packet.getSlot() < 0 || packet.getSlot() >= menu.slots.size())
			return;
		Slot slot = menu.slots.get(packet.getSlot());
		int index = playerIndex(slot);
		if (index >= 0) {
			player[index] = packet.getItem().copy();
			playerKnown[index] = true;
		} else {
			if (menu != trackedMenu || slot.container == minecraft.player.getInventory()) return;
			container[packet.getSlot()] = packet.getItem().copy();
		}
		updated();
	}

	public void onPlayerSlot(ClientboundSetPlayerInventoryPacket packet) {
		ensureWorld();
		if (minecraft.player == null || packet.slot() < 0 || packet.slot() >= 36) return;
		player[packet.slot()] = packet.contents().copy();
		playerKnown[packet.slot()] = true;
		updated();
	}

	public void onCursor(ClientboundSetCursorItemPacket packet) {
		ensureWorld();
		cursor = packet.contents().copy();
		updated();
	}

	public void onClick(int containerId, int slotId, ContainerInput input) {
		ensureWorld();
		if (minecraft.player == null
				|| minecraft.player.containerMenu.containerId != containerId) return;
		checkMenu();
		if (!awaitingServer)
			transactionTotal = allPlayerKnown() ? combinedTotal() : null;
		awaitingServer = true;
		if (trackedMenu != null) reopenGate.begin(chestKey());
		clickTick = ticks;
		clickPacketGeneration = packetGeneration;
		dirty = true;
		published = null;
		// Clone and throw can create or remove items, a negative slotId names no slot, and an
		// untracked menu is invisible, so the total cannot prove anything.
		if (input == ContainerInput.CLONE
					|| input == ContainerInput.THROW
					|| slotId < 0
					|| (trackedMenu == null
					&& minecraft.player.containerMenu != minecraft.player.inventoryMenu)) {
			requireReopen = true;
			status = () -> Lang.t("baugruppe.text.non_conserving_action_full_server_sync_required_06c3be");
		} else {
			status = () -> Lang.t("baugruppe.text.inventory_transaction_waiting_for_server_packets_557be5");
		}
	}

	private void ensureWorld() {
		if (minecraft.level != level) reset();
	}

	private void checkMenu() {
		if (trackedMenu == null || minecraft.player.containerMenu == trackedMenu) return;
		// Closing with a click unresolved or an item on the cursor keeps the container marked
		// until it is fully synced again.
		if (awaitingServer || requireReopen || !cursor.isEmpty()) {
			if (!cursor.isEmpty()) reopenGate.begin(chestKey());
			unsafeClose = true;
			status = () -> Lang.t("baugruppe.text.unresolved_transfer_reopen_the_marked_container_07c993");
		}
		trackedMenu = null;
		container = null;
		chestPos = null;
		published = null;
		dirty = true;
		lastUpdate = ticks;
	}

	private AbstractContainerMenu menu(int id) {
		if (minecraft.player.containerMenu.containerId == id) return minecraft.player.containerMenu;
		return minecraft.player.inventoryMenu.containerId == id ? minecraft.player.inventoryMenu : null;
	}

	private boolean supported(AbstractContainerMenu menu) {
		return menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu;
	}

	/**
	 * Returns the main-inventory index 0 to 35, or -1 for other containers and for inventory
	 * indexes 36 and above.
	 */
	private int playerIndex(Slot slot) {
		if (slot.container != minecraft.player.getInventory()) return -1;
		int index = slot.getContainerSlot();
		return index >= 0 && index < 36 ? index : -1;
	}

	private boolean allPlayerKnown() {
		for (boolean known : playerKnown)
			if (!known) return false;
		return true;
	}

	private boolean visibleCursorEmpty() {
		return minecraft.player != null
					&& minecraft.player.containerMenu.getCarried().isEmpty();
	}

	private Map<String, Long> livePlayerItems() {
		HashMap<String, Long> totals = new HashMap<>();
		for (int i = 0; i < 36; i++)
			add(totals, minecraft.player.getInventory().getItem(i));
		return totals;
	}

	private Map<String, Long> liveChestItems() {
		HashMap<String, Long> totals = new HashMap<>();
		for (var slot : trackedMenu.slots)
			if (slot.container != minecraft.player.getInventory()) add(totals, slot.getItem());
		return totals;
	}

	private String chestKey() {
		return chestPos.getX() + "," + chestPos.getY() + "," + chestPos.getZ();
	}

	// Remembers containers whose transfers still await a full server sync.
	static final class ReopenGate {
		private final Set<String> unresolved = new HashSet<>();
		/**
		 * Set once transfers involve two different containers, and stays set until reset(),
		 * because no single full sync can settle both.
		 */
		private boolean ambiguous;

		void begin(String container) {
			if (!unresolved.isEmpty() && !unresolved.contains(container)) ambiguous = true;
			unresolved.add(container);
		}

		/**
		 * For example, begin("1,2,3") followed by begin("4,5,6") makes every later call return
		 * false.
		 */
		boolean confirmFull(String container) {
			if (!ambiguous) unresolved.remove(container);
			return !blocked();
		}

		boolean blocked() {
			return ambiguous || !unresolved.isEmpty();
		}

		boolean ambiguous() {
			return ambiguous;
		}

		void reset() {
			unresolved.clear();
			ambiguous = false;
		}
	}

	/**
	 * Every packet invalidates the Frame and restarts the three-tick quiet period checked in
	 * tick().
	 */
	private void updated() {
		packetGeneration++;
		lastUpdate = ticks;
		dirty = true;
		published = null;
	}

	/**
	 * Counts everything the player can hold: the mirrored main slots, the tracked container, the
	 * cursor and the live remaining inventory-menu slots.
	 */
	private Map<String, Long> combinedTotal() {
		HashMap<String, Long> totals = new HashMap<>(count(player));
		if (container != null) {
			count(container).forEach((id, count) -> totals.merge(id, count, Long::sum));
		}
		add(totals, cursor);
		// Armour, offhand and crafting grid are not mirrored; their live stacks count, so moving a
		// stack into them keeps the total. Slot 0, the crafting result, holds no items of its own.
		for (Slot slot : minecraft.player.inventoryMenu.slots)
			if (slot.index > 0 && playerIndex(slot) < 0) add(totals, slot.getItem());
		return Map.copyOf(totals);
	}

	/**
	 * Sums stack sizes per registry id, so stacks of 64 and 10 stone give one entry of 74; null
	 * and empty stacks are skipped.
	 */
	private static Map<String, Long> count(ItemStack[] stacks) {
		HashMap<String, Long> result = new HashMap<>();
		for (ItemStack stack : stacks) add(result, stack);
		return Map.copyOf(result);
	}

	private static void add(Map<String, Long> result, ItemStack stack) {
		if (stack == null || stack.isEmpty()) return;
		result.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
				(long) stack.getCount(),
				Long::sum);
	}
}
