package com.dalnetia.birthdaycelebrations.utils;

import com.dalnetia.birthdaycelebrations.BirthdayCelebrations;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;

/**
 * Posts birthday events to the Discord webhook in config.yml (discord.webhook-url). An empty
 * address sends nothing.
 */
public class DiscordWebhook {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final int ANNOUNCEMENT_COLOR = 0xEB459E;

    private final BirthdayCelebrations plugin;

    public DiscordWebhook(BirthdayCelebrations plugin) {
        this.plugin = plugin;
    }

    public void sendEmbed(String title, String description, int color) {
        send("{\"embeds\":[" + embed(title, description, color) + "]}");
    }

    public void sendBirthdayAnnouncement(String content, String title, String description) {
        send("{\"content\":" + quote(content) + ",\"embeds\":[" + embed(title, description, ANNOUNCEMENT_COLOR) + "]}");
    }

    private void send(String json) {
        // Read at each send, so that /birthday reload takes a new address.
        String url = plugin.getConfig().getString("discord.webhook-url", "");
        if (url.isBlank()) return;
        // Sent off the main thread; a failure is only logged, so the command or task goes on.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
                        .header("Content-Type", "application/json; charset=UTF-8")
                        .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                        .build();
                int status = HTTP.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                if (status >= 300) plugin.getLogger().warning("Discord webhook answered HTTP " + status);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not send the Discord webhook: " + e);
            }
        });
    }

    private static String embed(String title, String description, int color) {
        return "{\"title\":" + quote(title) + ",\"description\":" + quote(description) + ",\"color\":" + color + "}";
    }

    /** A JSON string: quotes, backslashes and control characters escaped; other text as it is. */
    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"' -> json.append("\\\"");
                case '\\' -> json.append("\\\\");
                case '\n' -> json.append("\\n");
                default -> json.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return json.append('"').toString();
    }
}
