/*
 * Stand-in for Bukkit's Server, and no Minecraft server: it loads plug-ins (plugin.yml, main class,
 * commands, permissions), keeps the players, runs commands and tab completion, and counts ticks
 * for the scheduler, so that a plug-in's own code runs for real. standin.ConsoleServer and the
 * tests drive it.
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    // Every player who ever joined, and those online now.
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    // "Asynchronous" tasks run in line on the ticking thread, like the others.
    private final BukkitScheduler scheduler = new BukkitScheduler() {
        public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 1, 0); }
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, period); }
        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(task, 1, 0); }
    };

    /** Starts a server in this folder; plug-ins keep their data in its plugins/ folder. */
    public Server(File folder) throws IOException {
        this.folder = folder;
        Bukkit.setServer(this);
        // There is no network here: bStats is switched off before any plug-in starts it.
        File bStats = new File(folder, "plugins/bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
    }

    /** Loads and enables every jar in the plugins/ folder. */
    public void loadPlugins() throws Exception {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Loads the plug-in whose plugin.yml this class loader holds, registers its commands and permissions, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, spec) ->
                commands.put(name.toLowerCase(), new PluginCommand(name,
                        spec == null ? "" : String.valueOf(spec.getOrDefault("usage", "")))));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((name, spec) -> {
            if (spec != null && Boolean.TRUE.equals(spec.get("default"))) defaultPermissions.add(name);
        });
        plugins.add(plugin);
        System.out.println("[server] Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + description.getName(), e);
            plugin.setEnabled(false);
        }
        return plugin;
    }

    /** Disables the plug-ins, the last loaded first, and drops every task. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) plugins.get(i).setEnabled(false);
        tasks.clear();
    }

    /** Advances this many ticks, running each task that is due. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (BukkitTask task : new ArrayList<>(tasks)) {
                if (task.runIfDue(currentTick)) tasks.remove(task);
            }
        }
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** A player joins; one who joined before comes back with the same inventory. */
    public Player join(String name, boolean op) {
        Player player = players.computeIfAbsent(OfflinePlayer.offlineUuid(name), uuid -> new Player(name, uuid));
        if (op) player.setOp(true);
        if (online.put(player.getUniqueId(), player) == null) {
            System.out.println("[server] " + name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        return player;
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player != null) online.remove(player.getUniqueId());
    }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    public Player getPlayer(UUID uuid) { return online.get(uuid); }

    public Player getPlayerExact(String name) { return named(online.values(), name); }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = named(players.values(), name);
        return player != null ? player : new OfflinePlayer(name, OfflinePlayer.offlineUuid(name));
    }

    private static Player named(Collection<Player> players, String name) {
        for (Player player : players) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = players.get(uuid);
        return player != null ? player : new OfflinePlayer(null, uuid);
    }

    public boolean hasPlayedBefore(UUID uuid) { return players.containsKey(uuid); }

    public int broadcastMessage(String message) {
        online.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    /** Runs a command line typed without its slash; an unknown command is answered as Bukkit does. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions offered for a partly typed command line, whose last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || words.length < 2) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** True for a permission whose default in a plugin.yml is true. */
    public boolean hasDefaultPermission(String permission) { return defaultPermissions.contains(permission); }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    /** The text without its colour codes. */
    public static String stripColor(String text) { return text.replaceAll("\u00a7.", ""); }
}
