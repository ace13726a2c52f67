/*
 * Sends chat completion requests to the endpoint in the plugin config and extracts a slash command
 * from the reply. getChatGPTResponse keeps one conversation for all callers. A fresh request
 * resets it to the system instruction, a follow-up appends to it, and each prompt and reply is
 * kept for the next follow-up. getChatGPTAnswer sends one user message without history. Both use
 * send, which rereads URL, key and model from the config on each call.
 */
package com.example.magiccommands;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.bukkit.configuration.file.FileConfiguration;

public class ChatGPTClient {

    private static final Map<String, String> SYSTEM_MESSAGE = Map.of("role", "system", "content",
            "Reply with one Minecraft command, starting with /, for the player's request. "
            + "Write {placeholder} for details it leaves out, such as coordinates.");
    /**
     * Group 1 is the text after a slash that either starts the reply or follows whitespace, up to
     * the end of that line; "day: /time set day" gives "time set day".
     */
    private static final Pattern COMMAND = Pattern.compile("(?:^|\\s)/(\\S.*)");

    private final MagicCommands plugin;
    private final List<Map<String, String>> conversation = new ArrayList<>();

    public ChatGPTClient(MagicCommands plugin) {
        this.plugin = plugin;
    }

    /**
     * Synchronized because all callers share the conversation list; if send throws, the user
     * message stays in the list with no reply after it.
     */
    public synchronized String getChatGPTResponse(String prompt, boolean isFollowUp) throws IOException {
        if (!isFollowUp) {
            conversation.clear();
            conversation.add(SYSTEM_MESSAGE);
        }
        conversation.add(Map.of("role", "user", "content", prompt));
        String reply = send(conversation);
        conversation.add(Map.of("role", "assistant", "content", reply));

        // Backticks are removed first so a command inside Markdown code quotes still matches; a
        // reply with no match gives an empty string.
        Matcher matcher = COMMAND.matcher(reply.replace("`", ""));
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    public String getChatGPTAnswer(String prompt) throws IOException {
        return send(List.of(Map.of("role", "user", "content", prompt))).trim();
    }

    private String send(List<Map<String, String>> messages) throws IOException {
        FileConfiguration config = plugin.getConfig();
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getString("api-url")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + config.getString("api-key"));
        try (OutputStream out = connection.getOutputStream()) {
            String body = new Gson().toJson(Map.of("model", config.getString("model"), "messages", messages));
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString();
        }
    }
}
