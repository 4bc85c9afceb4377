/*
 * Runs each job of the library as an app would, against a fresh PushServer per test. setUp stores
 * settings pointing at it and registers a receiver that collects broadcasts as "cmdtype content"
 * strings; tests start the service, call EcarPushInterface and wait for the answering broadcast.
 * Waiting idles Robolectric's main looper, where broadcasts and alarms run, while socket work goes
 * on in real time; the step given to waitFor sets how far Android's clock moves each round, which
 * is what lets timeouts and retries happen. tearDown clears the static client and settings between
 * tests.
 */
package com.synedex.pushlib.pushcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.synedex.pushlib.EcarPush;
import com.synedex.pushlib.EcarPushInterface;
import com.synedex.pushlib.util.ParamsConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pushserver.PushServer;

/** The jobs of the library, run as an app runs them, against the push server stand-in */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private Application app;
    private PushServer server;
    private ServiceController<EcarPushService> service;
    /**
     * Filled by the receiver on the main looper, which only runs when the test thread idles it, so
     * a plain list is enough.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 gives a free port per test, so the settings below can only be written once the
        // server exists.
        server = new PushServer(0);
        EcarPushInterface.init(app);
        ClientConfig.build(app).setServerHost("127.0.0.1").setServerPort(server.getPort()).setUserName("u1")
                .setUserLoginName("alice").setUserPassword("pw").setSysName("sys");
        IntentFilter filter = new IntentFilter(EcarPushInterface.ACTION_MESSAGE_ACK);
        filter.addAction(EcarPushInterface.ACTION_MESSAGE_RECEIVED);
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getExtras().get(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE) + " "
                        + intent.getStringExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the static client closes this test's connection, and nulling the field keeps it
        // away from the next test.
        if (EcarPushClient.I != null) {
            EcarPushClient.I.stop();
            EcarPushClient.I = null;
        }
        resetClientConfig();
        server.close();
    }

    private static void resetClientConfig() throws Exception {
        // ClientConfig keeps its instance in a private static field I; clearing it by reflection
        // lets the next test's settings be built for its own app.
        Field config = ClientConfig.class.getDeclaredField("I");
        config.setAccessible(true);
        config.set(null, null);
    }

    /** Idles the main looper, moving Android's clock on stepMillis each round, until done holds */
    private static void waitFor(BooleanSupplier done, long stepMillis) throws InterruptedException {
        // At most 1000 rounds with a 5 ms real sleep each; with stepMillis 1000 Android's clock
        // moves up to 1000 s meanwhile, while 0 only runs what is already due.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a broadcast of the command type, takes it off the list and returns its content */
    private String broadcast(int cmd, long stepMillis) throws InterruptedException {
        String prefix = cmd + " ";
        waitFor(() -> broadcasts.stream().anyMatch(b -> b.startsWith(prefix)), stepMillis);
        // Takes the oldest matching broadcast; remove then drops the first equal entry, so a later
        // identical one stays for the next call.
        String found = broadcasts.stream().filter(b -> b.startsWith(prefix)).findFirst().get();
        broadcasts.remove(found);
        return found.substring(prefix.length());
    }

    private static Map<?, ?> json(String content) {
        return new Gson().fromJson(content, Map.class);
    }

    private static long logged(PushServer server, String prefix) {
        // The server thread appends to this synchronized list, and streaming it needs the list's
        // own lock held.
        synchronized (server.log) {
            return server.log.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void startService() {
        EcarPushInterface.startPush(app);
        service = Robolectric.buildService(EcarPushService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
    }

    private Map<?, ?> login() throws InterruptedException {
        startService();
        // Step 0: the login answer arrives over the socket in real time, so Android's clock
        // needn't move.
        return json(broadcast(17, 0));
    }

    @Test
    public void initBuildsTheSettingsWithTheAppContext() throws Exception {
        resetClientConfig();
        // With the settings cleared, init alone must leave settings carrying the port setUp
        // stored, and build(null) returns what init built.
        EcarPushInterface.init(app);
        assertEquals(server.getPort(), ClientConfig.build(null).getServerPort());
    }

    @Test
    public void settingsAreReadBackInANewProcess() {
        ClientConfig.build(app).setServerPort(7100);
        // A ClientConfig built directly reads back what the setters stored, setUp's values
        // included, as a new process would.
        ClientConfig fresh = new ClientConfig(app);
        assertEquals(7100, fresh.getServerPort());
        assertEquals("127.0.0.1 u1 alice pw sys", fresh.getServerHost() + " " + fresh.getUserName() + " "
                + fresh.getUserLoginName() + " " + fresh.getUserPassword() + " " + fresh.getSysName());
    }

    @Test
    public void startPushLogsInAndGetsACid() throws Exception {
        assertTrue(((String) login().get("_cid")).startsWith("cid-"));
        // The first logged line is the login the server received, with alice as _user and the
        // package as _applicationId.
        assertTrue(server.log.get(0).contains("\"_user\":\"alice\""));
        assertTrue(server.log.get(0).contains("\"_applicationId\":\"com.synedex.pushlib\""));
    }

    @Test
    public void heartbeatAlarmIsSetFourMinutesOnAndSendsTheKeptCid() throws Exception {
        String cid = (String) login().get("_cid");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Four minutes from the clock at login, which has not moved, since every wait so far used
        // step 0.
        assertEquals(SystemClock.elapsedRealtime() + 4 * 60 * 1000, alarm.getTriggerAtMs());
        alarms().fireAlarm(alarm);
        waitFor(() -> logged(server, "send 18 ") == 1, 0);
        // The heartbeat (2) carries as its packet cid the one the login answer gave.
        assertEquals(1, logged(server, "recv 2 " + cid + " "));
    }

    @Test
    public void bindAnswers20() throws Exception {
        login();
        EcarPushInterface.bindPushGids("u1", "g1,g2");
        // Gson reads JSON numbers as Double here, so the server's 1, sent because the binding
        // changed, comes back as 1.0.
        assertEquals(1.0, json(broadcast(20, 0)).get("_state"));
    }

    @Test
    public void unbindAnswers21() throws Exception {
        login();
        EcarPushInterface.bindPushGids("u1", "g1");
        broadcast(20, 0);
        EcarPushInterface.unbindPushGids("u1", "g1");
        // u1 was bound to g1 just before, so unbinding changes the group and gives state 1.
        assertEquals(1.0, json(broadcast(21, 0)).get("_state"));
    }

    @Test
    public void sentMessageIsAcknowledgedAndReachesTheBoundTarget() throws Exception {
        login();
        EcarPushInterface.bindPushGids("u1", "g1");
        broadcast(20, 0);
        // No user targets and group g1: u1 is bound to g1, so the sender receives its own message.
        EcarPushInterface.sendPushMsg("", "g1", 1, 2, "title", "你好", "{\"k\":\"v\"}");
        Map<?, ?> ack = json(broadcast(22, 0));
        assertEquals(1.0, ack.get("_state"));
        Map<?, ?> received = json(broadcast(6, 0));
        assertEquals(ack.get("_id"), received.get("_id"));
        assertEquals("你好", received.get("_content"));
        // The broadcast carries _extra as a JSON object, which Gson reads into a map.
        assertEquals(Collections.singletonMap("k", "v"), received.get("_extra"));
        // The client receipts the message with its own 22, whose _state is the string "1".
        waitFor(() -> server.log.stream().anyMatch(l -> l.startsWith("recv 22 ") && l.contains("\"_state\":\"1\"")), 0);
    }

    @Test
    public void repeatedPushMessageIsReceiptedButNotBroadcastAgain() throws Exception {
        login();
        String body = "{\"_id\":\"77\",\"_extra\":\"\"}";
        // Unwrapped here, with key "repeat", and never sent over the socket; cid length 0, and
        // body.length() equals its byte count because the body is ASCII.
        byte[] packet = EcarPush.WrapPackage((byte) 6, System.nanoTime(), "", 0, body, body.length());
        EcarPush.UnwrapPackageAll(packet, EcarPushClient.I(), "repeat");
        EcarPush.UnwrapPackageAll(packet, EcarPushClient.I(), "repeat");
        // Both copies are receipted: the server answers two 22 requests, yet only one 6 is
        // broadcast.
        waitFor(() -> logged(server, "send 22 ") == 2, 0);
        broadcast(6, 0);
        assertFalse(broadcasts.stream().anyMatch(b -> b.startsWith("6 ")));
    }

    @Test
    public void readStateIsAcknowledged() throws Exception {
        login();
        EcarPushInterface.sendMsgReadedState("42");
        Map<?, ?> ack = json(broadcast(22, 0));
        assertEquals("42", ack.get("_id"));
        assertEquals(3.0, ack.get("_state"));
    }

    @Test
    public void loginElsewhereStopsTheClientForGood() throws Exception {
        login();
        // A second connection logs in with the same sys and uid, so the server sends 19 to the
        // first one and closes it.
        try (Socket other = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            String body = "{\"_sys\":\"sys\",\"_uid\":\"u1\"}";
            other.getOutputStream().write(EcarPush.WrapPackage((byte) 1, 1, "", 0, body, body.length()));
            broadcast(19, 0);
        }
        // After 19, isDiyStop holds and no heartbeat alarm is left, so nothing brings the client
        // back.
        assertTrue(EcarPushClient.I().isDiyStop());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void stopPushDisconnectsWithoutReconnecting() throws Exception {
        login();
        EcarPushInterface.stopPush(app);
        // Robolectric only records the stop; destroy runs onDestroy, which stops the client and
        // cancels the alarm.
        assertEquals(EcarPushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        broadcast(157, 0);
        // A minute of Android time with still only one login logged shows no reconnect was tried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, logged(server, "recv 1 "));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void networkChangeRestartsPushUnlessStopped() throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With push not stopped, a connectivity change starts the service; this check also takes
        // that intent off Robolectric's list, so startService below picks up its own.
        assertNotNull(shadowOf(app).getNextStartedService());
        login();
        EcarPushInterface.stopPush(app);
        service.destroy();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // After stopPush the same broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void droppedConnectionReconnectsThenGivesUpAfterElevenTries() throws Exception {
        login();
        server.close();
        server = new PushServer(0);
        // The new server listens on a new port, so the stored settings must follow for the
        // reconnect to reach it.
        ClientConfig.build(app).setServerPort(server.getPort());
        // Steps of 1 s let the reconnect delays pass until the client logs in again.
        broadcast(17, 1000);
        server.close();
        // With the server gone, 4 s steps let the retries fail one after another until the give-up
        // broadcast 156.
        broadcast(156, 4000);
    }

    @Test
    public void noAnswerWithinTenSecondsBroadcasts154() throws Exception {
        // Accepts connections but never answers, so the login waits for a reply that doesn't come.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ClientConfig.build(app).setServerPort(silent.getLocalPort());
            startService();
            try (Socket accepted = silent.accept()) {
                broadcast(154, 1000);
                // started again: the unanswering connection, still open, is dropped for a new one
                silent.setSoTimeout(5000);
                silent.accept().close();
            }
        }
    }

    @Test
    public void writeWithNoConnectionBroadcasts153() throws Exception {
        // Port 0 can't be connected to, so the client has no connection when bind writes.
        ClientConfig.build(app).setServerPort(0);
        startService();
        EcarPushInterface.bindPushGids("u1", "g1");
        broadcast(153, 0);
    }

    @Test
    public void tcpConnectionReportsItsEventsAndErrorCodes() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Each callback becomes one string in a queue, polled in order with a five-second limit.
        TcpConnection connection = new TcpConnection(new TcpConnection.Callback() {
            public void onConnected(TcpConnection conn) { events.add("connected"); }
            public void onDisconnected(TcpConnection conn, int errorcode) { events.add("disconnected " + errorcode); }
            public void onReceiveData(TcpConnection conn, byte[] bytes) { events.add("data " + ParamsConst.byte2hex(bytes)); }
            public void onWriteSuccess(TcpConnection conn) { events.add("written"); }
            public void onWriteFailed(TcpConnection conn) { events.add("write failed"); }
        });
        int port;
        try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = peer.getLocalPort();
            connection.connect("127.0.0.1", port);
            try (Socket socket = peer.accept()) {
                assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
                socket.getOutputStream().write(new byte[] {1, 2});
                assertEquals("data 0102", events.poll(5, TimeUnit.SECONDS));
                connection.write(new byte[] {3});
                assertEquals("written", events.poll(5, TimeUnit.SECONDS));
                // a new connect replaces the old one, whose end neither stops nor reports the new one
                connection.connect("127.0.0.1", port);
                try (Socket second = peer.accept()) {
                    assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
                    second.getOutputStream().write(new byte[] {5});
                    assertEquals("data 05", events.poll(5, TimeUnit.SECONDS));
                }
            }
            // A single disconnect, code 3, comes once the current connection's peer closes; the
            // replaced connection reports nothing.
            assertEquals("disconnected 3", events.poll(5, TimeUnit.SECONDS));
        }
        connection.connect("127.0.0.1", port);
        // The listening socket is closed, so connecting fails and reports code 0.
        assertEquals("disconnected 0", events.poll(5, TimeUnit.SECONDS));
        connection.write(new byte[] {4});
        assertEquals("write failed", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void hasNetworkFollowsTheActiveNetwork() {
        // Robolectric gives an active network by default; clearing it makes hasNetwork false.
        assertTrue(EcarPushReceiver.hasNetwork(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(EcarPushReceiver.hasNetwork(app));
    }

    @Test
    public void debugLogIsFormattedUnderEpushAndBytesShowAsHex() {
        EPushLog.d("cmd %d from %s", 17, "server");
        // d formats its arguments as String.format does and logs under EPushLog.sTag.
        assertEquals("cmd 17 from server", ShadowLog.getLogsForTag(EPushLog.sTag).get(0).msg);
        assertEquals("00FF1A", ParamsConst.byte2hex(new byte[] {0, -1, 0x1a}));
    }
}
