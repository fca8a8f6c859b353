/*
 * Handles the /birthday command and its tab completion for players and admins. With no arguments,
 * a player sees their stored date, and during their birthday month they receive the reward shulker
 * once per calendar year. Named subcommands go to separate handlers, and each handler does its own
 * permission and sender checks and parses its own arguments. Each handler then updates
 * BirthdayManager or RewardManager and replies using config messages from the plugin. Add, set and
 * clear also post an embed through the webhook helper built in the constructor.
 */
package com.dalnetia.birthdaycelebrations.commands;

import com.dalnetia.birthdaycelebrations.BirthdayCelebrations;
import com.dalnetia.birthdaycelebrations.managers.BirthdayManager;
import com.dalnetia.birthdaycelebrations.managers.RewardManager;
import com.dalnetia.birthdaycelebrations.utils.DiscordWebhook;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import static com.dalnetia.birthdaycelebrations.BirthdayCelebrations.colorize;

/**
 * BirthdayCommand - Handles /birthday
 *
 * Subcommands:
 *   /birthday                                - Player views their birthday status or claims their present
 *                                              during their birthday month
 *   /birthday add <month> <day>              - Player sets their own birthday (first time only)
 *   /birthday set <player> <month> <day>     - Admin sets another player's birthday
 *   /birthday clear <player>                 - Admin clears a birthday
 *   /birthday clearclaim <player> <year>     - Admin allows re-claim for a year
 *   /birthday setreward                      - Admin sets the reward shulker (hold one)
 *   /birthday upcoming                       - Admin views upcoming birthdays
 *   /birthday reload                         - Admin reloads config
 */
public class BirthdayCommand implements CommandExecutor, TabCompleter {

    private final BirthdayCelebrations plugin;
    private final BirthdayManager birthdayManager;
    private final RewardManager rewardManager;
    private final DiscordWebhook webhook;

    public BirthdayCommand(BirthdayCelebrations plugin, BirthdayManager birthdayManager, RewardManager rewardManager) {
        this.plugin = plugin;
        this.birthdayManager = birthdayManager;
        this.rewardManager = rewardManager;
        this.webhook = new DiscordWebhook(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // A bare command is for players only; console gets a plain-text refusal without the
        // prefix.
        if (args.length == 0) {
            // /birthday with no args - in birthday month, claim present; otherwise show status
            if (!(sender instanceof Player player)) {
                sender.sendMessage("This command can only be used by players.");
                return true;
            }
            handleStatusOrClaim(player);
            return true;
        }

        // Lowercasing makes subcommand names case-insensitive. Anything unrecognised shows help,
        // and onCommand always returns true so Bukkit never prints the descriptor usage text.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "add" -> handleAdd(sender, args);
            case "set" -> handleAdminSet(sender, args);
            case "clear" -> handleClear(sender, args);
            case "clearclaim" -> handleClearClaim(sender, args);
            case "setreward" -> handleSetReward(sender);
            case "upcoming" -> handleUpcoming(sender);
            case "reload" -> handleReload(sender);
            default -> sendHelp(sender);
        }

        return true;
    }

    /**
     * Status/claim handler for /birthday with no args.
     * If it is their birthday month and they haven't claimed this year -> claim.
     * Otherwise -> show a status message.
     */
    private void handleStatusOrClaim(Player player) {
        UUID uuid = player.getUniqueId();

        if (!birthdayManager.hasBirthday(uuid)) {
            player.sendMessage(plugin.getPrefix() + plugin.getMessage("birthday-no-birthday"));
            return;
        }

        // Index 0 holds the month and index 1 the day. The month is 1-based, since it is compared
        // with LocalDate.getMonthValue (1–12).
        int[] bd = birthdayManager.getBirthday(uuid);
        int birthdayMonth = bd[0];
        int birthdayDay = bd[1];

        // The date comes from the server's default time zone. The claim window is the whole
        // calendar month, and the day is only displayed: a birthday of April 4 can claim any day
        // from April 1 to April 30.
        LocalDate today = LocalDate.now();
        int currentMonth = today.getMonthValue();
        int year = today.getYear();

        String bdStr = BirthdayManager.monthName(birthdayMonth) + " " + birthdayDay;
        player.sendMessage(plugin.getPrefix() + colorize("&eYour birthday is set to &d" + bdStr + "&e."));

        if (currentMonth != birthdayMonth) {
            player.sendMessage(plugin.getPrefix() + colorize(
                    "&7Your birthday present is available during &d" + BirthdayManager.monthName(birthdayMonth) + "&7."));
            return;
        }

        // Claims are keyed by calendar year, so a claim in April blocks further claims until the
        // following April.
        if (birthdayManager.hasClaimedThisYear(uuid, year)) {
            player.sendMessage(plugin.getPrefix() + plugin.getMessage("birthday-already-claimed"));
            return;
        }

        // The reward and inventory-room checks come before delivery, so a claim is never recorded
        // when nothing could be handed over.
        if (!rewardManager.hasReward()) {
            player.sendMessage(plugin.getPrefix() + plugin.getMessage("birthday-claim-no-shulker"));
            return;
        }

        if (!rewardManager.playerHasRoom(player)) {
            player.sendMessage(plugin.getPrefix() + plugin.getMessage("birthday-claim-no-room"));
            return;
        }

        // Deliver the reward
        rewardManager.deliverReward(player);
        // The claim is recorded only after deliverReward returns, and with the same year value
        // used in the hasClaimed check above.
        birthdayManager.recordClaim(uuid, year);

        player.sendMessage(plugin.getPrefix() + plugin.getMessage("birthday-claimed"));
        // Sent to every online player, not just the claimer.
        Bukkit.broadcastMessage(plugin.getPrefix()
                + colorize("&d" + player.getName() + " &ehas claimed their birthday present! &c\uD83C\uDF82 Happy Birthday!"));
    }

    private void handleAdd(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return;
        }

        // The player-only check comes first, so console always gets the player-only message
        // regardless of permissions.
        if (!sender.hasPermission("birthday.use")) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("no-permission"));
            return;
        }

        UUID uuid = player.getUniqueId();

        // Already has birthday - don't allow re-setting
        if (birthdayManager.hasBirthday(uuid)) {
            player.sendMessage(plugin.getPrefix() + plugin.getMessage("birthday-already-set"));
            return;
        }

        // Need at least month + day
        if (args.length < 3) {
            player.sendMessage(plugin.getPrefix() + colorize(
                    "&cUsage: &e/birthday add <month> <day> &7— Example: /birthday add April 4"));
            return;
        }

        // parseMonth signals an unrecognised month with -1, which is checked right after.
        int month = BirthdayManager.parseMonth(args[1]);
        if (month == -1) {
            player.sendMessage(plugin.getPrefix() + plugin.getMessage("invalid-date"));
            return;
        }

        int day;
        try {
            day = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getPrefix() + plugin.getMessage("invalid-date"));
            return;
        }

        // The month and day range check is left to isValidDate, and all three failure paths send
        // the same invalid-date message.
        if (!BirthdayManager.isValidDate(month, day)) {
            player.sendMessage(plugin.getPrefix() + plugin.getMessage("invalid-date"));
            return;
        }

        birthdayManager.setBirthday(uuid, month, day);
        String monthName = BirthdayManager.monthName(month);

        // Placeholders are filled as pairs, as in getMessage: %month% becomes the full month name
        // and %day% the number.
        player.sendMessage(plugin.getPrefix() + plugin.getMessage("birthday-set",
                "%month%", monthName, "%day%", String.valueOf(day)));

        // Discord embed
        webhook.sendEmbed(
                "\uD83C\uDF82 Birthday Set",
                "**" + player.getName() + "** has set their birthday to **" + monthName + " " + day + "**.",
                0x57F287
        );

        plugin.getLogger().info(player.getName() + " set their birthday to " + monthName + " " + day);
    }

    private void handleAdminSet(CommandSender sender, String[] args) {
        // /birthday set <player> <month> <day>
        if (!sender.hasPermission("birthday.admin")) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("no-permission"));
            return;
        }

        // Arguments are expected as set, player, month, day, in indices 0–3.
        if (args.length < 4) {
            sender.sendMessage(plugin.getPrefix() + colorize(
                    "&cUsage: &e/birthday set <player> <month> <day> &7— Example: /birthday set Alex April 4"));
            return;
        }

        // The typed name is kept as a fallback label, and it is replaced below when the server
        // knows a stored name for the resolved UUID.
        UUID targetUUID = resolvePlayer(args[1]);
        String targetName = args[1];

        if (targetUUID == null) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("player-not-found"));
            return;
        }

        // Use Bukkit's resolved name if available for cleaner output
        OfflinePlayer op = Bukkit.getOfflinePlayer(targetUUID);
        // getName can be null for a UUID the server has no name for, so the typed name remains in
        // that case.
        if (op.getName() != null) targetName = op.getName();

        int month = BirthdayManager.parseMonth(args[2]);
        if (month == -1) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("invalid-date"));
            return;
        }

        int day;
        try {
            day = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("invalid-date"));
            return;
        }

        if (!BirthdayManager.isValidDate(month, day)) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("invalid-date"));
            return;
        }

        // Read before setBirthday overwrites it, so the replies and embed can say "updated" or
        // "set" correctly.
        boolean wasAlreadySet = birthdayManager.hasBirthday(targetUUID);
        birthdayManager.setBirthday(targetUUID, month, day);
        String monthName = BirthdayManager.monthName(month);
        String action = wasAlreadySet ? "updated" : "set";

        sender.sendMessage(plugin.getPrefix() + colorize(
                "&aBirthday " + action + " for &e" + targetName + " &ato &d" + monthName + " " + day + "&a."));

        // Notify the player if they're online
        Player targetOnline = Bukkit.getPlayer(targetUUID);
        // Only an online target is told directly; offline targets learn nothing until they check
        // with /birthday.
        if (targetOnline != null) {
            targetOnline.sendMessage(plugin.getPrefix() + colorize(
                    "&eAn admin has " + action + " your birthday to &d" + monthName + " " + day + "&e."));
        }

        // Discord log
        webhook.sendEmbed(
                "\uD83C\uDF82 Birthday " + (wasAlreadySet ? "Updated" : "Set") + " by Admin",
                "**" + sender.getName() + "** has " + action + " **" + targetName + "'s** birthday to **"
                        + monthName + " " + day + "**.",
                0xFFA500
        );

        plugin.getLogger().info(sender.getName() + " " + action + " birthday for " + targetName + " to " + monthName + " " + day);
    }

    private void handleClear(CommandSender sender, String[] args) {
        if (!sender.hasPermission("birthday.admin")) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("no-permission"));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getPrefix() + colorize("&cUsage: &e/birthday clear <player>"));
            return;
        }

        UUID targetUUID = resolvePlayer(args[1]);
        String targetName = args[1];

        if (targetUUID == null) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("player-not-found"));
            return;
        }

        OfflinePlayer op = Bukkit.getOfflinePlayer(targetUUID);
        if (op.getName() != null) targetName = op.getName();

        // Returns early when nothing is stored, so no webhook embed or log line is produced for a
        // no-op clear.
        if (!birthdayManager.hasBirthday(targetUUID)) {
            sender.sendMessage(plugin.getPrefix() + colorize(
                    "&e" + targetName + " &cdoes not have a birthday set."));
            return;
        }

        birthdayManager.clearBirthday(targetUUID);
        sender.sendMessage(plugin.getPrefix() + plugin.getMessage("birthday-cleared", "%player%", targetName));

        webhook.sendEmbed(
                "\uD83D\uDDD1\uFE0F Birthday Cleared",
                "**" + targetName + "'s** birthday has been cleared by **" + sender.getName() + "**.",
                0xFF0000
        );

        plugin.getLogger().info(sender.getName() + " cleared the birthday for " + targetName);
    }

    private void handleClearClaim(CommandSender sender, String[] args) {
        if (!sender.hasPermission("birthday.admin")) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("no-permission"));
            return;
        }

        if (args.length < 3) {
            sender.sendMessage(plugin.getPrefix() + colorize("&cUsage: &e/birthday clearclaim <player> <year>"));
            return;
        }

        UUID targetUUID = resolvePlayer(args[1]);
        String targetName = args[1];

        if (targetUUID == null) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("player-not-found"));
            return;
        }

        OfflinePlayer op = Bukkit.getOfflinePlayer(targetUUID);
        if (op.getName() != null) targetName = op.getName();

        int year;
        try {
            // Any integer is accepted as the year, and clearClaim runs whether or not a claim
            // exists for it.
            year = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getPrefix() + colorize("&cInvalid year."));
            return;
        }

        // Unlike add, set and clear, this subcommand sends no webhook embed.
        birthdayManager.clearClaim(targetUUID, year);
        sender.sendMessage(plugin.getPrefix() + plugin.getMessage("claim-cleared",
                "%player%", targetName, "%year%", String.valueOf(year)));

        plugin.getLogger().info(sender.getName() + " cleared " + year + " claim for " + targetName);
    }

    private void handleSetReward(CommandSender sender) {
        // Permission is checked before the player check, so console without the admin permission
        // sees the no-permission message.
        if (!sender.hasPermission("birthday.admin")) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("no-permission"));
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return;
        }

        // The main-hand item is the only one considered, and isShulkerBox decides whether it
        // qualifies before it is saved.
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!rewardManager.isShulkerBox(held)) {
            player.sendMessage(plugin.getPrefix() + plugin.getMessage("reward-must-hold-shulker"));
            return;
        }

        rewardManager.saveReward(held);
        player.sendMessage(plugin.getPrefix() + plugin.getMessage("reward-set"));
        plugin.getLogger().info(player.getName() + " updated the birthday reward shulker.");
    }

    private void handleUpcoming(CommandSender sender) {
        if (!sender.hasPermission("birthday.admin")) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("no-permission"));
            return;
        }

        // Each entry is an Object array of {UUID, month, day, days until}, and they are printed in
        // the order getUpcomingBirthdays returns them.
        List<Object[]> upcoming = birthdayManager.getUpcomingBirthdays(30);

        if (upcoming.isEmpty()) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("no-upcoming"));
            return;
        }

        sender.sendMessage(plugin.getPrefix() + colorize("&e&lUpcoming Birthdays (next 30 days):"));
        for (Object[] entry : upcoming) {
            UUID uuid = (UUID) entry[0];
            int month = (int) entry[1];
            int day = (int) entry[2];
            int daysUntil = (int) entry[3];

            String name = getPlayerName(uuid);
            String monthName = BirthdayManager.monthName(month);
            // A value of 0 prints TODAY and 1 prints tomorrow; any other value prints "in N days",
            // e.g. 12 becomes "in 12 days".
            String daysStr = daysUntil == 0 ? "&c&lTODAY!" : daysUntil == 1 ? "&etomorrow" : "&ein " + daysUntil + " days";

            sender.sendMessage(colorize("  &d" + name + " &7— &f" + monthName + " " + day + " &7(" + daysStr + "&7)"));
        }
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("birthday.admin")) {
            sender.sendMessage(plugin.getPrefix() + plugin.getMessage("no-permission"));
            return;
        }
        // Delegates to reloadPlugin, which reloads config, birthday data and the reward and
        // restarts the daily task.
        plugin.reloadPlugin();
        sender.sendMessage(plugin.getPrefix() + colorize("&aBirthdayCelebrations reloaded."));
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(colorize("&d&lBirthday Celebrations &8| &7plugins.example"));
        sender.sendMessage(colorize("  &e/birthday &7— Check your birthday status or claim present"));
        sender.sendMessage(colorize("  &e/birthday add <month> <day> &7— Set your birthday"));
        // Admin lines appear only for senders holding birthday.admin, matching the checks in the
        // handlers.
        if (sender.hasPermission("birthday.admin")) {
            sender.sendMessage(colorize("  &e/birthday set <player> <month> <day> &7— Set a birthday for another player"));
            sender.sendMessage(colorize("  &e/birthday clear <player> &7— Clear a player's birthday"));
            sender.sendMessage(colorize("  &e/birthday clearclaim <player> <year> &7— Clear a year's claim"));
            sender.sendMessage(colorize("  &e/birthday setreward &7— Set reward shulker (hold it)"));
            sender.sendMessage(colorize("  &e/birthday upcoming &7— View birthdays in next 30 days"));
            sender.sendMessage(colorize("  &e/birthday reload &7— Reload config and data"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, "add" is always offered and admin subcommands only with
        // permission. Matching is a case-insensitive prefix test: an admin typing "cl" gets clear
        // and clearclaim.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(Arrays.asList("add"));
            if (sender.hasPermission("birthday.admin")) {
                subs.addAll(Arrays.asList("set", "clear", "clearclaim", "setreward", "upcoming", "reload"));
            }
            List<String> result = new ArrayList<>();
            for (String s : subs) {
                if (s.startsWith(args[0].toLowerCase())) result.add(s);
            }
            return result;
        }

        // /birthday add <month>
        if (args.length == 2 && args[0].equalsIgnoreCase("add")) {
            List<String> months = Arrays.asList("January","February","March","April","May","June",
                    "July","August","September","October","November","December");
            List<String> result = new ArrayList<>();
            for (String m : months) {
                if (m.toLowerCase().startsWith(args[1].toLowerCase())) result.add(m);
            }
            return result;
        }

        // /birthday set <player> <month>
        if (args.length == 3 && sender.hasPermission("birthday.admin") && args[0].equalsIgnoreCase("set")) {
            List<String> months = Arrays.asList("January","February","March","April","May","June",
                    "July","August","September","October","November","December");
            List<String> result = new ArrayList<>();
            for (String m : months) {
                if (m.toLowerCase().startsWith(args[2].toLowerCase())) result.add(m);
            }
            return result;
        }

        // /birthday set|clear|clearclaim <player>
        if (args.length == 2 && sender.hasPermission("birthday.admin")) {
            if (args[0].equalsIgnoreCase("clear") || args[0].equalsIgnoreCase("clearclaim") || args[0].equalsIgnoreCase("set")) {
                List<String> names = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) names.add(p.getName());
                }
                return names;
            }
        }

        // /birthday clearclaim <player> <year>
        if (args.length == 3 && args[0].equalsIgnoreCase("clearclaim")) {
            // Suggests the current and previous year without prefix filtering or a permission
            // check.
            int thisYear = LocalDate.now().getYear();
            return Arrays.asList(String.valueOf(thisYear), String.valueOf(thisYear - 1));
        }

        // An empty list, unlike null, keeps Bukkit from falling back to its default list of online
        // player names.
        return Collections.emptyList();
    }

    /**
     * Resolves a player name to a UUID, checking both online and offline players.
     */
    private UUID resolvePlayer(String name) {
        // An exact match among online players is tried first.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();

        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        // A name is rejected only when the server has no record of that player joining and they
        // are not online, so unknown names resolve to null instead of an unused UUID.
        if (!offline.hasPlayedBefore() && !offline.isOnline()) return null;
        return offline.getUniqueId();
    }

    private String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        String name = offline.getName();
        // When no name is known, the first eight characters of the UUID string (the part before
        // the first hyphen) serve as a short label.
        return (name != null) ? name : uuid.toString().substring(0, 8);
    }
}
