// Stand-in for the Caveman ranking server (the maker's server can't be had): keeps accounts, nicknames and scores in memory.
// Run: java stubs/RankingServer.java [port]   (default 8080)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RankingServer {
    private static final Charset ISO = StandardCharsets.ISO_8859_1;

    private record Best(long score, int stage, long order) {
    }

    private final Map<String, String> nicknames = new HashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, Best> bests = new HashMap<>();
    private final Map<String, String> countries = new HashMap<>();
    private long counter;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Ranking stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        RankingServer ranking = new RankingServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ranking::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            body = frame(answer(exchange.getRequestBody().readAllBytes()));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            body = ("Caveman games portal stand-in\n" + exchange.getRequestURI()).getBytes(ISO);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] answer(byte[] body) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            in.skipNBytes(3);
            int length = in.readInt();
            if (length < 0 || length > in.available()) {
                return reply(1);
            }
            byte[] plain = new byte[length];
            in.readFully(plain);
            return request(new DataInputStream(new ByteArrayInputStream(code(plain, -1))));
        } catch (IOException | RuntimeException e) {
            return reply(1);
        }
    }

    private byte[] request(DataInputStream in) throws IOException {
        in.readInt();
        int action = in.readShort();
        in.skipNBytes(3);
        String userName = str(in);
        str(in);
        str(in);
        String account = userName + "/" + in.readLong();
        return switch (action) {
            case 3 -> nicknames.containsKey(account) ? reply(4, str(nicknames.get(account))) : reply(0);
            case 1 -> register(account, in.readAllBytes());
            case 79 -> score(account, in);
            default -> reply(1);
        };
    }

    private byte[] register(String account, byte[] request) {
        if (nicknames.containsKey(account)) {
            return reply(4, str(nicknames.get(account)));
        }
        String raw = new String(request, ISO);
        if (!raw.matches("[A-Za-z0-9]{3,8}")) {
            return reply(2);
        }
        String nickname = raw.toUpperCase(Locale.ROOT);
        if (nickname.equals("ADMIN")) {
            return reply(5);
        }
        if (owners.containsKey(nickname)) {
            String base = nickname.substring(0, Math.min(7, nickname.length()));
            String suggestion = "";
            for (int digit = 1; digit <= 9 && suggestion.isEmpty(); digit++) {
                if (!owners.containsKey(base + digit)) {
                    suggestion = base + digit;
                }
            }
            return reply(3, str(suggestion));
        }
        nicknames.put(account, nickname);
        owners.put(nickname, account);
        return reply(0);
    }

    private byte[] score(String account, DataInputStream in) throws IOException {
        in.skipNBytes(3 + 8 + 4 + 4 + 4 + 1);
        byte[] device = new byte[in.readUnsignedByte()];
        in.readFully(device);
        long score = in.readInt();
        int stage = in.readInt();
        if (!nicknames.containsKey(account)) {
            return reply(7);
        }
        String code = new String(device, 0, Math.min(3, device.length), ISO).toUpperCase(Locale.ROOT);
        countries.put(account, (code + "---").substring(0, 3));
        Best best = bests.get(account);
        if (best == null || score > best.score()) {
            bests.put(account, new Best(score, stage, ++counter));
        }
        List<String> ranking = new ArrayList<>(bests.keySet());
        ranking.sort((a, b) -> {
            Best x = bests.get(a);
            Best y = bests.get(b);
            return x.score() != y.score() ? Long.compare(y.score(), x.score()) : Long.compare(x.order(), y.order());
        });
        int place = ranking.indexOf(account) + 1;
        List<String> rows = new ArrayList<>(ranking.subList(0, Math.min(5, ranking.size())));
        if (place > 5) {
            rows.add(account);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(rows.size());
        out.writeInt(place);
        for (String row : rows) {
            out.write(str(nicknames.get(row)));
            out.write(countries.getOrDefault(row, "---").getBytes(ISO));
            out.writeLong(bests.get(row).score());
            out.writeInt(bests.get(row).stage());
        }
        return reply(0, bytes.toByteArray());
    }

    private static byte[] reply(int status) {
        return reply(status, new byte[0]);
    }

    private static byte[] reply(int status, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).putInt(1 + data.length).put((byte) status).put(data).array();
    }

    private static byte[] frame(byte[] answer) {
        return ByteBuffer.allocate(7 + answer.length).put(new byte[] {5, 5, 5}).putInt(answer.length).put(code(answer, 1)).array();
    }

    private static byte[] code(byte[] bytes, int sign) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] + sign * (i * 7 + 13));
        }
        return result;
    }

    private static String str(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, ISO);
    }

    private static byte[] str(String text) {
        byte[] bytes = text.getBytes(ISO);
        return ByteBuffer.allocate(1 + bytes.length).put((byte) bytes.length).put(bytes).array();
    }
}
