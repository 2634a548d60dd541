// Stand-in game's console: the player's input typed on standard input, and what the frame shows.
package standin.console;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.locale.Language;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import standin.server.StandinServer;

/*
 * Commands, one a line (positions are GUI pixels of the 960x540 GUI, blocks are world coordinates):
 *   help                       this list
 *   key <name>                 press and release a key (F8, N, B, ESCAPE, ENTER, TAB, BACKSPACE, A..Z, 0..9, ...);
 *                              with a screen open it goes to the screen, else to the key mappings; one tick passes
 *   hold <name> / release <name>   keep a key down (e.g. hold W walks forward) / let it go
 *   /<command>                 run a chat command, e.g. /bg mark
 *   click <label> [#n]         left-click the widget with that label (or else the text) where it was drawn; #n picks the n-th
 *   clickat <x> <y> [right] [shift]   click at a GUI position
 *   drag <x0> <y0> <x1> <y1>   press at the first position, drag to the second, release
 *   type <text>                type into the focused field (focus one by clicking it)
 *   hover <x> <y> | hover <label>   move the pointer
 *   scroll <x> <y> <amount>    turn the mouse wheel (positive is up)
 *   tick [n]                   run n client ticks (default 1)
 *   wait <ms>                  let time pass, ticking 20 times a second
 *   look <x> <y> <z>           look at a block
 *   use <x> <y> <z>            look at a block and use it (place the held block, open a container)
 *   give <slot> <item> [count] put items into an inventory slot (0-8 hotbar, 9-35 inventory)
 *   select <slot>              choose the held hotbar slot (0-8)
 *   slot <n> [button] [shift]  click slot n of the open menu (button 0 left, 1 right)
 *   close                      close the open screen or container
 *   setblock <x> <y> <z> <state>   set a block as the server, e.g. minecraft:chest[facing=north]
 *   fill <x1> <y1> <z1> <x2> <y2> <z2> <state>   set a box of blocks as the server (one section update)
 *   tp <x> <y> <z>             teleport the player
 *   spawn <type> <x> <y> <z> [baby]   spawn an animal or mob
 *   interact <entity id | type>       use the held item on an entity (the nearest of that type)
 *   online <name>              another player joins the server (tab list)
 *   screen                     print the screen: widgets with labels, places and state, every text and item drawn
 *   gizmos                     print the world gizmos of the last frame
 *   png <file>                 save the last frame (screen, HUD, world gizmos) as a PNG image (relative to the game folder)
 *   quit                       leave (loop only)
 * Every command draws a frame after it runs, so dumps are current.
 */
/** Boots the client, runs typed commands, and prints what is on screen. */
public final class Console {
    private static final String HELP = """
            Commands, one a line (positions are GUI pixels of the 960x540 GUI, blocks are world coordinates):
              help                       this list
              key <name>                 press and release a key (F8, N, B, ESCAPE, ENTER, TAB, BACKSPACE, A..Z, 0..9, ...);
                                         with a screen open it goes to the screen, else to the key mappings; one tick passes
              hold <name> / release <name>   keep a key down (e.g. hold W walks forward) / let it go
              /<command>                 run a chat command, e.g. /bg mark
              click <label> [#n]         left-click the widget with that label (or else the text) where it was drawn; #n picks the n-th
              clickat <x> <y> [right] [shift]   click at a GUI position
              drag <x0> <y0> <x1> <y1>   press at the first position, drag to the second, release
              type <text>                type into the focused field (focus one by clicking it)
              hover <x> <y> | hover <label>   move the pointer
              scroll <x> <y> <amount>    turn the mouse wheel (positive is up)
              tick [n]                   run n client ticks (default 1)
              wait <ms>                  let time pass, ticking 20 times a second
              look <x> <y> <z>           look at a block
              use <x> <y> <z>            look at a block and use it (place the held block, open a container)
              give <slot> <item> [count] put items into an inventory slot (0-8 hotbar, 9-35 inventory)
              select <slot>              choose the held hotbar slot (0-8)
              slot <n> [button] [shift]  click slot n of the open menu (button 0 left, 1 right)
              close                      close the open screen or container
              setblock <x> <y> <z> <state>   set a block as the server, e.g. minecraft:chest[facing=north]
              fill <x1> <y1> <z1> <x2> <y2> <z2> <state>   set a box of blocks as the server (one section update)
              tp <x> <y> <z>             teleport the player
              spawn <type> <x> <y> <z> [baby]   spawn an animal or mob
              interact <entity id | type>       use the held item on an entity (the nearest of that type)
              online <name>              another player joins the server (tab list)
              screen                     print the screen: widgets with labels, places and state, every text and item drawn
              gizmos                     print the world gizmos of the last frame
              png <file>                 save the last frame (screen, HUD, world gizmos) as a PNG image (relative to the game folder)
              quit                       leave (loop only)
            Every command draws a frame after it runs, so dumps are current.""";

    private static Minecraft minecraft;
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;
    private static int mouseX;
    private static int mouseY;

    private Console() {
    }

    /** Creates the client and the world it plays in, before any mod entrypoint runs. */
    public static void boot(Path gameDir, String playerName, String serverAddress) {
        try {
            Files.createDirectories(gameDir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the game folder " + gameDir, e);
        }
        // JOML would otherwise warn on standard error about its use of sun.misc.Unsafe.
        System.setProperty("joml.nounsafe", "true");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        minecraft = new Minecraft(gameDir.toFile(), new User(playerName, id, "0"));
        StandinServer.start(minecraft, serverAddress);
        mouseX = minecraft.getWindow().getGuiScaledWidth() / 2;
        mouseY = minecraft.getWindow().getGuiScaledHeight() / 2;
    }

    /** After all entrypoints: builds the command dispatcher and runs a first tick. */
    public static void started() {
        Language.reload();
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
        minecraft.tick();
        // As on joining a server once the client is up and knows its world: the whole inventory.
        StandinServer.get().sendFullInventory();
        minecraft.render(mouseX, mouseY);
    }

    /**
     * Reads commands line by line until the input ends or "quit". While no line is waiting, the
     * client goes on ticking 20 times a second and drawing its frame; a line is run between two ticks.
     */
    public static void loop(InputStream in, PrintStream out) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException e) {
                out.println("input failed: " + e.getMessage());
            }
            lines.add(Optional.empty());
        }, "console input");
        input.setDaemon(true);
        input.start();
        out.println("Ready. Type help for the commands.");
        long next = System.nanoTime();
        try {
            while (true) {
                Optional<String> line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (line == null) {
                    String result = run("tick");
                    if (!result.equals("ticked 1")) out.println(result);
                    next = Math.max(next + 50_000_000L, System.nanoTime());
                } else if (line.isEmpty() || line.get().trim().equals("quit")) {
                    break;
                } else {
                    String result = run(line.get());
                    if (!result.isEmpty()) out.println(result);
                }
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs one command and returns what it prints; a frame is drawn afterwards. */
    public static String run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return "";
        String result;
        try {
            result = execute(text);
        } catch (RuntimeException e) {
            result = "error: " + (e.getMessage() == null ? e.toString() : e.getMessage());
        }
        try {
            minecraft.render(mouseX, mouseY);
        } catch (RuntimeException e) {
            result += (result.isEmpty() ? "" : "\n") + "frame failed: " + e;
        }
        return result;
    }

    private static String execute(String text) {
        if (text.startsWith("/")) return command(text.substring(1));
        String[] words = text.split("\\s+");
        String rest = text.substring(words[0].length()).strip();
        return switch (words[0].toLowerCase(Locale.ROOT)) {
            case "help" -> HELP;
            case "key" -> key(arg(words, 1));
            case "hold" -> hold(arg(words, 1), true);
            case "release" -> hold(arg(words, 1), false);
            case "click" -> clickLabel(rest);
            case "clickat" -> {
                boolean right = List.of(words).contains("right");
                boolean shift = List.of(words).contains("shift");
                yield click(number(words, 1), number(words, 2), right ? 1 : 0, shift);
            }
            case "drag" -> drag(number(words, 1), number(words, 2), number(words, 3), number(words, 4));
            case "type" -> type(rest);
            case "hover" -> hover(words, rest);
            case "scroll" -> scroll(number(words, 1), number(words, 2), number(words, 3));
            case "tick" -> ticks(words.length > 1 ? (int) number(words, 1) : 1);
            case "wait" -> waitMillis((long) number(words, 1));
            case "look" -> look(block(words, 1));
            case "use" -> use(block(words, 1));
            case "give" -> give((int) number(words, 1), arg(words, 2), words.length > 3 ? (int) number(words, 3) : 1);
            case "select" -> select((int) number(words, 1));
            case "slot" -> slot((int) number(words, 1), words.length > 2 && !words[2].equals("shift") ? (int) number(words, 2) : 0,
                    List.of(words).contains("shift"));
            case "close" -> close();
            case "setblock" -> {
                StandinServer.get().setBlock(block(words, 1), arg(words, 4));
                yield "set " + arg(words, 4);
            }
            case "fill" -> "filled " + StandinServer.get().fill(block(words, 1), block(words, 4), arg(words, 7)) + " blocks";
            case "tp" -> {
                StandinServer.get().teleport(number(words, 1), number(words, 2), number(words, 3));
                yield "at " + position();
            }
            case "spawn" -> {
                Entity entity = StandinServer.get().spawn(arg(words, 1), number(words, 2), number(words, 3), number(words, 4),
                        List.of(words).contains("baby"));
                yield "spawned " + describe(entity);
            }
            case "interact" -> interact(arg(words, 1));
            case "online" -> {
                StandinServer.get().addOnlinePlayer(arg(words, 1));
                yield "online: " + arg(words, 1);
            }
            case "screen" -> screen();
            case "gizmos" -> gizmos();
            case "png" -> png(rest);
            default -> "unknown command: " + words[0] + " (type help)";
        };
    }

    private static String arg(String[] words, int index) {
        if (index >= words.length) throw new IllegalArgumentException("missing argument " + index + " (type help)");
        return words[index];
    }

    private static double number(String[] words, int index) {
        try {
            return Double.parseDouble(arg(words, index));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + words[index]);
        }
    }

    private static BlockPos block(String[] words, int first) {
        return new BlockPos((int) Math.floor(number(words, first)), (int) Math.floor(number(words, first + 1)),
                (int) Math.floor(number(words, first + 2)));
    }

    // ---- keys and commands

    private static InputConstants.Key keyByName(String name) {
        String lower = name.toLowerCase(Locale.ROOT).replace('_', '.');
        InputConstants.Key key = InputConstants.getKey("key.keyboard." + switch (lower) {
            case "esc" -> "escape";
            case "return" -> "enter";
            case "shift", "lshift" -> "left.shift";
            case "ctrl", "control" -> "left.control";
            default -> lower;
        });
        if (key == InputConstants.UNKNOWN) throw new IllegalArgumentException("unknown key: " + name);
        return key;
    }

    private static String key(String name) {
        InputConstants.Key key = keyByName(name);
        Screen screen = minecraft.gui.screen();
        String result;
        if (screen != null) {
            boolean used = screen.keyPressed(new KeyEvent(key.getValue(), 0, 0));
            result = "key " + name + (used ? " -> screen" : " (screen ignored it)");
        } else {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
            result = "key " + name + mappings(key);
        }
        minecraft.tick();
        KeyMapping.set(key, false);
        return result;
    }

    private static String hold(String name, boolean down) {
        InputConstants.Key key = keyByName(name);
        KeyMapping.set(key, down);
        return (down ? "holding " : "released ") + name + mappings(key);
    }

    private static String mappings(InputConstants.Key key) {
        List<String> names = KeyMapping.all().stream().filter(m -> m.getKey() == key).map(KeyMapping::getName).toList();
        return names.isEmpty() ? " (no key mapping)" : " -> " + String.join(", ", names);
    }

    private static String command(String input) {
        if (dispatcher == null) return "commands are not ready yet";
        try {
            dispatcher.execute(input, new FabricClientCommandSource());
            return "ran /" + input;
        } catch (CommandSyntaxException e) {
            return e.getMessage();
        }
    }

    // ---- mouse and typing

    private static Screen needScreen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) throw new IllegalStateException("no screen is open");
        return screen;
    }

    private static String click(double x, double y, int button, boolean shift) {
        Screen screen = needScreen();
        mouseX = (int) Math.floor(x);
        mouseY = (int) Math.floor(y);
        MouseButtonInfo info = new MouseButtonInfo(button, shift ? KeyEvent.MOD_SHIFT : 0);
        boolean used = screen.mouseClicked(new MouseButtonEvent(x, y, info), false);
        screen.mouseReleased(new MouseButtonEvent(x, y, info));
        return String.format(Locale.ROOT, "clicked at %.1f %.1f%s", x, y, used ? "" : " (nothing there)");
    }

    private record Target(String label, float x, float y, boolean widget) {
    }

    /** Widgets drawn in the last frame with the label, then texts with it; exact matches first, then case-insensitive starts. */
    private static List<Target> find(String label) {
        GuiGraphicsExtractor frame = minecraft.lastFrame();
        List<Target> exact = new ArrayList<>();
        List<Target> loose = new ArrayList<>();
        String lower = label.toLowerCase(Locale.ROOT);
        for (GuiGraphicsExtractor.DrawnWidget drawn : frame.widgets()) {
            String message = drawn.widget().getMessage().getString();
            Target target = new Target(message, (drawn.x0() + drawn.x1()) / 2, (drawn.y0() + drawn.y1()) / 2, true);
            if (message.equals(label)) exact.add(target);
            else if (message.toLowerCase(Locale.ROOT).startsWith(lower)) loose.add(target);
        }
        if (exact.isEmpty() && loose.isEmpty()) {
            for (GuiGraphicsExtractor.Op op : frame.ops()) {
                if (op instanceof GuiGraphicsExtractor.Text t) {
                    Target target = new Target(t.text(), t.x() + t.text().length() * 3 * t.scale(), t.y() + 4 * t.scale(), false);
                    if (t.text().equals(label)) exact.add(target);
                    else if (t.text().toLowerCase(Locale.ROOT).startsWith(lower)) loose.add(target);
                }
            }
        }
        exact.addAll(loose);
        return exact;
    }

    private static Target target(String spec) {
        int n = 1;
        String label = spec;
        int hash = spec.lastIndexOf(" #");
        if (hash >= 0 && spec.substring(hash + 2).matches("\\d+")) {
            n = Integer.parseInt(spec.substring(hash + 2));
            label = spec.substring(0, hash);
        }
        if (label.isEmpty()) throw new IllegalArgumentException("which label?");
        List<Target> found = find(label);
        if (found.isEmpty()) throw new IllegalArgumentException("nothing labelled \"" + label + "\" on screen");
        if (n < 1 || n > found.size()) throw new IllegalArgumentException("only " + found.size() + " labelled \"" + label + "\"");
        return found.get(n - 1);
    }

    private static String clickLabel(String spec) {
        needScreen();
        Target target = target(spec);
        return click(target.x, target.y, 0, false).replace("clicked", "clicked \"" + target.label + "\"");
    }

    private static String drag(double x0, double y0, double x1, double y1) {
        Screen screen = needScreen();
        MouseButtonInfo info = new MouseButtonInfo(0, 0);
        screen.mouseClicked(new MouseButtonEvent(x0, y0, info), false);
        int steps = 8;
        double px = x0;
        double py = y0;
        for (int i = 1; i <= steps; i++) {
            double x = x0 + (x1 - x0) * i / steps;
            double y = y0 + (y1 - y0) * i / steps;
            screen = minecraft.gui.screen();
            if (screen == null) break;
            screen.mouseDragged(new MouseButtonEvent(x, y, info), x - px, y - py);
            px = x;
            py = y;
        }
        if (minecraft.gui.screen() != null) minecraft.gui.screen().mouseReleased(new MouseButtonEvent(x1, y1, info));
        mouseX = (int) Math.floor(x1);
        mouseY = (int) Math.floor(y1);
        return String.format(Locale.ROOT, "dragged %.0f %.0f -> %.0f %.0f", x0, y0, x1, y1);
    }

    private static String type(String text) {
        Screen screen = needScreen();
        if (screen.getFocused() == null) return "no field has the focus (click it first)";
        text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
        return screen.getFocused() instanceof EditBox box ? "field now \"" + box.getValue() + "\"" : "typed";
    }

    private static String hover(String[] words, String rest) {
        if (words.length == 3 && words[1].matches("-?[\\d.]+") && words[2].matches("-?[\\d.]+")) {
            mouseX = (int) Math.floor(number(words, 1));
            mouseY = (int) Math.floor(number(words, 2));
        } else {
            Target target = target(rest);
            mouseX = (int) Math.floor(target.x);
            mouseY = (int) Math.floor(target.y);
        }
        return "pointer at " + mouseX + " " + mouseY;
    }

    private static String scroll(double x, double y, double amount) {
        Screen screen = needScreen();
        mouseX = (int) Math.floor(x);
        mouseY = (int) Math.floor(y);
        boolean used = screen.mouseScrolled(x, y, 0, amount);
        return "scrolled " + amount + (used ? "" : " (nothing scrolled)");
    }

    // ---- time

    private static String ticks(int count) {
        for (int i = 0; i < count; i++) minecraft.tick();
        return "ticked " + count;
    }

    private static String waitMillis(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        long next = System.nanoTime();
        int count = 0;
        while (true) {
            long now = System.nanoTime();
            if (now >= end) break;
            if (now >= next) {
                minecraft.tick();
                count++;
                next += 50_000_000L;
            } else {
                try {
                    Thread.sleep(Math.max(1, Math.min((next - now) / 1_000_000L, (end - now) / 1_000_000L)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return "waited " + millis + " ms (" + count + " ticks)";
    }

    // ---- the world

    private static String position() {
        var player = minecraft.player;
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", player.getX(), player.getY(), player.getZ());
    }

    private static String look(BlockPos pos) {
        StandinServer.get().lookAt(pos);
        minecraft.hitResult = StandinServer.get().pick(4.5);
        return "looking at " + describe(minecraft.hitResult);
    }

    private static String use(BlockPos pos) {
        StandinServer.get().lookAt(pos);
        HitResult hit = StandinServer.get().pick(4.5);
        minecraft.hitResult = hit;
        BlockHitResult blockHit = hit instanceof BlockHitResult b && b.getType() != HitResult.Type.MISS && b.getBlockPos().equals(pos)
                ? b : new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        var result = minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, blockHit);
        Screen screen = minecraft.gui.screen();
        return "used " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + result
                + (screen == null ? "" : " (screen " + screen.getTitle().getString() + ")");
    }

    private static String give(int slot, String item, int count) {
        StandinServer.get().putItem(slot, item, count);
        return "slot " + slot + ": " + stack(minecraft.player.getInventory().getItem(slot));
    }

    private static String select(int slot) {
        minecraft.player.getInventory().setSelectedSlot(slot);
        return "holding " + stack(minecraft.player.getInventory().getSelectedItem());
    }

    private static String slot(int n, int button, boolean shift) {
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        if (n < 0 || n >= menu.slots.size()) throw new IllegalArgumentException("the menu has slots 0.." + (menu.slots.size() - 1));
        minecraft.gameMode.handleContainerInput(menu.containerId, n, button, shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP,
                minecraft.player);
        return "slot " + n + ": " + stack(menu.slots.get(n).getItem()) + ", cursor: " + stack(menu.getCarried());
    }

    private static String close() {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.onClose();
            return "closed " + screen.getTitle().getString();
        }
        if (minecraft.player.containerMenu != minecraft.player.inventoryMenu) {
            minecraft.player.closeContainer();
            return "closed the container";
        }
        return "nothing open";
    }

    private static String interact(String which) {
        Entity target = null;
        if (which.matches("\\d+")) {
            int id = Integer.parseInt(which);
            for (Entity entity : minecraft.level.entitiesForRendering()) if (entity.getId() == id) target = entity;
        } else {
            String type = which.contains(":") ? which : "minecraft:" + which;
            target = null;
            double best = Double.MAX_VALUE;
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (entity == minecraft.player || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().equals(type)) continue;
                double distance = entity.distanceToSqr(minecraft.player);
                if (distance < best) {
                    best = distance;
                    target = entity;
                }
            }
        }
        if (target == null) throw new IllegalArgumentException("no entity " + which);
        var result = minecraft.gameMode.interact(minecraft.player, target,
                new EntityHitResult(target, target.position().add(0, target.getBbHeight() * 0.6, 0)), InteractionHand.MAIN_HAND);
        return "interacted with " + describe(target) + ": " + result;
    }

    private static String stack(ItemStack stack) {
        return stack.isEmpty() ? "empty" : BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
    }

    private static String describe(Entity entity) {
        return String.format(Locale.ROOT, "%s #%d at %.2f %.2f %.2f", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
                entity.getId(), entity.getX(), entity.getY(), entity.getZ());
    }

    private static String describe(HitResult hit) {
        if (hit instanceof BlockHitResult b && b.getType() != HitResult.Type.MISS) {
            BlockPos pos = b.getBlockPos();
            return "block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + minecraft.level.getBlockState(pos);
        }
        if (hit instanceof EntityHitResult e) return "entity " + describe(e.getEntity());
        return "nothing";
    }

    // ---- dumps

    private static String screen() {
        StringBuilder out = new StringBuilder();
        Screen screen = minecraft.gui.screen();
        GuiGraphicsExtractor frame = minecraft.lastFrame();
        out.append("screen: ").append(screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        out.append(String.format(Locale.ROOT, "  (gui %dx%d, pointer %d %d)%n", frame.guiWidth(), frame.guiHeight(), mouseX, mouseY));
        if (screen != null) {
            out.append("widgets:\n");
            for (GuiGraphicsExtractor.DrawnWidget drawn : frame.widgets()) {
                AbstractWidget widget = drawn.widget();
                out.append(String.format(Locale.ROOT, "  %s \"%s\" at %.0f,%.0f %.0fx%.0f", kind(widget), widget.getMessage().getString(),
                        drawn.x0(), drawn.y0(), drawn.x1() - drawn.x0(), drawn.y1() - drawn.y0()));
                if (widget instanceof EditBox box) out.append(" value=\"").append(box.getValue()).append('"');
                if (!widget.active) out.append(" inactive");
                if (widget.isFocused()) out.append(" focused");
                if (widget.isHovered()) out.append(" hovered");
                if (widget.getTooltip() != null) out.append(" tooltip=\"").append(widget.getTooltip().message().getString()).append('"');
                out.append('\n');
            }
            if (screen instanceof AbstractContainerScreen<?> container) {
                out.append("slots:\n");
                List<Slot> slots = container.getMenu().slots;
                for (int n = 0; n < slots.size(); n++) {
                    if (!slots.get(n).getItem().isEmpty()) out.append("  ").append(n).append(": ").append(stack(slots.get(n).getItem())).append('\n');
                }
                out.append("  cursor: ").append(stack(container.getMenu().getCarried())).append('\n');
            }
        }
        out.append("texts:\n");
        for (GuiGraphicsExtractor.Op op : frame.ops()) {
            if (op instanceof GuiGraphicsExtractor.Text t) {
                out.append(String.format(Locale.ROOT, "  %-7s %4.0f,%-4.0f \"%s\"%n", t.layer(), t.x(), t.y(), t.text()));
            }
        }
        StringBuilder items = new StringBuilder();
        for (GuiGraphicsExtractor.Op op : frame.ops()) {
            if (op instanceof GuiGraphicsExtractor.Item i) {
                items.append(String.format(Locale.ROOT, "  %4.0f,%-4.0f %s x%d%n", i.x(), i.y(), i.item(), i.count()));
            }
        }
        if (!items.isEmpty()) out.append("items:\n").append(items);
        if (!minecraft.keyboardHandler.getClipboard().isEmpty()) {
            out.append("clipboard: \"").append(minecraft.keyboardHandler.getClipboard()).append("\"\n");
        }
        if (minecraft.player != null) {
            out.append("player at ").append(position()).append(", looking at ").append(describe(minecraft.hitResult));
        }
        return out.toString().stripTrailing();
    }

    private static String kind(AbstractWidget widget) {
        if (widget instanceof EditBox) return "field";
        if (widget instanceof net.minecraft.client.gui.components.AbstractSliderButton) return "slider";
        if (widget instanceof net.minecraft.client.gui.components.AbstractButton) return "button";
        return "widget";
    }

    private static String gizmos() {
        List<Gizmos.Gizmo> gizmos = minecraft.levelRenderer.frameGizmos();
        if (gizmos.isEmpty()) return "no gizmos";
        StringBuilder out = new StringBuilder(gizmos.size() + " gizmos:");
        for (Gizmos.Gizmo gizmo : gizmos) out.append("\n  ").append(gizmo.describe());
        return out.toString();
    }

    private static String png(String file) {
        if (file.isEmpty()) throw new IllegalArgumentException("png needs a file name");
        Path path = Path.of(file);
        if (!path.isAbsolute()) path = minecraft.gameDirectory.toPath().resolve(path);
        FramePainter.write(minecraft, path);
        return "saved " + path;
    }
}
