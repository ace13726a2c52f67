// Stand-in for the chat completions API: refuses an empty key, else echoes the last message.
package chatapi;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

import com.google.gson.*;
import com.sun.net.httpserver.HttpServer;

public class ChatCompletionsServer {
    public static volatile JsonObject lastRequest;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            boolean refused = exchange.getRequestHeaders().getFirst("Authorization").replace("Bearer", "").isBlank();
            lastRequest = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), UTF_8)).getAsJsonObject();
            JsonArray messages = lastRequest.getAsJsonArray("messages");
            JsonObject reply = messages.get(messages.size() - 1).getAsJsonObject().deepCopy();
            reply.addProperty("role", "assistant");
            byte[] body = new Gson().toJson(Map.of("choices", List.of(Map.of("message", reply)))).getBytes(UTF_8);
            // A refused key gets a 401 with no body, where the real service sends a JSON error;
            // any non-blank key is accepted.
            exchange.sendResponseHeaders(refused ? 401 : 200, refused ? -1 : body.length);
            if (!refused) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
