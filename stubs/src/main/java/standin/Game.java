// The stand-in game: loads the mod as Forge does and plays an integrated server with one client, taking a player's
// actions from the console (one verb a line, see the README). Tests call the same methods the console calls.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.example.soundattract.SoundAttractionEvents;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public class Game {
    public final Path gameDir;
    public final MinecraftServer server;
    public final ServerLevel level;
    private final Commands commands = new Commands();
    private final Map<UUID, CompoundTag> savedPlayers = new HashMap<>();
    private ServerPlayer clientPlayer;

    public Game(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        IEventBus modBus = ModLoader.load(gameDir, "com.example.teammanagement");
        server = new MinecraftServer(gameDir.resolve("world"));
        level = server.m_129783_();
        ServerLifecycleHooks.setCurrentServer(server);
        // Commands are registered only once, when the game is built; Forge posts
        // RegisterCommandsEvent each time the server builds its command tree, reloads included.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        modBus.post(new RegisterKeyMappingsEvent());
        Minecraft.m_91087_().f_91073_ = new ClientLevel(level);
        SimpleChannel.setReceiver(new SimpleChannel.Receiver() {
            public ServerPlayer clientPlayer() { return clientPlayer; }
            public void otherPlayerReceived(ServerPlayer player, Object message) {
                System.out.println("[" + player.m_36316_().getName() + "] received " + message.getClass().getSimpleName());
            }
        });
        loadWorld();
    }

    // ==== Verbs ====

    public ServerPlayer login(String name, boolean op) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        ServerPlayer player = new ServerPlayer(server, level, profile);
        player.setPos(0.5, 64, 0.5);
        CompoundTag saved = savedPlayers.remove(profile.getId());
        if (saved != null) player.loadEntity(saved);
        if (op) server.m_6846_().op(profile);
        server.m_6846_().m_11314_().add(player);
        level.m_7967_(player);
        if (clientPlayer == null) {
            clientPlayer = player;
            Minecraft.m_91087_().f_91074_ = new AbstractClientPlayer(Minecraft.m_91087_().f_91073_, profile);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        syncClient();
        return player;
    }

    public LivingEntity spawn(String kind, String name, double x, double y, double z) {
        EntityType<?> type = EntityType.byName(kind);
        if (type == null || type == EntityType.PLAYER) throw new IllegalArgumentException("unknown kind " + kind);
        LivingEntity e = (LivingEntity) type.create(level);
        e.setCustomName(name);
        e.setPos(x, y, z);
        level.m_7967_(e);
        return e;
    }

    public int command(String who, String line) {
        CommandSourceStack source = who.equalsIgnoreCase("console") ? CommandSourceStack.console(server) : CommandSourceStack.player(player(who));
        return commands.run(source, line);
    }

    public void select(String player, int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("slot must be 0-8");
        player(player).selected = slot;
    }

    public void use(String playerName, String targetName) {
        ServerPlayer player = player(playerName);
        ItemStack stack = player.m_21205_();
        // Item use goes straight to the item here; in Forge the game first posts
        // PlayerInteractEvent.RightClickItem, or EntityInteract when there is a target, and a
        // handler that cancels it stops the use.
        if (targetName == null) stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        else stack.m_41720_().m_6880_(stack, player, living(targetName), InteractionHand.MAIN_HAND);
    }

    public void look(String player, double x, double y, double z) {
        player(player).lookAt(x, y, z);
        syncClient();
    }

    public void move(String name, double x, double y, double z) {
        entity(name).setPos(x, y, z);
        syncClient();
    }

    public void hurt(String attacker, String victim, float amount) {
        Entity a = entity(attacker);
        living(victim).hurt(new DamageSource(a, a), amount);
    }

    public void kill(String name) {
        living(name).hurt(new DamageSource(null, null), Float.MAX_VALUE);
    }

    public void block(int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                    level.setBlock(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_());
    }

    /** A noise that Sound Attract's mobs hear. */
    public void sound(double x, double y, double z) {
        SoundAttractionEvents.noise(level, x, y, z);
    }

    public void tick(int n) {
        // Server and client work run one after the other on the calling thread here; in Minecraft
        // an integrated server ticks on its own thread, apart from the client.
        for (int i = 0; i < n; i++) {
            server.countTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            for (ServerLevel l : server.m_129785_()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, l));
                l.tick();
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, l));
            }
            for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
                p.tick();
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            SimpleChannel.deliverQueued();
            syncClient();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            SimpleChannel.deliverQueued();
            render(); // the client draws frames between ticks too; what they draw is not printed
        }
    }

    /** The local client presses a key, by its mapping name without the key.teammanagement. prefix. */
    public void key(String name) {
        KeyMapping key = KeyMapping.byName("key.teammanagement." + name);
        if (key == null) throw new IllegalArgumentException("no key " + name);
        key.click();
    }

    /** Draws one client frame: HUD overlays in the game's order, each living entity the client sees, the open screen; returns what was drawn. */
    public List<String> render() {
        GuiGraphics.clearDrawn();
        GuiGraphics graphics = new GuiGraphics();
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, overlay.type()));
        }
        for (Entity e : Minecraft.m_91087_().f_91073_.m_104735_()) {
            if (e instanceof LivingEntity le && e != Minecraft.m_91087_().f_91074_) {
                PoseStack pose = new PoseStack();
                pose.m_252880_((float) e.m_20185_(), (float) e.m_20186_(), (float) e.m_20189_());
                MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(le, pose, MultiBufferSource.recording()));
            }
        }
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen != null) screen.m_88315_(graphics, 0, 0, 0f);
        return GuiGraphics.drawn();
    }

    /** The local client clicks the n-th button (1-based) of the open screen. */
    public void click(int n) {
        screen().pressButton(n);
    }

    /** The local client fills the n-th edit box (1-based) of the open screen. */
    public void type(int n, String text) {
        screen().typeInto(n, text);
    }

    private Screen screen() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) throw new IllegalArgumentException("no screen open");
        return screen;
    }

    public String list() {
        StringBuilder out = new StringBuilder();
        for (Entity e : level.allEntities()) {
            out.append(String.format(Locale.ROOT, "%s %s (%.1f, %.1f, %.1f)", e.m_7755_().getString(), e.m_6095_().id().m_135815_(),
                    e.m_20185_(), e.m_20186_(), e.m_20189_()));
            if (e instanceof LivingEntity le) {
                out.append(String.format(Locale.ROOT, " hp %.1f/%.1f", le.m_21223_(), le.m_21233_()));
                if (!le.effects().isEmpty()) out.append(" effects ").append(le.effects().values());
            }
            if (e instanceof Mob m) {
                out.append(" target ").append(m.m_5448_() == null ? "-" : m.m_5448_().m_7755_().getString());
                List<String> goals = new ArrayList<>();
                for (WrappedGoal w : m.f_21345_.m_148105_()) if (w.m_7620_()) goals.add(w.m_26015_().toString());
                for (WrappedGoal w : m.f_21346_.m_148105_()) if (w.m_7620_()) goals.add(w.m_26015_().toString());
                out.append(" goals ").append(goals);
            }
            PlayerTeam team = level.m_6188_().m_83500_(e.m_20149_());
            if (team != null) out.append(" team ").append(team.m_5758_()).append(" ").append(team.m_7414_());
            out.append(" data ").append(e.getPersistentData()).append('\n');
        }
        return out.toString();
    }

    /** Saves every entity and every SavedData under the game directory's world folder. */
    public void stop() throws IOException {
        // Every entity, players included, goes into one entities.dat file, whereas Minecraft keeps
        // each player's data and the chunks' entities in separate files.
        ListTag entities = new ListTag();
        for (Entity e : level.allEntities()) entities.add(e.saveEntity());
        CompoundTag root = new CompoundTag();
        root.m_128365_("entities", entities);
        root.writeFile(gameDir.resolve("world/entities.dat"));
        level.m_8895_().save();
    }

    private void loadWorld() throws IOException {
        Path file = gameDir.resolve("world/entities.dat");
        if (!Files.exists(file)) return;
        ListTag entities = CompoundTag.readFile(file).m_128437_("entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag tag = entities.m_128728_(i);
            EntityType<?> type = EntityType.byName(tag.m_128461_("kind"));
            if (type == EntityType.PLAYER) {
                savedPlayers.put(tag.m_128342_("uuid"), tag);
                continue;
            }
            Entity e = type.create(level);
            e.loadEntity(tag);
            level.m_7967_(e);
        }
    }

    // ==== Lookups ====

    public Entity entity(String name) {
        for (Entity e : level.allEntities()) if (e.m_7755_().getString().equalsIgnoreCase(name)) return e;
        throw new IllegalArgumentException("no entity named " + name);
    }

    public LivingEntity living(String name) {
        if (entity(name) instanceof LivingEntity le) return le;
        throw new IllegalArgumentException(name + " is not living");
    }

    public ServerPlayer player(String name) {
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) throw new IllegalArgumentException("no player named " + name);
        return p;
    }

    private void syncClient() {
        AbstractClientPlayer local = Minecraft.m_91087_().f_91074_;
        // The local player copies the server player only where this is called, not from network
        // packets as in Minecraft.
        if (local != null && clientPlayer != null) local.mirror(clientPlayer);
    }

    // ==== Console ====

    /** Runs one console line; false after `stop`. */
    public boolean run(String line) throws IOException {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] a = line.split("\\s+");
        try {
            if (a.length > 1 && a[1].startsWith("/")) {
                command(a[0], line.substring(line.indexOf('/')));
                return true;
            }
            switch (a[0]) {
                case "login" -> login(a[1], a.length > 2 && a[2].equals("op"));
                case "spawn" -> spawn(a[1], a[2], d(a[3]), d(a[4]), d(a[5]));
                case "select" -> select(a[1], Integer.parseInt(a[2]));
                case "use" -> use(a[1], a.length > 2 ? a[2] : null);
                case "look" -> look(a[1], d(a[2]), d(a[3]), d(a[4]));
                case "move" -> move(a[1], d(a[2]), d(a[3]), d(a[4]));
                case "hurt" -> hurt(a[1], a[2], Float.parseFloat(a[3]));
                case "kill" -> kill(a[1]);
                case "sound" -> sound(d(a[1]), d(a[2]), d(a[3]));
                case "block" -> {
                    int[] c = new int[6];
                    for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(a[1 + (a.length > 4 ? i : i % 3)]);
                    block(c[0], c[1], c[2], c[3], c[4], c[5]);
                }
                case "key" -> key(a[1]);
                case "render" -> render().forEach(System.out::println);
                case "fps" -> Minecraft.m_91087_().setFps(Integer.parseInt(a[1]));
                case "click" -> click(Integer.parseInt(a[1]));
                case "type" -> type(Integer.parseInt(a[1]), a.length > 2 ? line.split("\\s+", 3)[2] : "");
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "list" -> System.out.print(list());
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> System.out.println("error: unknown verb " + a[0]);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("error: missing arguments in '" + line + "'");
        } catch (IllegalArgumentException e) {
            System.out.println("error: " + e.getMessage());
        }
        return true;
    }

    private static double d(String s) { return Double.parseDouble(s); }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");
        Game game = new Game(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!game.run(line)) break;
        }
    }
}
