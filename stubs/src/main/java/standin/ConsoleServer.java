/*
 * The console of the server stand-in: run in a server folder, it loads every jar in plugins/, then
 * ticks 20 times a second and runs each line typed on standard input between two ticks:
 *   join <name> [op] | quit <name> | as <name> <command line> | tab <name> <partial command line>
 *   give <name> <MATERIAL> [amount] | inv <name> | stop (or the end of the input)
 * Any other line is typed by the console as a command.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ConsoleServer {

    private ConsoleServer() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.loadPlugins();
        System.out.println("[server] Done. Type a command, or stop.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            server.tick(1);
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    System.out.println("[server] Stopping the server");
                    server.stop();
                    System.exit(0);
                }
                try {
                    run(server, line);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            Thread.sleep(50);
        }
    }

    private static void run(Server server, String line) {
        if (line.isBlank()) return;
        // The end of the line stays as typed: "tab" completes an empty last word after a space.
        String[] words = line.stripLeading().split(" +", 3);
        String action = words[0];
        if (action.equals("join") && words.length > 1) {
            server.join(words[1], words.length > 2 && words[2].equals("op"));
            return;
        }
        if (!action.matches("quit|as|tab|give|inv") || words.length < 2) {
            server.dispatch(server.getConsoleSender(), words[0].startsWith("/") ? line.strip().substring(1) : line);
            return;
        }
        Player player = server.getPlayerExact(words[1]);
        if (player == null) {
            System.out.println("[server] " + words[1] + " is not online");
            return;
        }
        String rest = words.length > 2 ? words[2] : "";
        switch (action) {
            case "quit" -> server.quit(player.getName());
            case "as" -> server.dispatch(player, rest.startsWith("/") ? rest.substring(1) : rest);
            case "tab" -> System.out.println("[server] " + server.tabComplete(player, rest));
            case "give" -> {
                String[] item = rest.split(" +");
                player.getInventory().addItem(new ItemStack(Material.valueOf(item[0].toUpperCase()),
                        item.length > 1 ? Integer.parseInt(item[1]) : 1));
            }
            default -> {
                for (int slot = 0; slot < 36; slot++) {
                    ItemStack item = player.getInventory().getItem(slot);
                    if (item != null) System.out.println("[server] " + player.getName() + " slot " + slot + ": " + item);
                }
            }
        }
    }
}
