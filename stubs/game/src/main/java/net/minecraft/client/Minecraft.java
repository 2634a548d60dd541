// Stand-in for Minecraft's Minecraft client class (the game is not served by any registry).
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.Services;
import net.minecraft.server.players.ProfileResolver;
import net.minecraft.world.phys.HitResult;

/**
 * The client: window, options, font, HUD and screen, the world as the client sees it, and the
 * client loop. One tick runs handed-over tasks, moves the player while the forward key is held,
 * lets the server part tick, finds what the player looks at, ticks the screen and fires the end
 * tick event. A frame extracts the world for the render events and draws HUD and screen.
 */
public class Minecraft {
    /** Blocks the player moves per tick while the forward key is held (walking speed). */
    private static final double WALK_PER_TICK = 0.2158;
    private static final double REACH = 4.5;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private final Window window = new Window(1920, 1080, 2);
    private final User user;
    private final Services services = new Services(new MinecraftSessionService(), new ProfileResolver());
    private final SkinManager skinManager = new SkinManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private GuiGraphicsExtractor lastFrame;

    public Minecraft(File gameDirectory, User user) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        instance = this;
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public Services services() {
        return services;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** The multiplayer server joined (only its address is known), or null. */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData server) {
        this.currentServer = server;
    }

    /** The stand-in always plays on a (simulated) remote server, so there is no integrated one. */
    public IntegratedServer getSingleplayerServer() {
        return null;
    }

    /** Shows a screen (null closes it); the old one is told it was removed. */
    public void setScreen(Screen screen) {
        Screen old = gui.screen();
        if (old != null && old != screen) old.removed();
        gui.setScreen(screen);
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    /** Runs the task on the client thread at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick (1/20 s). */
    public void tick() {
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
        if (player != null && options.keyUp.isDown()) {
            double yaw = Math.toRadians(player.getYRot());
            standin.server.StandinServer.get().teleport(player.getX() - Math.sin(yaw) * WALK_PER_TICK, player.getY(),
                    player.getZ() + Math.cos(yaw) * WALK_PER_TICK);
        }
        standin.server.StandinServer.get().tick();
        hitResult = player == null ? null : standin.server.StandinServer.get().pick(REACH);
        gui.tick();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Draws one frame at the mouse position (GUI pixels) and keeps it as the last frame. */
    public GuiGraphicsExtractor render(int mouseX, int mouseY) {
        levelRenderer.beginFrame();
        if (player != null && level != null) {
            Camera camera = gameRenderer.mainCamera();
            camera.setup(player.getEyePosition(), player.getYRot(), player.getXRot(),
                    (float) window.getWidth() / window.getHeight());
            LevelRenderState state = new LevelRenderState();
            LevelExtractionEvents.END_EXTRACTION.invoker().endExtraction(new LevelExtractionContext(camera, state));
            LevelRenderEvents.BEFORE_GIZMOS.invoker().beforeGizmos(new LevelRenderContext(levelRenderer, state));
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (player != null) HudElementRegistry.extractAll(graphics, deltaTracker);
        Screen screen = gui.screen();
        if (screen != null) {
            graphics.nextStratum();
            graphics.setLayer("screen");
            screen.extractBackground(graphics, mouseX, mouseY, 0f);
            screen.extractRenderState(graphics, mouseX, mouseY, 0f);
        }
        graphics.finish(font);
        lastFrame = graphics;
        return graphics;
    }

    public GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }
}
