package com.dalnetia.birthdaycelebrations.managers;

import com.dalnetia.birthdaycelebrations.BirthdayCelebrations;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps the reward shulker box in memory. Setting it writes it straight to reward.yml.
 */
public class RewardManager {

    private final BirthdayCelebrations plugin;
    private File                  rewardFile;
    // null while no reward has been set
    private ItemStack             reward;

    public RewardManager(BirthdayCelebrations plugin) {
        this.plugin = plugin;
    }

    // Reward loading
    public void loadReward() {
        rewardFile = new File(plugin.getDataFolder(), "reward.yml");
        // A missing file or key leaves no reward set.
        reward = YamlConfiguration.loadConfiguration(rewardFile).getItemStack("reward");
    }

    public void saveReward(ItemStack item) {
        // A copy is kept so that later changes to the held item do not change the reward.
        reward = item.clone();
        FileConfiguration rewardConfig = new YamlConfiguration();
        rewardConfig.set("reward", reward);
        try {
            rewardConfig.save(rewardFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save reward.yml", e);
        }
    }

    public boolean hasReward() { return reward != null; }

    /** Returns true for a shulker box of any colour. */
    public boolean isShulkerBox(ItemStack item) {
        return item != null && item.getType().name().endsWith("SHULKER_BOX");
    }

    public boolean playerHasRoom(Player player) { return player.getInventory().firstEmpty() != -1; }

    /** Each claim gets its own copy, so the stored reward is never handed out itself. */
    public void deliverReward(Player player) {
        player.getInventory().addItem(reward.clone());
    }
}
