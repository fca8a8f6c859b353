/*
 * Schedules a repeating check that, once per calendar day at or after a configured local time,
 * takes today's birthdays from BirthdayManager, joins the players' names into one phrase and
 * announces it through a Discord webhook and an in-game broadcast. start must be called before
 * anything runs, and stop cancels the scheduled task. The task handle is the only state kept here,
 * while the once-per-day flag lives in BirthdayManager, keyed by the ISO date string.
 */
package com.dalnetia.birthdaycelebrations.tasks;

import com.dalnetia.birthdaycelebrations.BirthdayCelebrations;
import com.dalnetia.birthdaycelebrations.managers.BirthdayManager;
import com.dalnetia.birthdaycelebrations.utils.DiscordWebhook;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class DailyBirthdayTask {

    private final BirthdayCelebrations plugin;
    private final BirthdayManager birthdayManager;
    private final DiscordWebhook webhook;
    /**
     * Null until start is called, which is why stop checks it before cancelling.
     */
    private BukkitTask task;

    // Run check every minute; fire once per day per configured time
    private static final long CHECK_INTERVAL_TICKS = 20L * 60L; // 1 minute

    public DailyBirthdayTask(BirthdayCelebrations plugin, BirthdayManager birthdayManager) {
        this.plugin = plugin;
        this.birthdayManager = birthdayManager;
        this.webhook = new DiscordWebhook(plugin);
    }

    public void start() {
        // The first run comes after 200 ticks (about ten seconds at 20 ticks per second), then
        // every 1200 ticks.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::check, 20L * 10L, CHECK_INTERVAL_TICKS);
        plugin.getLogger().info("Daily birthday task started (checking every minute).");
    }

    public void stop() {
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
    }

    private void check() {
        // Get current time in server timezone
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        LocalDate today = now.toLocalDate();
        String todayStr = today.format(DateTimeFormatter.ISO_LOCAL_DATE);

        // Parse announcement time (e.g., "08:30")
        String timeStr = plugin.getConfig().getString("announcement-time", "08:30");
        LocalTime announcementTime;
        try {
            // A value that is not two-digit hours and minutes, such as "8:30", falls back to 08:30
            // instead of stopping the task.
            announcementTime = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm"));
        } catch (Exception e) {
            plugin.getLogger().warning("Invalid announcement-time in config: " + timeStr + ". Defaulting to 08:30.");
            announcementTime = LocalTime.of(8, 30);
        }

        // Check if it's time to announce
        LocalTime nowTime = now.toLocalTime();
        // Any minute from the configured time until midnight qualifies, so a restart or skipped
        // run after that time still announces the same day.
        if (nowTime.isBefore(announcementTime)) {
            return; // Not yet time
        }

        // Check if already announced today
        if (birthdayManager.hasAnnouncedToday(todayStr)) {
            return; // Already done
        }

        // Mark as announced
        birthdayManager.markAnnouncedToday(todayStr);

        // Get birthdays today
        List<UUID> birthdayPeople = birthdayManager.getBirthdaysToday();
        // The day was already marked above, so an empty list, or anything failing below, is not
        // retried until the next date.
        if (birthdayPeople.isEmpty()) {
            return; // Nobody today
        }

        // Build announcement names
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < birthdayPeople.size(); i++) {
            UUID uuid = birthdayPeople.get(i);
            String name = getNameFromUUID(uuid);
            if (i > 0) {
                // Commas go between names and "and" before the last one: [A, B, C] gives "A, B and
                // C", two names give "A and B", and one name gives just "A".
                names.append(i == birthdayPeople.size() - 1 ? " and " : ", ");
            }
            names.append(name);
        }

        String namesStr = names.toString();
        String embedTitle = "🎂 Happy Birthday!";
        String embedDescription = "Today is **" + namesStr + "'s** birthday! 🎉\nWish them a happy birthday in-game!";

        // Send webhook
        webhook.sendBirthdayAnnouncement("@everyone", embedTitle, embedDescription);

        // Broadcast in-game
        String inGameMsg = plugin.getPrefix() + BirthdayCelebrations.colorize("&eToday is &d" + namesStr + "&e's birthday! Wish them a happy birthday! &c&l🎂");
        // The broadcast is sent on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(inGameMsg));

        plugin.getLogger().info("Birthday announcement fired for: " + namesStr);
    }

    private String getNameFromUUID(UUID uuid) {
        Player onlinePlayer = Bukkit.getPlayer(uuid);
        if (onlinePlayer != null) {
            return onlinePlayer.getName();
        }
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        String name = offlinePlayer.getName();
        // When the server has no name on record, the first eight characters of the UUID string
        // (its first group) are used instead.
        return name != null ? name : uuid.toString().substring(0, 8);
    }
}
