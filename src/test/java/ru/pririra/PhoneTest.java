package ru.pririra;

import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app's screen and prefs, a ringing phone, and a service of their own on :8788. */
public abstract class PhoneTest {

    /**
     * The order matters: j2 compares this array with the one the Права button requests.
     */
    static final String[] PERMS = {READ_PHONE_STATE, READ_CALL_LOG, ANSWER_PHONE_CALLS, CALL_PHONE};

    private HttpServer server;
    /**
     * Filled on the server's handler threads and read on the test thread; the blocking queue
     * carries the hand-off and lets nextPost wait.
     */
    private final BlockingQueue<String> posted = new LinkedBlockingQueue<>();

    @After
    public void stopService() {
        // server stays null in tests that never call serve; stopping it releases port 8788 for the
        // next test.
        if (server != null) server.stop(0);
    }

    /** Serves GET /json with reply and queues "path body" for every POST. */
    void serve(String reply) throws IOException {
        // Binding throws IOException if the port is already taken; backlog 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8788), 0);
        server.createContext("/", ex -> {
            // The body is read for every method, so GETs are drained too, even though only POSTs
            // are queued.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(ex.getRequestMethod())) posted.add(ex.getRequestURI().getPath() + " " + body);
            byte[] out = ex.getRequestURI().getPath().equals("/json") ? reply.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // HttpServer treats length 0 as chunked, so -1 is passed to declare an empty body.
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    /** The body of the next POST to path. */
    String nextPost(String path) throws InterruptedException {
        // Entries for other paths are consumed and dropped; each poll waits up to 5 s, so it fails
        // only after 5 s with nothing new posted.
        for (String p; (p = posted.poll(5, TimeUnit.SECONDS)) != null; ) {
            // The queued entry is "path body", so the body starts after the path and one space.
            if (p.startsWith(path + " ")) return p.substring(path.length() + 1);
        }
        throw new AssertionError("nothing posted to " + path);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(CallReceiver.PREFS, Context.MODE_PRIVATE);
    }

    static String log() {
        return prefs().getString("log", "");
    }

    static void grant(String... perms) {
        shadowOf(app()).grantPermissions(perms);
    }

    static MainActivity open() {
        // Running create, start and resume builds the views and any work done on resume before the
        // tests read the screen.
        return Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    }

    /** Rings the phone as the system does, through the manifest's receiver. */
    static void ring(String number) {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // idle runs the receiver and work posted without delay; the delayed dial still needs
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Moves the paused main looper's clock forward and runs tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The numbers dialled so far. */
    static List<String> calls() {
        // The shadow records outgoing calls; the scheme-specific part of the tel: address is the
        // bare number.
        return shadowOf(app().getSystemService(TelecomManager.class)).getAllOutgoingCalls().stream()
                .map(c -> c.address.getSchemeSpecificPart()).collect(Collectors.toList());
    }

    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        // EditText and Button extend TextView, so inputs and buttons are collected too.
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            // Children are visited in index order, depth first, so the list follows the layout top
            // to bottom.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static String screen(MainActivity a) {
        return texts(a.getWindow().getDecorView()).stream().map(t -> t.getText().toString()).collect(Collectors.joining("\n"));
    }

    static void click(MainActivity a, String text) {
        texts(a.getWindow().getDecorView()).stream().filter(t -> t.getText().toString().equals(text))
                .findFirst().orElseThrow(() -> new AssertionError("no " + text)).performClick();
    }

    /** The input fields top to bottom: 0 the gate, 1 the name, 2 the phone. */
    static EditText field(MainActivity a, int index) {
        // index counts EditTexts only, skipping every other TextView.
        return (EditText) texts(a.getWindow().getDecorView()).stream().filter(t -> t instanceof EditText)
                .collect(Collectors.toList()).get(index);
    }

    static void add(MainActivity a, String name, String phone) {
        field(a, 1).setText(name);
        field(a, 2).setText(phone);
        click(a, "+ Добавить в список");
    }

    /** Waits for work from a background thread to reach the screen. */
    static void awaitScreen(MainActivity a, String part) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s: idle runs callbacks the background thread has
        // posted, and sleep gives that thread time to post them.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (screen(a).contains(part)) return;
            Thread.sleep(50);
        }
        fail("the screen never showed " + part);
    }
}
