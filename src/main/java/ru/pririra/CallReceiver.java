/*
 * Reacts to incoming-call ringing broadcasts by hanging up on callers whose last ten digits match
 * a stored contact, then placing an outgoing call to the stored gate number after a configurable
 * delay. All settings and throttling state live in one SharedPreferences file: the contact list,
 * the gate number, the delay, a rolling text log, and timestamps for the last accepted number, the
 * last dial and recent dials. onReceive filters the broadcast, matches the caller with tail10 and
 * loadContacts, and ends the ring. It then runs three throttling checks in order before recording
 * the attempt and scheduling dialGate. appendLog records every outcome both in prefs and at a
 * local HTTP endpoint.
 */
package ru.pririra;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallReceiver extends BroadcastReceiver {

    // ── Константы ─────────────────────────────────────────────
    private static final long DUP_MS = 25_000L;
    /**
     * Measured against last_dial_ts, so it applies across all contacts, not per number.
     */
    private static final long GLOBAL_COOLDOWN_MS = 60_000L;
    /**
     * Ten minutes; stamps older than this are dropped from breaker_ts on each accepted call.
     */
    private static final long BREAKER_WINDOW_MS = 10L * 60L * 1000L;
    private static final int BREAKER_MAX = 3;
    /**
     * Milliseconds between hanging up and dialing; onReceive raises anything below 500 to 500.
     */
    public static final int DEFAULT_DELAY_MS = 2000;
    public static final String DEFAULT_GATE = "+79990000000";
    public static final String DEFAULT_NUMBERS_JSON = "[{\"phone\":\"+79990000001\",\"name\":\"Контакт 1\"},{\"phone\":\"+79990000002\",\"name\":\"Контакт 2\"},{\"phone\":\"+79990000003\",\"name\":\"Контакт 3\"},{\"phone\":\"+79990000004\",\"name\":\"Контакт 4\"},{\"phone\":\"+79990000005\",\"name\":\"Мой номер\"},{\"phone\":\"+79990000006\",\"name\":\"Контакт 6\"}]";

    /**
     * Name of the single prefs file shared by every method here.
     */
    public static final String PREFS = "pririra_prefs";
    // ─────────────────────────────────────────────────────────

    /** Последние 10 цифр — так сравниваем разные форматы одного номера */
    public static String tail10(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        String d = sb.toString();
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    /**
     * Reads the "numbers" JSON, falling back to the built-in default, and normalises each entry to
     * an object with a trimmed phone and name. Plain string entries become phones with an empty
     * name, and entries with an empty phone are skipped. A parse failure returns whatever was
     * collected before it, possibly an empty array.
     */
    public static JSONArray loadContacts(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = p.getString("numbers", DEFAULT_NUMBERS_JSON);
        JSONArray out = new JSONArray();
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                Object o = arr.get(i);
                if (o instanceof JSONObject) {
                    JSONObject jo = (JSONObject) o;
                    String ph = jo.optString("phone", "").trim();
                    String nm = jo.optString("name", "").trim();
                    if (!ph.isEmpty()) {
                        JSONObject c = new JSONObject();
                        c.put("phone", ph);
                        c.put("name", nm);
                        out.put(c);
                    }
                } else {
                    String s = String.valueOf(o).trim();
                    if (!s.isEmpty()) {
                        JSONObject c = new JSONObject();
                        c.put("phone", s);
                        c.put("name", "");
                        out.put(c);
                    }
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Пишет строку в журнал в Prefs (не более 8000 символов) + на локальный сервер (fire-and-forget).
     */
    public static void appendLog(Context ctx, String message) {
        // The timestamp carries day, month and time only, with no year.
        String ts = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.US).format(new Date());
        String line = ts + " " + message;

        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String existing = p.getString("log", "");
        StringBuilder sb = new StringBuilder();
        sb.append(line);
        // The newest line is prepended, so cutting to 8000 characters drops the oldest entries
        // from the end.
        if (!existing.isEmpty()) sb.append("\n").append(existing);
        String log = sb.toString();
        if (log.length() > 8000) log = log.substring(0, 8000);
        p.edit().putString("log", log).apply();

        // fire-and-forget: отправка в фоновом потоке, ошибки игнорируются
        new Thread(() -> {
            try {
                URL url = new URL("http://127.0.0.1:8788/log");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setConnectTimeout(2000);
                con.setReadTimeout(2000);
                con.setDoOutput(true);
                byte[] body = line.getBytes(StandardCharsets.UTF_8);
                try {
                    try (OutputStream os = con.getOutputStream()) { os.write(body); }
                    // Reading the response code makes the request complete before the connection is
                    // closed.
                    con.getResponseCode();
                } finally {
                    con.disconnect();
                }
            } catch (Exception ignored) {}
        }).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only ringing phone-state broadcasts go on; other states return at once.
        if (intent == null || !"android.intent.action.PHONE_STATE".equals(intent.getAction())) return;
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state)) return;

        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // The number extra can be missing or blank, and such broadcasts are ignored without a log
        // entry.
        if (incomingNumber == null || incomingNumber.trim().isEmpty()) return;

        String inTail = tail10(incomingNumber);
        // A caller with fewer than seven digits is ignored without logging and never matched.
        if (inTail.length() < 7) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String gate = prefs.getString("gate", DEFAULT_GATE);
        int delay = prefs.getInt("delay_ms", DEFAULT_DELAY_MS);
        JSONArray contacts = loadContacts(context);

        // Ищем контакт по последним 10 цифрам
        String matchedName = null;
        // The first contact with an equal tail wins, and later duplicates are never consulted. An
        // empty name still counts as a match, because matchedName becomes "" rather than staying
        // null.
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.optJSONObject(i);
            if (c == null) continue;
            if (inTail.equals(tail10(c.optString("phone", "")))) {
                matchedName = c.optString("name", "");
                break;
            }
        }

        if (matchedName == null) {
            appendLog(context, "⛔ Чужой: " + incomingNumber);
            return;
        }

        String display = matchedName.isEmpty() ? incomingNumber : (matchedName + " (" + incomingNumber + ")");
        long now = System.currentTimeMillis();
        String lastNum = prefs.getString("last_num", "");
        long lastNumTs = prefs.getLong("last_num_ts", 0);
        long lastDialTs = prefs.getLong("last_dial_ts", 0);

        // Сбрасываем входящий сразу для любого своего номера
        endIncomingCall(context);

        // 1) Дубль того же номера в окне 25 сек — только сброс
        if (inTail.equals(lastNum) && (now - lastNumTs) < DUP_MS) {
            appendLog(context, "🔁 Дубль (<25с) " + display + " — только сброс");
            return;
        }

        // 2) Глобальный кулдаун (спам-защита): не звоним чаще раза в 60 сек — только сброс
        if (now - lastDialTs < GLOBAL_COOLDOWN_MS) {
            appendLog(context, "⏳ Кулдаун (<60с) " + display + " — только сброс");
            return;
        }

        // 3) Предохранитель: не более BREAKER_MAX наборов за 10 минут — иначе только сброс
        List<Long> stamps = new ArrayList<>();
        try {
            // Only stamps inside the window are kept. For example, dials at minutes 0, 2 and 4
            // block any further dial until minute 10, when the first stamp ages out.
            JSONArray ticks = new JSONArray(prefs.getString("breaker_ts", "[]"));
            for (int i = 0; i < ticks.length(); i++) {
                long t = ticks.optLong(i, 0);
                if (now - t < BREAKER_WINDOW_MS) stamps.add(t);
            }
        } catch (Exception ignored) {}
        if (stamps.size() >= BREAKER_MAX) {
            appendLog(context, "🛑 Антицикл (>=" + BREAKER_MAX + "/10м) " + display);
            return;
        }

        // Запоминаем попытку и сохраняем синхронно через commit() до набора
        stamps.add(now);
        // The rebuilt list holds only in-window stamps plus now, and the check above caps it, so
        // breaker_ts never holds more than BREAKER_MAX entries.
        JSONArray newStamps = new JSONArray();
        for (Long s : stamps) newStamps.put(s);
        // commit() blocks until the write lands, so a broadcast arriving right after sees the new
        // timestamps before the delayed dial runs.
        prefs.edit()
                .putString("last_num", inTail)
                .putLong("last_num_ts", now)
                .putLong("last_dial_ts", now)
                .putString("breaker_ts", newStamps.toString())
                .commit();

        appendLog(context, "✅ " + display + " → ворота " + gate);

        // ── НАБОР С ЗАДЕРЖКОЙ ────────────────────────────────
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running through the delay. It is released in the
        // finally block after dialGate, and its 15 s timeout frees it if the callback never runs.
        final PowerManager.WakeLock wl = pm != null
                ? pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pririra:dial")
                : null;
        if (wl != null) wl.acquire(15_000L);

        // The application context is captured because the receiver's own context is not meant to
        // outlive onReceive.
        final Context appCtx = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                dialGate(appCtx, gate);
            } finally {
                if (wl != null && wl.isHeld()) wl.release();
            }
        }, Math.max(500, delay));
    }

    /**
     * Needs ANSWER_PHONE_CALLS at runtime. A missing permission or a thrown exception is only
     * logged, and onReceive carries on either way.
     */
    private void endIncomingCall(Context ctx) {
        if (ctx.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            appendLog(ctx, "❌ Нет права ANSWER_PHONE_CALLS");
            return;
        }
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                tm.endCall();
            }
        } catch (Exception e) {
            appendLog(ctx, "❌ endCall: " + e.getMessage());
        }
    }

    /**
     * Needs CALL_PHONE. It prefers TelecomManager.placeCall and falls back to an ACTION_CALL
     * intent only when the telecom service is unavailable. Exceptions are logged, not rethrown.
     */
    public static void dialGate(Context ctx, String gate) {
        if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            appendLog(ctx, "❌ Нет права CALL_PHONE");
            return;
        }
        try {
            Uri uri = Uri.fromParts("tel", gate, null);
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                tm.placeCall(uri, new Bundle());
                appendLog(ctx, "📞 Набор ворот " + gate);
            } else {
                // Uri.encode escapes '+' and other reserved characters so the number survives
                // parsing. NEW_TASK is required when starting an activity from a non-activity
                // context.
                Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(gate)));
                dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(dial);
                appendLog(ctx, "📞 Набор ворот (intent) " + gate);
            }
        } catch (Exception e) {
            appendLog(ctx, "❌ dial: " + e.getMessage());
        }
    }
}
