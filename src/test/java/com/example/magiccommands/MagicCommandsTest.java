/*
 * Runs the plugin end to end against a local fake chat API and the stub server, both shared by all
 * tests. The fake API returns the last message sent as its reply, so each test's chat line stands
 * for the model's answer the plugin should act on. Setup starts the fake API, deletes any saved
 * config, adds a plugin named WorldEdit, enables the plugin and points its config at the fake API.
 */
package com.example.magiccommands;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;

import chatapi.ChatCompletionsServer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.*;

class MagicCommandsTest {
    static final Path CONFIG = Path.of("plugins/MagicCommands/config.yml");
    static final Server server = new Server();
    static MagicCommands plugin;

    @BeforeAll
    static void enable() throws Exception {
        // Port 0 has the system pick a free port, which is then read back from the bound address.
        int port = ChatCompletionsServer.start(0).getAddress().getPort();
        Files.deleteIfExists(CONFIG);
        server.plugins.add(() -> "WorldEdit");
        plugin = (MagicCommands) server.enable();
        plugin.getConfig().set("api-url", "http://localhost:" + port + "/v1/chat/completions");
        plugin.getConfig().set("api-key", "test");
    }

    static String say(Player player, String command, String line) throws Exception {
        server.dispatchCommand(player, command);
        server.chat(player, line);
        return player.received.get(player.received.size() - 1);
    }

    @Test
    void enableSavesConfig() throws Exception {
        assertTrue(Files.readString(CONFIG).matches("(?s)api-key.*model.*installed-plugins: WorldEdit\n"));
    }

    @Test
    void magicRunsTheCommand() throws Exception {
        say(new Player("a"), "magic", "day: `/time set day`");
        assertTrue(server.gameCommands.contains("time set day"));
        assertTrue(say(new Player("b"), "magic", "hi").contains("did not contain a valid command"));
    }

    @Test
    void placeholderAndFollowUp() throws Exception {
        Player player = new Player("c");
        say(player, "magic", "go: /tp {placeholder}");
        say(player, "magic", "no, /tp @s {placeholder}");
        // Four messages are the system instruction, the first prompt, its reply and the second
        // prompt, so the second line was sent as a follow-up.
        assertEquals(4, ChatCompletionsServer.lastRequest.getAsJsonArray("messages").size());
        server.chat(player, "1 2 3");
        assertTrue(server.gameCommands.contains("tp @s 1 2 3"));
    }

    @Test
    void spellIsSuggestedNotRun() throws Exception {
        assertTrue(say(new Player("d"), "magicspell", "fly: /fly").contains("\"suggest_command\",\"value\":\"/fly\""));
        assertFalse(server.gameCommands.contains("fly"));
    }

    @Test
    void questionIsAnswered() throws Exception {
        assertTrue(say(new Player("e"), "magicquestion", "Why?").matches("§9\\[MagicAnswer] §rAssume .* Question: Why\\?"));
    }

    @Test
    void refusedKeyFails() throws Exception {
        // A blank key gets a 401 from the fake API; the key is restored before asserting so later
        // tests still reach it.
        plugin.getConfig().set("api-key", "");
        String message = say(new Player("f"), "magic", "day: /time set day");
        plugin.getConfig().set("api-key", "test");
        assertTrue(message.endsWith("Failed to communicate with the API."));
    }
}
