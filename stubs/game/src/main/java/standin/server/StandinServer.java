// The server side of the stand-in game: one authoritative world per game instance.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Plays the server for one game instance. It owns the true blocks, container contents, the
 * player's inventory and open menu, and the entities; every change reaches the client as the
 * packets a server would send, handed to the client's ClientPacketListener. The client's actions
 * (use a block, click a menu slot, close a menu, feed an animal) arrive through
 * MultiPlayerGameMode and LocalPlayer. Entities are shared objects: the client level lists the
 * very entities the server moves and ages.
 */
public final class StandinServer {
    private static final double USE_RANGE = 6.0;
    private static StandinServer instance;

    private final Minecraft minecraft;
    private final ServerWorld world = new ServerWorld();
    private final Player player;
    private final Map<BlockPos, SimpleContainer> containers = new HashMap<>();
    /** What the client was last told about each menu: slot copies and the carried item. */
    private final Map<AbstractContainerMenu, Remote> remote = new IdentityHashMap<>();
    private final Map<AbstractContainerMenu, List<BlockPos>> menuBlocks = new IdentityHashMap<>();
    private final Map<String, GameProfile> online = new LinkedHashMap<>();
    private int lastContainerId;

    private static final class Remote {
        final ItemStack[] slots;
        ItemStack carried;

        Remote(AbstractContainerMenu menu) {
            slots = menu.getItems().toArray(new ItemStack[0]);
            carried = menu.getCarried().copy();
        }
    }

    /** A server for the client's player; the client must already have its level and player. */
    public StandinServer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.player = new Player(world, minecraft.player.getGameProfile());
        world.addFreshEntity(player);
        instance = this;
    }

    /** The server of this game instance. */
    public static StandinServer get() {
        return instance;
    }

    /**
     * Starts a server and joins the client to it: makes the client's level, its player (standing
     * on the ground at 0.5, -60, 0.5), connection, game mode and server entry (named by the
     * address), and puts them into the Minecraft. The full inventory is sent by
     * sendFullInventory once the client (and its mods) have started.
     */
    public static StandinServer start(Minecraft minecraft, String serverAddress) {
        ClientPacketListener connection = new ClientPacketListener(minecraft);
        ClientLevel level = new ClientLevel();
        LocalPlayer localPlayer = new LocalPlayer(minecraft, level, connection, minecraft.getGameProfile());
        minecraft.level = level;
        minecraft.player = localPlayer;
        minecraft.setConnection(connection);
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, connection);
        minecraft.setCurrentServer(new ServerData(serverAddress, serverAddress));
        level.addFreshEntity(localPlayer);
        StandinServer server = new StandinServer(minecraft);
        server.teleport(0.5, Level.GROUND_Y + 1, 0.5);
        server.addOnlinePlayer(localPlayer.getGameProfile());
        return server;
    }

    public ServerWorld world() {
        return world;
    }

    private ClientPacketListener connection() {
        return minecraft.getConnection();
    }

    private LocalPlayer client() {
        return minecraft.player;
    }

    // ---- players on the server (tab list)

    public void addOnlinePlayer(GameProfile profile) {
        online.put(profile.name(), profile);
        connection().addPlayerInfo(profile);
    }

    /** Adds another (simulated) player to the tab list by name. */
    public void addOnlinePlayer(String name) {
        addOnlinePlayer(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
    }

    // ---- blocks

    /** Parses "minecraft:chest[facing=north,type=single]" style text; throws IllegalArgumentException if unknown. */
    public static BlockState state(String text) {
        return BlockState.parse(text);
    }

    public BlockState getBlock(BlockPos pos) {
        return world.getBlockState(pos);
    }

    /** Sets one block and sends one block update. */
    public void setBlock(BlockPos pos, String state) {
        setBlock(pos, state(state));
    }

    public void setBlock(BlockPos pos, BlockState state) {
        if (apply(pos, state)) connection().handleBlockUpdate(new ClientboundBlockUpdatePacket(pos, world.getBlockState(pos)));
    }

    /** Fills the box between the corners; sends one section update per 16x16x16 section touched. */
    public int fill(BlockPos from, BlockPos to, String state) {
        BlockState parsed = state(state);
        Map<BlockPos, BlockState> changes = new LinkedHashMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) changes.put(pos, parsed);
        return setBlocks(changes);
    }

    /** Sets many blocks; sends one section update per section touched. Returns how many changed. */
    public int setBlocks(Map<BlockPos, BlockState> changes) {
        Map<Long, List<BlockPos>> sections = new LinkedHashMap<>();
        int changed = 0;
        for (Map.Entry<BlockPos, BlockState> e : changes.entrySet()) {
            BlockPos pos = e.getKey().immutable();
            if (!apply(pos, e.getValue())) continue;
            changed++;
            long key = BlockPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
            sections.computeIfAbsent(key, k -> new ArrayList<>()).add(pos);
        }
        for (List<BlockPos> positions : sections.values()) {
            List<BlockState> states = positions.stream().map(world::getBlockState).toList();
            connection().handleChunkBlocksUpdate(new ClientboundSectionBlocksUpdatePacket(positions, states));
        }
        return changed;
    }

    /** Changes the true world; a container replaced by another block loses its contents and closes. */
    private boolean apply(BlockPos pos, BlockState state) {
        BlockState old = world.getBlockState(pos);
        if (!world.setBlock(pos, state, 3)) return false;
        if (old.getBlock() != state.getBlock()) {
            containers.remove(pos);
            List<BlockPos> open = menuBlocks.get(player.containerMenu);
            if (open != null && open.contains(pos)) {
                int id = player.containerMenu.containerId;
                closeServerMenu();
                connection().handleContainerClose(new ClientboundContainerClosePacket(id));
            }
        }
        return true;
    }

    private static boolean isContainer(Block block) {
        return block instanceof ChestBlock || block instanceof BarrelBlock || block instanceof ShulkerBoxBlock;
    }

    /** The contents of the container block at pos (27 slots), or null if there is none. */
    public Container container(BlockPos pos) {
        if (!isContainer(world.getBlockState(pos).getBlock())) return null;
        return containers.computeIfAbsent(pos.immutable(), p -> new SimpleContainer(27));
    }

    /** Puts items into a slot (0-26) of the container at pos; the open window shows the change. */
    public void putContainerItem(BlockPos pos, int slot, String itemId, int count) {
        Container container = container(pos);
        if (container == null) throw new IllegalArgumentException("No container at " + pos.toShortString());
        if (slot < 0 || slot >= container.getContainerSize()) throw new IllegalArgumentException("No slot " + slot);
        container.setItem(slot, stack(itemId, count));
        broadcastChanges();
    }

    private static ItemStack stack(String itemId, int count) {
        Identifier id = Identifier.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item: " + itemId);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return count <= 0 ? ItemStack.EMPTY : new ItemStack(item, Math.min(count, item.getDefaultMaxStackSize()));
    }

    // ---- the player's inventory and menus

    /** Sets a slot of the player's inventory (0-8 hotbar, 9-35 main, 36-39 armour, 40 offhand). */
    public void putItem(int slot, String itemId, int count) {
        if (slot < 0 || slot > Inventory.SLOT_OFFHAND) throw new IllegalArgumentException("No inventory slot " + slot);
        ItemStack stack = stack(itemId, count);
        player.getInventory().setItem(slot, stack);
        connection().handleSetPlayerInventory(new ClientboundSetPlayerInventoryPacket(slot, stack));
        for (Map.Entry<AbstractContainerMenu, Remote> e : remote.entrySet()) {
            List<Slot> slots = e.getKey().slots;
            for (int i = 0; i < slots.size(); i++) {
                Slot s = slots.get(i);
                if (s.container == player.getInventory() && s.getContainerSlot() == slot) e.getValue().slots[i] = stack.copy();
            }
        }
    }

    /** Sends every slot of the player's inventory menu, as a server does after the join. */
    public void sendFullInventory() {
        AbstractContainerMenu menu = player.inventoryMenu;
        connection().handleContainerContent(new ClientboundContainerSetContentPacket(menu.containerId,
                menu.incrementStateId(), menu.getItems(), menu.getCarried()));
        remote.put(menu, new Remote(menu));
    }

    /**
     * Sends a set-slot packet for each slot of the open menu that differs from what the client
     * was told, and the cursor if it differs; true if anything was sent.
     */
    public boolean broadcastChanges() {
        AbstractContainerMenu menu = player.containerMenu;
        Remote known = remote.computeIfAbsent(menu, Remote::new);
        boolean sent = false;
        for (int i = 0; i < menu.slots.size(); i++) {
            ItemStack now = menu.slots.get(i).getItem();
            if (!ItemStack.matches(now, known.slots[i])) {
                known.slots[i] = now.copy();
                connection().handleContainerSetSlot(new ClientboundContainerSetSlotPacket(menu.containerId,
                        menu.incrementStateId(), i, now));
                sent = true;
            }
        }
        if (!ItemStack.matches(menu.getCarried(), known.carried)) {
            known.carried = menu.getCarried().copy();
            connection().handleSetCursorItem(new ClientboundSetCursorItemPacket(menu.getCarried()));
            sent = true;
        }
        return sent;
    }

    private void openContainer(BlockPos pos, BlockState state) {
        if (player.containerMenu != player.inventoryMenu) closeServerMenu();
        lastContainerId = lastContainerId % 100 + 1;
        int id = lastContainerId;
        Block block = state.getBlock();
        Inventory inventory = player.getInventory();
        AbstractContainerMenu menu;
        ClientboundOpenScreenPacket.Kind kind;
        Component title = Component.translatableWithFallback(block.getDescriptionId(),
                Item.words(block.getId().getPath()));
        List<BlockPos> blocks = new ArrayList<>(List.of(pos.immutable()));
        if (block instanceof ShulkerBoxBlock) {
            menu = new ShulkerBoxMenu(id, inventory, container(pos));
            kind = ClientboundOpenScreenPacket.Kind.SHULKER_BOX;
        } else if (block instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                && isPartner(pos, state)) {
            BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
            boolean left = state.getValue(ChestBlock.TYPE) == ChestType.LEFT;
            Container first = container(left ? pos : other);
            Container second = container(left ? other : pos);
            menu = ChestMenu.sixRows(id, inventory, new CompoundContainer(first, second));
            kind = ClientboundOpenScreenPacket.Kind.GENERIC_9X6;
            title = Component.translatableWithFallback("container.chestDouble", "Large Chest");
            blocks.add(other);
        } else {
            menu = ChestMenu.threeRows(id, inventory, container(pos));
            kind = ClientboundOpenScreenPacket.Kind.GENERIC_9X3;
        }
        player.containerMenu = menu;
        menuBlocks.put(menu, blocks);
        connection().handleOpenScreen(new ClientboundOpenScreenPacket(id, kind, title));
        connection().handleContainerContent(new ClientboundContainerSetContentPacket(id, menu.incrementStateId(),
                menu.getItems(), menu.getCarried()));
        remote.put(menu, new Remote(menu));
    }

    private boolean isPartner(BlockPos pos, BlockState state) {
        BlockState other = world.getBlockState(ChestBlock.getConnectedBlockPos(pos, state));
        return other.getBlock() == state.getBlock() && other.getValue(ChestBlock.TYPE) == state.getValue(ChestBlock.TYPE).getOpposite()
                && other.getValue(ChestBlock.FACING) == state.getValue(ChestBlock.FACING);
    }

    /** The client clicked a slot of its open menu; the same click is applied to the true menu. */
    public void handleContainerClick(int containerId, int stateId, int slotId, int button, ContainerInput input) {
        sync();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId) return;
        menu.clicked(slotId, button, input, player);
        // A click that changed nothing is still answered: the clicked slot as the server has it.
        if (!broadcastChanges() && slotId >= 0 && slotId < menu.slots.size()) {
            connection().handleContainerSetSlot(new ClientboundContainerSetSlotPacket(containerId,
                    menu.incrementStateId(), slotId, menu.slots.get(slotId).getItem()));
        }
    }

    /** The client closed its window: the carried item goes back into the inventory. */
    public void closeContainer(int containerId) {
        if (player.containerMenu.containerId != containerId || player.containerMenu == player.inventoryMenu) return;
        closeServerMenu();
    }

    private void closeServerMenu() {
        AbstractContainerMenu menu = player.containerMenu;
        Remote known = remote.remove(menu);
        menuBlocks.remove(menu);
        boolean carried = known != null && !known.carried.isEmpty();
        player.closeContainer();
        if (carried) connection().handleSetCursorItem(new ClientboundSetCursorItemPacket(ItemStack.EMPTY));
        Remote inventory = remote.get(player.inventoryMenu);
        if (inventory != null) inventory.carried = ItemStack.EMPTY;
        broadcastChanges();
    }

    // ---- using blocks and entities

    /** Copies what the client tells a server anyway: position, look, selected hotbar slot, sneaking. */
    private void sync() {
        LocalPlayer c = client();
        player.setPos(c.getX(), c.getY(), c.getZ());
        player.setYRot(c.getYRot());
        player.setXRot(c.getXRot());
        player.getInventory().setSelectedSlot(c.getInventory().getSelectedSlot());
        player.setShiftKeyDown(c.isShiftKeyDown());
    }

    /**
     * The client used the item in hand on a block: opens a chest, barrel or shulker box (unless
     * sneaking with an item), places a held block item, or empties a water or lava bucket.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        sync();
        BlockPos pos = hit.getBlockPos();
        if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > USE_RANGE * USE_RANGE) return InteractionResult.FAIL;
        BlockState state = world.getBlockState(pos);
        ItemStack stack = player.getItemInHand(hand);
        if (isContainer(state.getBlock()) && !(player.isSecondaryUseActive() && !stack.isEmpty())) {
            openContainer(pos, state);
            return InteractionResult.SUCCESS;
        }
        if (stack.getItem() instanceof BlockItem item) {
            BlockPlaceContext context = item.updatePlacementContext(new BlockPlaceContext(world, player, hand, stack, hit));
            if (context == null || !context.canPlace()) return InteractionResult.FAIL;
            BlockState placed = item.getPlacementState(context);
            BlockPos at = context.getClickedPos();
            if (placed == null || world.isOutsideBuildHeight(at) || blockedByEntity(at, placed)) return InteractionResult.FAIL;
            setBlock(at, placed);
            if (placed.getBlock() instanceof ChestBlock && placed.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                BlockPos other = ChestBlock.getConnectedBlockPos(at, placed);
                setBlock(other, world.getBlockState(other).setValue(ChestBlock.TYPE, placed.getValue(ChestBlock.TYPE).getOpposite()));
            }
            stack.shrink(1);
            if (stack.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
            broadcastChanges();
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET)) {
            BlockPos at = state.canBeReplaced() ? pos : pos.relative(hit.getDirection());
            if (!world.getBlockState(at).canBeReplaced()) return InteractionResult.FAIL;
            setBlock(at, (stack.is(Items.WATER_BUCKET) ? Blocks.WATER : Blocks.LAVA).defaultBlockState());
            player.setItemInHand(hand, new ItemStack(Items.BUCKET));
            broadcastChanges();
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    private boolean blockedByEntity(BlockPos pos, BlockState state) {
        if (state.getCollisionShape(world, pos).isEmpty()) return false;
        AABB box = new AABB(pos);
        if (client().getBoundingBox().intersects(box)) return true;
        for (Entity e : world.allEntities()) if (e != player && e.getBoundingBox().intersects(box)) return true;
        return false;
    }

    /**
     * The client used the item in hand on an entity. An animal takes one of its food: a ready
     * adult falls in love, a baby grows up a tenth of its remaining time faster.
     */
    public InteractionResult interact(Entity target, InteractionHand hand) {
        sync();
        if (target.isRemoved() || player.distanceToSqr(target) > USE_RANGE * USE_RANGE) return InteractionResult.FAIL;
        if (!(target instanceof Animal animal)) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (!animal.isFood(stack)) return InteractionResult.PASS;
        if (animal.isBaby()) {
            animal.setAge(animal.getAge() - animal.getAge() / 10);
        } else if (animal.canBreed() && animal.canFallInLove()) {
            animal.setInLove();
        } else {
            return InteractionResult.PASS;
        }
        stack.shrink(1);
        if (stack.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        broadcastChanges();
        return InteractionResult.SUCCESS;
    }

    // ---- entities

    /** Spawns an entity by type id ("minecraft:pig" or "pig"); animals may start as babies. */
    public Entity spawn(String entityTypeId, double x, double y, double z, boolean baby) {
        Identifier id = Identifier.tryParse(entityTypeId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw new IllegalArgumentException("Unknown entity type: " + entityTypeId);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        Entity entity = type.create(minecraft.level);
        if (entity == null) throw new IllegalArgumentException("Cannot spawn " + entityTypeId);
        entity.setPos(x, y, z);
        entity.setYRot((float) (Math.random() * 360.0));
        if (baby && entity instanceof Animal animal) animal.setBaby(true);
        world.addFreshEntity(entity);
        minecraft.level.addFreshEntity(entity);
        return entity;
    }

    /**
     * One server tick: entities age and count down their love; two animals of a kind in love
     * within 8 blocks make a baby between them and wait 6000 ticks; open windows are synced.
     */
    public void tick() {
        world.tickTime();
        minecraft.level.tickTime();
        sync();
        List<Entity> entities = world.allEntities();
        for (Entity e : entities) {
            if (e == player) continue;
            e.tick();
            if (e instanceof Animal a) a.aiStep();
        }
        for (Entity e : entities) {
            if (!(e instanceof Animal a) || !a.isInLove() || a.isBaby() || a.isRemoved()) continue;
            for (Entity o : entities) {
                if (o == a || !(o instanceof Animal b) || b.getType() != a.getType() || !b.isInLove() || b.isBaby()
                        || a.distanceToSqr(b) > 64) continue;
                a.setAge(Animal.PARENT_AGE);
                b.setAge(Animal.PARENT_AGE);
                a.resetLove();
                b.resetLove();
                Vec3 middle = a.position().lerp(b.position(), 0.5);
                spawn(BuiltInRegistries.ENTITY_TYPE.getKey(a.getType()).toString(), middle.x, middle.y, middle.z, true);
                break;
            }
        }
        broadcastChanges();
    }

    // ---- where the player is and looks

    /** Moves the player, as a server teleport does. */
    public void teleport(double x, double y, double z) {
        client().setPos(x, y, z);
        player.setPos(x, y, z);
    }

    /** Turns the player: yaw 0 looks south (+z), 90 west; pitch 90 looks down. */
    public void look(float yaw, float pitch) {
        client().setYRot(yaw);
        client().setXRot(pitch);
        sync();
    }

    /** Turns the player's eyes to the centre of the block. */
    public void lookAt(BlockPos pos) {
        lookAt(Vec3.atCenterOf(pos));
    }

    public void lookAt(Vec3 point) {
        Vec3 eye = client().getEyePosition();
        double dx = point.x - eye.x, dy = point.y - eye.y, dz = point.z - eye.z;
        look((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0),
                (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /**
     * What the player looks at within reach, in the client's world: the nearest entity or block
     * face (air and liquids are looked through), else a miss at the end of the reach.
     */
    public HitResult pick(double reach) {
        LocalPlayer c = client();
        ClientLevel level = minecraft.level;
        Vec3 eye = c.getEyePosition();
        Vec3 dir = c.getLookAngle();
        Vec3 end = eye.add(dir.scale(reach));
        BlockHitResult block = traceBlocks(level, eye, dir, reach);
        double best = block == null ? reach * reach : eye.distanceToSqr(block.getLocation());
        HitResult result = block;
        for (Entity e : level.allEntities()) {
            if (e == c) continue;
            var hit = e.getBoundingBox().clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
                best = eye.distanceToSqr(hit.get());
                result = new EntityHitResult(e, hit.get());
            }
        }
        if (result != null) return result;
        Direction facing = Direction.fromYRot(c.getYRot()).getOpposite();
        return BlockHitResult.miss(end, facing, BlockPos.containing(end));
    }

    /** Walks the blocks along the ray one by one (voxel traversal). */
    private static BlockHitResult traceBlocks(ClientLevel level, Vec3 from, Vec3 dir, double reach) {
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dir.x), sy = (int) Math.signum(dir.y), sz = (int) Math.signum(dir.z);
        double dx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.x);
        double dy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.y);
        double dz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.z);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * dx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * dy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * dz;
        double t = 0;
        Direction face = Direction.UP;
        while (t <= reach) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !(state.getBlock() instanceof LiquidBlock)) {
                return new BlockHitResult(from.add(dir.scale(t)), face, pos, t == 0);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += dx;
                x += sx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                ty += dy;
                y += sy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                tz += dz;
                z += sz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return null;
    }
}
