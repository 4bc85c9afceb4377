/*
 * A stand-in for the push server, for the tests and the example: not the real server. It frames packets as the
 * layout comment of src/main/c/ecar_push.c says and answers login (1), heartbeat (2), bind (4), unbind (5),
 * send (6) and state (22) with the fields that EcarPushClient reads. Start it alone with main(port).
 */
package pushserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class PushServer implements Closeable {
    // Message ids and cids, unique across restarts in one JVM
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final ServerSocket serverSocket;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> groupUids = new ConcurrentHashMap<>();
    /** One line for each packet received and sent, as printed */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private class Connection {
        final Socket socket;
        String sys, uid, cid = "";

        Connection(Socket socket) {
            this.socket = socket;
        }
    }

    public PushServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "PushServer").start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Connection c : connections) {
            c.socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Connection c = new Connection(serverSocket.accept());
                connections.add(c);
                new Thread(() -> serve(c), "PushServer-connection").start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Connection c) {
        try (DataInputStream in = new DataInputStream(c.socket.getInputStream())) {
            while (true) {
                in.readInt();
                byte cmd = in.readByte();
                in.readLong();
                byte[] cid = new byte[in.readInt()];
                in.readFully(cid);
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                String json = new String(body, StandardCharsets.UTF_8);
                print("recv " + cmd + " " + new String(cid, StandardCharsets.UTF_8) + " " + json);
                answer(c, cmd, GSON.fromJson(json, Map.class));
            }
        } catch (IOException e) {
            connections.remove(c);
        }
    }

    @SuppressWarnings("unchecked")
    private void answer(Connection c, byte cmd, Map<String, Object> request) throws IOException {
        Map<String, Object> reply = new HashMap<>();
        switch (cmd) {
            case 1:
                for (Connection other : connections) {
                    if (other != c && Objects.equals(request.get("_sys"), other.sys) && Objects.equals(request.get("_uid"), other.uid)) {
                        send(other, 19, Collections.singletonMap("_uid", other.uid), IDS.incrementAndGet());
                        other.socket.close();
                    }
                }
                c.sys = (String) request.get("_sys");
                c.uid = (String) request.get("_uid");
                c.cid = "cid-" + IDS.incrementAndGet();
                reply.put("_cid", c.cid);
                reply.put("_serverTime", System.currentTimeMillis());
                send(c, 17, reply, IDS.incrementAndGet());
                break;
            case 2:
                reply.put("_serverTime", System.currentTimeMillis());
                send(c, 18, reply, IDS.incrementAndGet());
                break;
            case 4:
            case 5:
                boolean changed = false;
                for (String gid : split(request.get("_gids"))) {
                    Set<String> uids = groupUids.computeIfAbsent(gid, g -> ConcurrentHashMap.newKeySet());
                    for (String uid : split(request.get("_uids"))) {
                        changed |= cmd == 4 ? uids.add(uid) : uids.remove(uid);
                    }
                }
                reply.put("_state", changed ? 1 : 0);
                send(c, cmd == 4 ? 20 : 21, reply, IDS.incrementAndGet());
                break;
            case 6:
                long id = IDS.incrementAndGet();
                Map<String, Object> message = new HashMap<>(request);
                message.put("_id", String.valueOf(id));
                message.putIfAbsent("_extra", "");
                reply.put("_id", message.get("_id"));
                reply.put("_state", 1);
                send(c, 22, reply, IDS.incrementAndGet());
                Set<String> targets = new HashSet<>(split(request.get("_tou")));
                for (String gid : split(request.get("_tog"))) {
                    targets.addAll(groupUids.getOrDefault(gid, Collections.emptySet()));
                }
                for (Connection other : connections) {
                    if (other.uid != null && targets.contains(other.uid)) {
                        send(other, 6, message, id);
                    }
                }
                break;
            case 22:
                Object state = Long.valueOf(request.get("_state").toString());
                reply.put("_id", request.get("_id"));
                reply.put("_state", state);
                send(c, 22, reply, IDS.incrementAndGet());
                break;
            default:
                break;
        }
    }

    private static List<String> split(Object csv) {
        return csv == null || csv.toString().isEmpty() ? Collections.emptyList() : Arrays.asList(csv.toString().split(","));
    }

    // A connection that can't be written to is left to its own read loop to end
    private void send(Connection c, int cmd, Map<String, Object> body, long id) {
        String json = GSON.toJson(body);
        byte[] cid = c.cid.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(packet);
            out.writeInt(21 + cid.length + bytes.length);
            out.writeByte(cmd);
            out.writeLong(id);
            out.writeInt(cid.length);
            out.write(cid);
            out.writeInt(bytes.length);
            out.write(bytes);
            synchronized (c) {
                c.socket.getOutputStream().write(packet.toByteArray());
            }
            print("send " + cmd + " to " + c.uid + " " + json);
        } catch (IOException e) {
            print("send " + cmd + " to " + c.uid + " failed: " + e);
        }
    }

    private void print(String line) {
        log.add(line);
        System.out.println("[server] " + line);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("[server] listening on " + new PushServer(Integer.parseInt(args[0])).getPort());
    }
}
