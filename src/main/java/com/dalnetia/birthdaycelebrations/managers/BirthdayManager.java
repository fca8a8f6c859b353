/*
 * Keeps each player's birthday, the years they claimed a present, and the date of the last
 * announcement in memory, and mirrors them to birthdays.yml in the plugin's data folder. loadData
 * must run first, because it sets the file and config that saveData writes through; until then
 * saveData does nothing. Every mutating method updates the maps and then rewrites the whole file
 * at once. Queries derive today's, a month's and upcoming birthdays from the map using the
 * server's local date. Static helpers convert month names and check day input.
 */
package com.dalnetia.birthdaycelebrations.managers;

import com.dalnetia.birthdaycelebrations.BirthdayCelebrations;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class BirthdayManager {

    private final BirthdayCelebrations plugin;
    /**
     * Assigned by loadData; while dataConfig is still null, saveData returns without writing.
     */
    private File                  dataFile;
    private FileConfiguration     dataConfig;

    // UUID -> {month, day}
    private final Map<UUID, int[]>    birthdays = new HashMap<>();
    // UUID -> set of claimed years
    private final Map<UUID, Set<Integer>> claims = new HashMap<>();
    /**
     * Holds whatever date string the caller passed to markAnnouncedToday; empty means nothing has
     * been recorded.
     */
    private String lastAnnouncementDate = "";

    public BirthdayManager(BirthdayCelebrations plugin) {
        this.plugin = plugin;
    }

    // Data loading
    public void loadData() {
        dataFile = new File(plugin.getDataFolder(), "birthdays.yml");
        if (!dataFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                // If creation fails, the error is logged and loading still continues.
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create birthdays.yml", e);
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // Clearing before reading makes a reload replace the in-memory data rather than merge with
        // it.
        birthdays.clear();
        claims.clear();

        if (dataConfig.isConfigurationSection("birthdays")) {
            for (String uuidStr : dataConfig.getConfigurationSection("birthdays").getKeys(false)) {
                try {
                    // A key that is not a valid UUID makes fromString throw, so that entry is
                    // logged and skipped while the rest still load. A missing month or day reads
                    // as 0.
                    UUID uuid  = UUID.fromString(uuidStr);
                    int  month = dataConfig.getInt("birthdays." + uuidStr + ".month");
                    int  day   = dataConfig.getInt("birthdays." + uuidStr + ".day");
                    birthdays.put(uuid, new int[]{month, day});
                } catch (Exception e) {
                    plugin.getLogger().warning("Could not load birthday for UUID: " + uuidStr);
                }
            }
        }

        if (dataConfig.isConfigurationSection("claims")) {
            for (String uuidStr : dataConfig.getConfigurationSection("claims").getKeys(false)) {
                try {
                    UUID         uuid  = UUID.fromString(uuidStr);
                    List<Integer> yearList = dataConfig.getIntegerList("claims." + uuidStr);
                    // Years go into a set, so a year listed twice in the file is kept once.
                    claims.put(uuid, new HashSet<>(yearList));
                } catch (Exception e) {
                    plugin.getLogger().warning("Could not load claims for UUID: " + uuidStr);
                }
            }
        }

        lastAnnouncementDate = dataConfig.getString("meta.last-announcement-date", "");
        plugin.getLogger().info("Loaded " + birthdays.size() + " birthdays.");
    }

    public void saveData() {
        if (dataConfig == null) return;

        // Deleting the section before refilling it means players removed from the map also
        // disappear from the file.
        dataConfig.set("birthdays", null);
        for (Map.Entry<UUID, int[]> entry : birthdays.entrySet()) {
            String uuidStr = entry.getKey().toString();
            dataConfig.set("birthdays." + uuidStr + ".month", entry.getValue()[0]);
            dataConfig.set("birthdays." + uuidStr + ".day",   entry.getValue()[1]);
        }

        dataConfig.set("claims", null);
        for (Map.Entry<UUID, Set<Integer>> entry : claims.entrySet()) {
            String uuidStr = entry.getKey().toString();
            dataConfig.set("claims." + uuidStr, new ArrayList<>(entry.getValue()));
        }

        dataConfig.set("meta.last-announcement-date", lastAnnouncementDate);

        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save birthdays.yml", e);
        }
    }

    // Birthday CRUD
    public boolean hasBirthday(UUID uuid) { return birthdays.containsKey(uuid); }

    public void setBirthday(UUID uuid, int month, int day) {
        birthdays.put(uuid, new int[]{month, day});
        saveData();
    }

    public void clearBirthday(UUID uuid) {
        // Claims are left untouched, so a player who removes and re-adds a birthday still counts
        // as having claimed that year.
        birthdays.remove(uuid);
        saveData();
    }

    /**
     * Returns the stored {month, day} array itself, or null when no birthday is set.
     */
    public int[] getBirthday(UUID uuid) { return birthdays.get(uuid); }

    // Claims
    public boolean hasClaimedThisYear(UUID uuid, int year) {
        Set<Integer> yearsClaimed = claims.get(uuid);
        return yearsClaimed != null && yearsClaimed.contains(year);
    }

    public void recordClaim(UUID uuid, int year) {
        // Creates the player's year set on their first claim; recording a year already present
        // changes nothing but still saves.
        claims.computeIfAbsent(uuid, k -> new HashSet<>()).add(year);
        saveData();
    }

    public void clearClaim(UUID uuid, int year) {
        Set<Integer> yearsClaimed = claims.get(uuid);
        if (yearsClaimed != null) {
            yearsClaimed.remove(year);
            // Removing an emptied set keeps saveData from writing an empty claims list for that
            // player.
            if (yearsClaimed.isEmpty()) claims.remove(uuid);
        }
        saveData();
    }

    // Announcement tracking
    public boolean hasAnnouncedToday(String todayStr)   { return lastAnnouncementDate.equals(todayStr); }
    /**
     * Saved at once so the date survives a restart later the same day.
     */
    public void    markAnnouncedToday(String todayStr)  { lastAnnouncementDate = todayStr; saveData(); }

    // Queries
    /** Returns all players whose birthday is today. */
    public List<UUID> getBirthdaysToday() {
        // A stored Feb 29 only matches in years that have that date.
        LocalDate today = LocalDate.now();
        int month = today.getMonthValue();
        int day   = today.getDayOfMonth();
        List<UUID> result = new ArrayList<>();
        for (Map.Entry<UUID, int[]> entry : birthdays.entrySet()) {
            int[] bd = entry.getValue();
            if (bd[0] == month && bd[1] == day) result.add(entry.getKey());
        }
        return result;
    }

    /** Returns all players whose birthday falls in the given month. */
    public List<UUID> getBirthdaysInMonth(int month) {
        List<UUID> result = new ArrayList<>();
        for (Map.Entry<UUID, int[]> entry : birthdays.entrySet()) {
            if (entry.getValue()[0] == month) result.add(entry.getKey());
        }
        return result;
    }

    /**
     * Returns upcoming birthdays sorted by days-until (soonest first).
     * Each entry: [UUID, month, day, daysUntil]
     */
    public List<Object[]> getUpcomingBirthdays(int days) {
        LocalDate today = LocalDate.now();
        List<Object[]> result = new ArrayList<>();

        for (Map.Entry<UUID, int[]> entry : birthdays.entrySet()) {
            int[] bd = entry.getValue();
            LocalDate bdThisYear;
            try {
                // A stored Feb 29 in a non-leap year makes LocalDate.of throw, so that player is
                // left out for that year.
                bdThisYear = LocalDate.of(today.getYear(), bd[0], bd[1]);
            } catch (Exception e) {
                continue; // invalid date (e.g. Feb 29 on non-leap year) — skip gracefully
            }
            // Past dates move to next year: on Dec 30 a Jan 2 birthday becomes next year's Jan 2,
            // 3 days away. A birthday today is not before today, so it stays with daysUntil 0.
            if (bdThisYear.isBefore(today)) bdThisYear = bdThisYear.plusYears(1);
            long daysUntil = ChronoUnit.DAYS.between(today, bdThisYear);
            // The limit is inclusive, so with days 7 entries from 0 through 7 days away are kept.
            if (daysUntil <= days) {
                result.add(new Object[]{entry.getKey(), bd[0], bd[1], (int) daysUntil});
            }
        }

        // Index 3 holds daysUntil as a boxed int, so it is unboxed for the comparison.
        result.sort(Comparator.comparingInt(a -> (int) a[3]));
        return result;
    }

    // Utility helpers
    /** Returns the full month name (e.g. "April") for a 1–12 value. */
    public static String monthName(int month) {
        // Month.of throws for a value outside 1–12.
        return Month.of(month).getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    /** Parses a month name or number into a 1–12 integer, or -1 if invalid. */
    public static int parseMonth(String input) {
        try {
            // Numeric input is decided here: "4" gives 4, while "13" gives -1 without trying the
            // names.
            int m = Integer.parseInt(input);
            return (m >= 1 && m <= 12) ? m : -1;
        } catch (NumberFormatException ignored) {}
        for (Month m : Month.values()) {
            // Accepts the enum name, the full English name or the short English name in any case,
            // so "APRIL", "april" and "Apr" all give 4.
            if (m.name().equalsIgnoreCase(input)
                    || m.getDisplayName(TextStyle.FULL, Locale.ENGLISH).equalsIgnoreCase(input)
                    || m.getDisplayName(TextStyle.SHORT, Locale.ENGLISH).equalsIgnoreCase(input)) {
                return m.getValue();
            }
        }
        return -1;
    }

    /** Returns true if the day is valid for the given month (using a leap year). */
    public static boolean isValidDate(int month, int day) {
        // A month outside 1–12 also makes LocalDate.of throw, so such input returns false as well.
        try {
            LocalDate.of(2024, month, day); // 2024 is a leap year, so Feb 29 is valid
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Exposes all stored birthdays as a read-only view. */
    public Map<UUID, int[]> getAllBirthdays() { return Collections.unmodifiableMap(birthdays); }
}
