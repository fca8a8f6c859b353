/*
 * Exercises the plug-in end to end: each test builds a Server on a fresh temporary folder, loads
 * the plug-in from the test class path, then types commands as players or the console and checks
 * the messages, files, inventories and webhook bodies that come back. Scheduled work, the
 * plug-in's asynchronous webhook posts included, runs only when a test calls server.tick, in line
 * on the test thread. restart stops the server and builds a new one on the same folder, so only
 * what the plug-in wrote to disk survives.
 */
package com.dalnetia.birthdaycelebrations;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DiscordStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job of the plug-in, loaded by the server stand-in as its console loads it. */
class BirthdayCelebrationsTest {

    private static final LocalDate TODAY = LocalDate.now();
    /**
     * Month and day as numbers, such as "4 4" for April 4, the numeric form that the set command
     * accepts beside month names.
     */
    private static final String TODAY_ARGS = TODAY.getMonthValue() + " " + TODAY.getDayOfMonth();

    /**
     * JUnit gives each test an empty folder, so config.yml, reward.yml and the stored birthdays
     * always start from nothing.
     */
    @TempDir
    File folder;
    private Server server;
    private BirthdayCelebrations plugin;
    /**
     * Written by the local HTTP server's own threads while the test thread reads it, hence a
     * thread-safe list.
     */
    private final List<String> webhookBodies = new CopyOnWriteArrayList<>();
    private HttpServer discord;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder);
        plugin = (BirthdayCelebrations) server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        server.stop();
        if (discord != null) discord.stop(0);
    }

    private void restart() throws Exception {
        // The new Server keeps no players from the old one, so anyone who joins after this comes
        // back with an empty inventory.
        stop();
        start();
    }

    /** Types the command line as the sender and returns what it was sent meanwhile. */
    private String run(CommandSender sender, String line) {
        List<String> messages = sender instanceof Player player ? player.getMessages() : server.getConsoleSender().getMessages();
        // Cleared first, so the result holds only the replies to this one command.
        messages.clear();
        server.dispatch(sender, line);
        return String.join("\n", messages);
    }

    private String console(String line) { return run(server.getConsoleSender(), line); }

    private void pointWebhookAtStandIn() throws Exception {
        // The URL is built from the port the local server reports, and each captured entry holds
        // the request path, a space, then the body.
        discord = DiscordStandIn.start(0, webhookBodies::add);
        // Set in memory only; send reads the address on every post, so the next post already goes
        // here.
        plugin.getConfig().set("discord.webhook-url", "http://127.0.0.1:" + discord.getAddress().getPort() + "/api/webhooks/1/token");
    }

    /** An admin sets a shulker box as the reward and Alex's birthday to today. */
    private Player alexWithBirthdayTodayAndReward() {
        Player admin = server.join("Admin", true);
        admin.getInventory().addItem(new ItemStack(Material.PINK_SHULKER_BOX));
        run(admin, "birthday setreward");
        Player alex = server.join("Alex", false);
        console("birthday set Alex " + TODAY_ARGS);
        return alex;
    }

    @Test
    void enableWritesConfigAndRestartKeepsBirthdays() throws Exception {
        assertTrue(new File(folder, "plugins/BirthdayCelebrations/config.yml").isFile());
        run(server.join("Alex", false), "birthday add April 4");
        restart();
        assertTrue(run(server.join("Alex", false), "birthday").contains("Your birthday is set to April 4."));
    }

    @Test
    void addSetsOwnBirthdayOnceAndRejectsBadDates() {
        Player alex = server.join("Alex", false);
        assertTrue(run(alex, "birthday add Smarch 4").contains("Invalid date."));
        assertTrue(run(alex, "birthday add April 31").contains("Invalid date."));
        assertTrue(run(alex, "birthday add April four").contains("Invalid date."));
        // assertEquals rather than contains proves that a lower-case short month name gives
        // exactly one reply.
        assertEquals("[Birthday] Your birthday has been set to April 4!", run(alex, "birthday add apr 4"));
        assertTrue(run(alex, "birthday add May 5").contains("already set"));
        assertTrue(console("birthday add May 5").contains("only be used by players"));
    }

    @Test
    void claimDeliversTheRewardOncePerYear() throws Exception {
        Player alex = server.join("Alex", false);
        assertTrue(console("birthday").contains("only be used by players"));
        assertTrue(run(alex, "birthday").contains("You have not set your birthday yet."));
        // Month.plus wraps, so in December this picks January.
        Month next = TODAY.getMonth().plus(1);
        console("birthday set Alex " + next.getValue() + " 1");
        assertTrue(run(alex, "birthday").contains("available during " + next.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + "."));
        console("birthday set Alex " + TODAY_ARGS);
        assertTrue(run(alex, "birthday").contains("No birthday present has been set up yet."));

        alexWithBirthdayTodayAndReward();
        // The reward must come back from reward.yml, and Alex comes back from the restart with an
        // empty inventory.
        restart();
        alex = server.join("Alex", false);
        // The test counts on 36 dirt items filling every slot, so firstEmpty answers -1 and the
        // claim is refused.
        for (int i = 0; i < 36; i++) alex.getInventory().addItem(new ItemStack(Material.DIRT));
        assertTrue(run(alex, "birthday").contains("Your inventory is full."));
        // Freeing slot 7 leaves it as the only empty slot, which is why the box is expected there.
        alex.getInventory().setItem(7, null);
        String claimed = run(alex, "birthday");
        assertTrue(claimed.contains("Your present is in your inventory."));
        assertTrue(server.getConsoleSender().getMessages().contains("[Birthday] Alex has claimed their birthday present! \uD83C\uDF82 Happy Birthday!"));
        assertEquals(Material.PINK_SHULKER_BOX, alex.getInventory().getItem(7).getType());
        assertTrue(run(alex, "birthday").contains("already claimed"));
    }

    @Test
    void adminSetsAndUpdatesBirthdays() {
        Player alex = server.join("Alex", false);
        assertTrue(run(server.join("Bob", false), "birthday set Alex May 5").contains("You do not have permission"));
        assertTrue(console("birthday set Nobody May 5").contains("never joined"));
        assertTrue(console("birthday set Alex May 32").contains("Invalid date."));
        // getOfflinePlayer matches names without regard to case, so "alex" resolves to Alex and
        // the reply uses the stored spelling.
        assertEquals("[Birthday] Birthday set for Alex to May 5.", console("birthday set alex May 5"));
        assertTrue(alex.getMessages().contains("[Birthday] An admin has set your birthday to May 5."));
        // A second set on a player who already has a birthday reports "updated" rather than "set".
        assertEquals("[Birthday] Birthday updated for Alex to June 6.", console("birthday set Alex 6 6"));
    }

    @Test
    void adminClearsBirthday() {
        Player alex = server.join("Alex", false);
        run(alex, "birthday add April 4");
        assertEquals("[Birthday] Cleared the birthday of Alex.", console("birthday clear Alex"));
        assertTrue(console("birthday clear Alex").contains("Alex does not have a birthday set."));
        assertTrue(run(alex, "birthday").contains("You have not set your birthday yet."));
    }

    @Test
    void clearClaimLetsPlayerClaimAgain() {
        Player alex = alexWithBirthdayTodayAndReward();
        run(alex, "birthday");
        assertTrue(console("birthday clearclaim Alex this-year").contains("Invalid year."));
        assertEquals("[Birthday] Cleared the " + TODAY.getYear() + " claim of Alex.", console("birthday clearclaim Alex " + TODAY.getYear()));
        assertTrue(run(alex, "birthday").contains("Your present is in your inventory."));
        // The first claim filled slot 0 of the empty inventory, so the second claim lands in slot
        // 1.
        assertEquals(Material.PINK_SHULKER_BOX, alex.getInventory().getItem(1).getType());
    }

    @Test
    void setRewardNeedsShulkerInHand() {
        Player admin = server.join("Admin", true);
        assertTrue(console("birthday setreward").contains("only be used by players"));
        assertTrue(run(server.join("Bob", false), "birthday setreward").contains("You do not have permission"));
        admin.getInventory().addItem(new ItemStack(Material.DIAMOND));
        assertTrue(run(admin, "birthday setreward").contains("Hold a shulker box"));
        // Replacing slot 0 swaps the diamond for a box, on the expectation that slot 0 is the held
        // slot.
        admin.getInventory().setItem(0, new ItemStack(Material.SHULKER_BOX));
        assertTrue(run(admin, "birthday setreward").contains("is now the birthday present"));
        assertTrue(new File(folder, "plugins/BirthdayCelebrations/reward.yml").isFile());
    }

    @Test
    void upcomingListsSoonestFirst() {
        assertTrue(console("birthday upcoming").contains("No birthdays in the next 30 days."));
        server.join("Alex", false);
        server.join("Bob", false);
        server.join("Cid", false);
        LocalDate tomorrow = TODAY.plusDays(1);
        LocalDate later = TODAY.plusDays(40);
        console("birthday set Cid " + later.getMonthValue() + " " + later.getDayOfMonth());
        console("birthday set Bob " + tomorrow.getMonthValue() + " " + tomorrow.getDayOfMonth());
        console("birthday set Alex " + TODAY_ARGS);
        String[] lines = console("birthday upcoming").split("\n");
        // A header line plus Alex and Bob; Cid, 40 days off, is past the 30-day window.
        assertEquals(3, lines.length);
        assertTrue(lines[1].contains("Alex") && lines[1].endsWith("(TODAY!)"));
        assertTrue(lines[2].contains("Bob") && lines[2].endsWith("(tomorrow)"));
    }

    @Test
    void reloadUsesChangedConfig() throws Exception {
        File config = new File(folder, "plugins/BirthdayCelebrations/config.yml");
        // Only the file on disk changes, so the new prefix can only show up through the reload.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("&d[Birthday] &r", "&6[Party] &r"));
        assertTrue(run(server.join("Bob", false), "birthday reload").contains("You do not have permission"));
        assertTrue(console("birthday reload").contains("BirthdayCelebrations reloaded."));
        // Commands must keep working after reload.
        assertTrue(console("birthday").contains("only be used by players"));
        // The console drops colour codes, so its line starts with the bare prefix.
        assertTrue(console("birthday upcoming").startsWith("[Party] "));
    }

    @Test
    void helpForUnknownSubcommandShowsAdminLinesToAdminsOnly() {
        String player = run(server.join("Bob", false), "birthday what");
        assertTrue(player.contains("/birthday add <month> <day>"));
        assertFalse(player.contains("/birthday setreward"));
        assertTrue(console("birthday what").contains("/birthday setreward"));
    }

    @Test
    void tabCompletion() {
        Player bob = server.join("Bob", false);
        Player admin = server.join("Admin", true);
        // tabComplete splits with a limit of -1, so the trailing space yields an empty last word
        // that every subcommand matches, and Bob may use only "add".
        assertEquals(List.of("add"), server.tabComplete(bob, "birthday "));
        assertEquals(List.of("set", "setreward"), server.tabComplete(admin, "birthday se"));
        assertEquals(List.of("June", "July"), server.tabComplete(bob, "birthday add ju"));
        assertEquals(List.of("March", "May"), server.tabComplete(admin, "birthday set Bob ma"));
        // Only Admin has joined with a name starting with "a"; Bob gets nothing for this admin
        // subcommand.
        assertEquals(List.of("Admin"), server.tabComplete(admin, "birthday clear a"));
        assertEquals(List.of(), server.tabComplete(bob, "birthday clear a"));
        assertEquals(List.of(String.valueOf(TODAY.getYear()), String.valueOf(TODAY.getYear() - 1)),
                server.tabComplete(admin, "birthday clearclaim Bob "));
    }

    @Test
    void joinGreetsByBirthday() {
        Player alex = server.join("Alex", false);
        // The hint is expected only after a delay, so ticks must pass before it is checked.
        server.tick(100);
        assertTrue(alex.getMessages().contains("[Birthday] Example: /birthday add April 4"));

        alexWithBirthdayTodayAndReward();
        server.join("Bob", false);
        console("birthday set Bob " + TODAY_ARGS);
        // After quit, the next join puts Alex back into the online map, so a new join event fires;
        // joining while online fires none.
        server.quit("Alex");
        server.tick(40);
        server.join("Alex", false);
        server.tick(140);
        assertTrue(alex.getMessages().containsAll(List.of("[Birthday] Today is Bob's birthday! Wish them a happy birthday! \uD83C\uDF82",
                "[Birthday] Happy Birthday, Alex! \uD83C\uDF82 We hope you have an amazing day!",
                "[Birthday] You have a birthday present waiting! Type /birthday to claim it!")));
    }

    @Test
    void dailyAnnouncementFiresOnceADay() throws Exception {
        pointWebhookAtStandIn();
        plugin.getConfig().set("announcement-time", "00:00");
        server.join("Alex", false);
        console("birthday set Alex " + TODAY_ARGS);
        // Runs the post queued by the set command, so the clears below leave only what the daily
        // announcement sends.
        server.tick(1);
        webhookBodies.clear();
        server.getConsoleSender().getMessages().clear();
        server.tick(200);
        assertEquals(List.of("[Birthday] Today is Alex's birthday! Wish them a happy birthday! \uD83C\uDF82"),
                server.getConsoleSender().getMessages());
        // The color 15418782 is ANNOUNCEMENT_COLOR 0xEB459E in decimal, and quote writes the
        // newline as the two characters backslash and n.
        assertEquals(List.of("/api/webhooks/1/token {\"content\":\"@everyone\",\"embeds\":[{\"title\":\"\uD83C\uDF82 Happy Birthday!\","
                + "\"description\":\"Today is **Alex's** birthday! \uD83C\uDF89\\nWish them a happy birthday in-game!\",\"color\":15418782}]}"),
                webhookBodies);
        // A further 1200 ticks must not fire the announcement or the post again.
        server.tick(1200);
        assertEquals(1, server.getConsoleSender().getMessages().size());
        assertEquals(1, webhookBodies.size());
    }

    @Test
    void addPostsEmbedAndWebhookFailureOnlyWarns() throws Exception {
        pointWebhookAtStandIn();
        run(server.join("Alex", false), "birthday add April 4");
        server.tick(1);
        assertEquals(List.of("/api/webhooks/1/token {\"embeds\":[{\"title\":\"\uD83C\uDF82 Birthday Set\","
                + "\"description\":\"**Alex** has set their birthday to **April 4**.\",\"color\":5763719}]}"), webhookBodies);

        List<String> warnings = new CopyOnWriteArrayList<>();
        // Captures the plug-in's log messages so that the failed post can be checked.
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.getConfig().set("discord.webhook-url", "http://127.0.0.1:" + discord.getAddress().getPort() + "/closed");
        // Stopping the server leaves the address with no listener, so the send throws and the
        // catch only logs a warning; clearing the field keeps stop from stopping it twice.
        discord.stop(0);
        discord = null;
        // The command still answers normally, because the post happens later in a scheduled task.
        assertEquals("[Birthday] Your birthday has been set to May 5!", run(server.join("Bob", false), "birthday add May 5"));
        server.tick(1);
        assertTrue(warnings.stream().anyMatch(warning -> warning.startsWith("Could not send the Discord webhook")));
    }
}
