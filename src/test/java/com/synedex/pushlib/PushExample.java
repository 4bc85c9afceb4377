/*
 * Drives the whole library from an app's side against a local PushServer. The test starts the
 * service by hand, then each step calls EcarPushInterface and waits for the broadcast that answers
 * it: login 17, bind 20, send and receive 6, read state 22, unbind 21, stop 157. Every received
 * broadcast goes into one list that await polls and trims, so answers that are never waited for
 * stay there unmatched.
 */
package com.synedex.pushlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.Gson;
import com.synedex.pushlib.pushcore.ClientConfig;
import com.synedex.pushlib.pushcore.EcarPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import pushserver.PushServer;

/**
 * The library started as an app starts it, against the push server stand-in: mvn -q test -Dtest=PushExample
 * Robolectric plays Android; each broadcast the app receives is printed as "[app] command-type content".
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    /**
     * await removes entries inside its for-each loop; this list's iterators walk a snapshot, so
     * that removal doesn't break the loop.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back with getPort.
        try (PushServer server = new PushServer(0)) {
            EcarPushInterface.init(app);
            ClientConfig.build(app).setServerHost("127.0.0.1").setServerPort(server.getPort()).setUserName("u1")
                    .setUserLoginName("alice").setUserPassword("secret").setSysName("demo");
            IntentFilter filter = new IntentFilter(EcarPushInterface.ACTION_MESSAGE_ACK);
            filter.addAction(EcarPushInterface.ACTION_MESSAGE_RECEIVED);
            filter.addCategory(app.getPackageName());
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String line = intent.getExtras().get(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE) + " "
                            + intent.getStringExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT);
                    System.out.println("[app] " + line);
                    received.add(line);
                }
            }, filter);

            EcarPushInterface.startPush(app);
            // Android runs the service that the app asked to start
            ServiceController<EcarPushService> service = Robolectric.buildService(EcarPushService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            await(17, "");
            EcarPushInterface.bindPushGids("u1", "g1,g2");
            await(20, "");
            long now = System.currentTimeMillis();
            EcarPushInterface.sendPushMsg("", "g1", now, now + 3600000, "news", "first", "{\"page\":\"news\"}");
            // The 22 acknowledgement of this send stays in the list; only the delivered message 6
            // is waited for.
            await(6, "first");
            EcarPushInterface.sendPushMsg("", "g1", now, now + 3600000, "news", "second", "{\"page\":\"news\"}");
            String second = await(6, "second");
            // Cuts the leading "6 " off the line to leave the message JSON.
            Map<?, ?> message = new Gson().fromJson(second.substring(2), Map.class);
            EcarPushInterface.sendMsgReadedState((String) message.get("_id"));
            // The content filter passes over the state-1 acknowledgements of both sends and takes
            // the read-state answer.
            await(22, "\"_state\":3");
            EcarPushInterface.unbindPushGids("u1", "g1,g2");
            await(21, "");
            EcarPushInterface.stopPush(app);
            service.destroy();
            await(157, "");
        }
    }

    /** Idles the main looper, where broadcasts are delivered, until one of cmd holding text has come */
    private String await(int cmd, String text) throws InterruptedException {
        // Up to 1000 rounds 10 ms apart, so about ten seconds before the AssertionError.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : received) {
                // The space after cmd keeps, for example, cmd 2 from matching a "22 ..." line.
                if (line.startsWith(cmd + " ") && line.contains(text)) {
                    received.remove(line);
                    return line;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + cmd);
    }
}
