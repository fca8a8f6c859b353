/*
 * Starts and stops the birthday plugin. On enable it creates the birthday and reward managers and
 * loads their stored data. It then wires one BirthdayCommand as both executor and tab completer,
 * registers the join listener and starts the daily task. The command, listener and task all
 * receive the same manager instances. reloadPlugin re-reads config and data and replaces the daily
 * task, and onDisable stops the task and saves birthday data. The message helpers read text under
 * "messages." in config and turn & color codes into section-sign codes.
 */
package com.dalnetia.birthdaycelebrations;

import com.dalnetia.birthdaycelebrations.commands.BirthdayCommand;
import com.dalnetia.birthdaycelebrations.listeners.PlayerJoinListener;
import com.dalnetia.birthdaycelebrations.managers.BirthdayManager;
import com.dalnetia.birthdaycelebrations.managers.RewardManager;
import com.dalnetia.birthdaycelebrations.tasks.DailyBirthdayTask;

import java.util.logging.Logger;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * BirthdayCelebrations - Main plugin class for Birthday Celebrations.
 *
 * Features:
 * - Players set their birthday (month/day) once via /birthday add
 * - During their birthday month they can run /birthday to claim a reward shulker
 * - Admin can view upcoming birthdays via /birthday upcoming
 * - Admin can set the reward shulker via /birthday setreward (hold a shulker)
 * - Discord webhook for birthday events
 */
public class BirthdayCelebrations extends JavaPlugin {

    /**
     * Set at the start of onEnable, so getInstance returns null until the plugin has been enabled.
     */
    private static BirthdayCelebrations instance;
    private BirthdayManager birthdayManager;
    private RewardManager rewardManager;
    private DailyBirthdayTask dailyBirthdayTask;
    private Logger pluginLogger;

    @Override
    public void onEnable() {
        instance = this;
        pluginLogger = getLogger();

        int pluginId = 31113;
        new Metrics(this, pluginId);

        // Runs before the managers are built so a config file exists on disk before anything reads
        // from it.
        saveDefaultConfig();

        birthdayManager = new BirthdayManager(this);
        rewardManager = new RewardManager(this);

        // Loading happens only after both managers exist, and before the command, listener and
        // task are handed the managers.
        birthdayManager.loadData();
        rewardManager.loadReward();

        BirthdayCommand birthdayCommand = new BirthdayCommand(this, birthdayManager, rewardManager);
        getCommand("birthday").setExecutor(birthdayCommand);
        getCommand("birthday").setTabCompleter(birthdayCommand);

        getServer().getPluginManager().registerEvents(
                new PlayerJoinListener(this, birthdayManager), this);

        dailyBirthdayTask = new DailyBirthdayTask(this, birthdayManager);
        dailyBirthdayTask.start();

        pluginLogger.info("BirthdayCelebrations v" + getDescription().getVersion() + " enabled! | plugins.example");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows an enable which stopped before these fields
        // were assigned.
        if (dailyBirthdayTask != null) dailyBirthdayTask.stop();
        if (birthdayManager != null) birthdayManager.saveData();
        pluginLogger.info("BirthdayCelebrations disabled.");
    }

    public static BirthdayCelebrations getInstance() { return instance; }

    public BirthdayManager getBirthdayManager() { return birthdayManager; }
    public RewardManager getRewardManager() { return rewardManager; }

    /**
     * Config is reloaded first so the managers and the new task see fresh values. The old task is
     * stopped before its replacement starts so two never run at once, and no task is created here
     * if none existed.
     */
    public void reloadPlugin() {
        reloadConfig();
        birthdayManager.loadData();
        rewardManager.loadReward();
        if (dailyBirthdayTask != null) {
            dailyBirthdayTask.stop();
            dailyBirthdayTask = new DailyBirthdayTask(this, birthdayManager);
            dailyBirthdayTask.start();
        }
    }

    public String getPrefix() {
        return colorize(getConfig().getString("messages.prefix", "&d[Birthday] &r"));
    }

    public String getMessage(String key) {
        // A missing key yields visible "Message not found: key" text instead of null, so callers
        // can concatenate the result without checks.
        String msg = getConfig().getString("messages." + key, "&cMessage not found: " + key);
        return colorize(msg);
    }

    public String getMessage(String key, String... replacements) {
        String msg = getMessage(key);
        // Replacements come in search/replace pairs, and a trailing unpaired value is ignored. For
        // example, ("birthday-set", "%month%", "April", "%day%", "4") swaps %month% for April,
        // then %day% for 4. This runs after colorize, so & in replacement values stays literal.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            msg = msg.replace(replacements[i], replacements[i + 1]);
        }
        return msg;
    }

    public static String colorize(String text) {
        // Every ampersand is converted, including any meant as plain text.
        return text.replace('&', '\u00a7');
    }
}
