/*
 * Sends delayed chat notices to each player who joins, using the birthdays and claims held by
 * BirthdayManager. On join it reads two delays from the plugin config and schedules up to three
 * tasks. The first prompts the player to set a birthday if none is stored. The second lists
 * everyone whose birthday is today, with a personal greeting and present reminder when that
 * includes the joining player. The third reminds the player about a present on the other days of
 * their birthday month. Each task rechecks that the player is still online, because it runs after
 * the delay.
 */
package com.dalnetia.birthdaycelebrations.listeners;

import com.dalnetia.birthdaycelebrations.BirthdayCelebrations;
import com.dalnetia.birthdaycelebrations.managers.BirthdayManager;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final BirthdayCelebrations plugin;
    private final BirthdayManager     birthdayManager;

    public PlayerJoinListener(BirthdayCelebrations plugin, BirthdayManager birthdayManager) {
        this.plugin          = plugin;
        this.birthdayManager = birthdayManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Config values are in seconds, and multiplying by 20 turns them into Bukkit ticks, so the
        // default 5 becomes 100 ticks and the default 7 becomes 140.
        int noBirthdayDelay  = plugin.getConfig().getInt("messages.join-no-birthday-delay", 5) * 20;
        int birthdayTodayDelay = plugin.getConfig().getInt("messages.join-birthday-today-delay", 7) * 20;

        // Prompt players who haven't set their birthday
        if (!birthdayManager.hasBirthday(uuid)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    player.sendMessage(plugin.getPrefix() + BirthdayCelebrations.colorize(
                        "&eHey! You haven't set your birthday yet. Use &a/birthday add <month> <day> &eto set it!"));
                    player.sendMessage(plugin.getPrefix() + BirthdayCelebrations.colorize(
                        "&7Example: &f/birthday add April 4"));
                }
            }, noBirthdayDelay);
        }

        // Announce today's birthdays, including the joining player's own
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            List<UUID> todayBirthdays = birthdayManager.getBirthdaysToday();
            if (todayBirthdays.isEmpty()) return;

            StringBuilder others  = new StringBuilder();
            boolean isOwnBirthday = false;
            int count = 0;

            for (UUID bdUUID : todayBirthdays) {
                // The joining player's own entry is kept out of the name list and handled by the
                // personal greeting below.
                if (bdUUID.equals(uuid)) { isOwnBirthday = true; continue; }
                String name = getPlayerName(bdUUID);
                // Picks the separator before every name after the first. Subtracting the joiner's
                // own entry from the size gives the number of other names, and only the last of
                // those gets " and ". With others A, B and C, count 1 gives ", " and count 2 gives
                // " and ", producing "A, B and C".
                if (count > 0) others.append(count == todayBirthdays.size() - (todayBirthdays.contains(uuid) ? 1 : 0) - 1 ? " and " : ", ");
                others.append(name);
                count++;
            }

            if (count > 0) {
                player.sendMessage(plugin.getPrefix() + BirthdayCelebrations.colorize(
                    "&eToday is &d" + others + "&e's birthday! Wish them a happy birthday! &c\uD83C\uDF82"));
            }

            if (isOwnBirthday) {
                // Announce to the player
                player.sendMessage(plugin.getPrefix() + BirthdayCelebrations.colorize(
                    "&d&lHappy Birthday, " + player.getName() + "! &r&e\uD83C\uDF82 We hope you have an amazing day!"));

                // Show unclaimed present notice
                if (LocalDate.now().getMonthValue() == birthdayManager.getBirthday(uuid)[0]
                        && !birthdayManager.hasClaimedThisYear(uuid, LocalDate.now().getYear())) {
                    player.sendMessage(plugin.getPrefix() + BirthdayCelebrations.colorize(
                        "&aYou have a birthday present waiting! Type &e/birthday &ato claim it!"));
                }
            }
        }, birthdayTodayDelay);

        // Present-available notice for non-birthday-today players whose birthday month matches
        if (birthdayManager.hasBirthday(uuid)) {
            int[] bd = birthdayManager.getBirthday(uuid);
            int birthdayMonth  = bd[0];
            int currentMonth   = LocalDate.now().getMonthValue();
            int currentDay     = LocalDate.now().getDayOfMonth();
            int year           = LocalDate.now().getYear();

            // The birthday day itself is excluded because the birthday-today task already sends
            // its own present notice on that day.
            if (currentMonth == birthdayMonth && currentDay != bd[1]
                    && !birthdayManager.hasClaimedThisYear(uuid, year)) {
                // Reuses the shorter no-birthday delay. It cannot collide with the
                // set-your-birthday prompt, which only runs when no birthday is stored.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) {
                        player.sendMessage(plugin.getPrefix() + BirthdayCelebrations.colorize(
                            "&aIt's your birthday month! \uD83C\uDF89 Type &e/birthday &ato claim your present!"));
                    }
                }, noBirthdayDelay);
            }
        }
    }

    /**
     * Prefers the online player's name, then the server's recorded offline name, and falls back to
     * the first 8 characters of the UUID string when no name is on record.
     */
    private String getPlayerName(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) return p.getName();
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        String name = op.getName();
        return name != null ? name : uuid.toString().substring(0, 8);
    }
}
