/*
 * Checks the rules behind the jobs: the ten-digit tail, how loadContacts cleans the stored list,
 * refused input, each receiver branch (stranger, duplicate, cooldown, loop breaker, missing
 * permission, minimum delay), the 8000-character log cap, and sync failure and defaults. Receiver
 * tests seed prefs, ring through the manifest's receiver and read log lines after their
 * 15-character timestamp.
 */
package ru.pririra;

import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends PhoneTest {

    // ── numbers and the stored list ──

    @Test
    public void tail10KeepsTheLastTenDigitsOfAnyFormat() {
        // Non-digits are dropped and the last ten kept: "+7 (999) 000-00-01" gives 79990000001,
        // then 9990000001.
        assertEquals("9990000001", CallReceiver.tail10("+7 (999) 000-00-01"));
        assertEquals("9990000001", CallReceiver.tail10("89990000001"));
        // Fewer than ten digits come back whole; null gives an empty string rather than an
        // exception.
        assertEquals("123456", CallReceiver.tail10("12-34-56"));
        assertEquals("", CallReceiver.tail10(null));
    }

    @Test
    public void loadContactsTrimsTakesPlainStringsAndSkipsEmptyPhones() {
        // Four stored items: an object with padded fields, a bare string, an object with an empty
        // phone and a blank string. Loading trims the first, wraps "+72" as an object with an
        // empty name, and drops both empty phones.
        prefs().edit().putString("numbers", "[{\"phone\":\" +71 \",\"name\":\" Я \"},\"+72\",{\"phone\":\"\",\"name\":\"x\"},\" \"]").commit();
        assertEquals("[{\"phone\":\"+71\",\"name\":\"Я\"},{\"phone\":\"+72\",\"name\":\"\"}]", CallReceiver.loadContacts(app()).toString());
        prefs().edit().putString("numbers", "not json").commit();
        // Text that is not JSON loads as an empty list instead of throwing.
        assertEquals(0, CallReceiver.loadContacts(app()).length());
    }

    @Test
    public void emptyGateAndShortNumbersAreRefused() {
        MainActivity a = open();
        // A blank gate is silently ignored: nothing stored and no toast.
        field(a, 0).setText("  ");
        click(a, "Сохранить");
        assertFalse(prefs().contains("gate"));
        assertNull(ShadowToast.getLatestToast());
        // Six digits are refused with a toast, the numbers key is never written, and the name
        // stays in its field.
        add(a, "Короткий", "12-34-56");
        assertEquals("Введите корректный номер", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("numbers"));
        assertEquals("Короткий", field(a, 1).getText().toString());
    }

    // ── the receiver ──

    @Test
    public void strangersAreLoggedAndBlankOrShortNumbersIgnored() {
        grant(PERMS);
        // A blank caller and a six-digit caller leave no log line at all.
        ring(" ");
        ring("123456");
        assertEquals("", log());
        ring("+74951112233");
        assertEquals("⛔ Чужой: +74951112233", log().substring(15));
        // Even after a minute no call is placed for a stranger.
        idleFor(60_000);
        assertEquals(List.of(), calls());
    }

    @Test
    public void aRepeatWithin25sIsADuplicateAndAnotherCallerWithin60sIsCooledDown() {
        grant(PERMS);
        // The first ring is accepted and dials; the same number again within 25 s is a duplicate,
        // and another contact within 60 s is cooled down; both only hang up.
        ring("+79990000001");
        ring("+79990000001");
        ring("+79990000002");
        idleFor(60_000);
        // The log is newest first, so the duplicate at index 2 is older than the cooldown at index
        // 1.
        String[] lines = log().split("\n");
        assertEquals("⏳ Кулдаун (<60с) Контакт 2 (+79990000002) — только сброс", lines[1].substring(15));
        assertEquals("🔁 Дубль (<25с) Контакт 1 (+79990000001) — только сброс", lines[2].substring(15));
        assertEquals(List.of(CallReceiver.DEFAULT_GATE), calls());
    }

    @Test
    public void aFourthDialWithinTenMinutesOnlyHangsUp() throws Exception {
        grant(PERMS);
        long now = System.currentTimeMillis();
        long min = 60_000L;
        // Stamps 9, 5 and 2 minutes old make three within ten minutes, so the breaker trips.
        prefs().edit().putString("breaker_ts", "[" + (now - 9 * min) + "," + (now - 5 * min) + "," + (now - 2 * min) + "]").commit();
        ring("+79990000001");
        assertEquals("🛑 Антицикл (>=3/10м) Контакт 1 (+79990000001)", log().substring(15));
        // Now the oldest is 11 minutes old and falls outside the window, leaving two, so the call
        // goes through.
        prefs().edit().putString("breaker_ts", "[" + (now - 11 * min) + "," + (now - 5 * min) + "," + (now - 2 * min) + "]").commit();
        ring("+79990000001");
        assertTrue(log().startsWith("✅ Контакт 1", 15));
        // After the call three stamps remain: the 11-minute one is gone, the new one is added, and
        // the 5-minute one is now the oldest.
        JSONArray stamps = new JSONArray(prefs().getString("breaker_ts", ""));
        assertEquals(3, stamps.length());
        assertEquals(now - 5 * min, stamps.getLong(0));
    }

    @Test
    public void missingPermissionsAreLogged() {
        // No permissions granted: after the 2000 ms default delay, index 0 (newest) reports
        // CALL_PHONE and index 2, older, reports ANSWER_PHONE_CALLS.
        ring("+79990000001");
        idleFor(2000);
        String[] lines = log().split("\n");
        assertEquals("❌ Нет права CALL_PHONE", lines[0].substring(15));
        assertEquals("❌ Нет права ANSWER_PHONE_CALLS", lines[2].substring(15));
        assertEquals(List.of(), calls());
    }

    @Test
    public void theDelayIsNeverUnder500ms() {
        grant(ANSWER_PHONE_CALLS, CALL_PHONE);
        // 100 ms is raised to 500: nothing at 499 ms, one dial at 500.
        prefs().edit().putInt("delay_ms", 100).commit();
        ring("+79990000001");
        idleFor(499);
        assertEquals(List.of(), calls());
        idleFor(1);
        assertEquals(List.of(CallReceiver.DEFAULT_GATE), calls());
    }

    // ── the log ──

    @Test
    public void theLogIsCutTo8000CharactersDroppingTheOldest() {
        // Seed is 7 + 7990 = 7997 characters; the new line is a 14-character stamp plus " новое"
        // and a newline, 21 characters, so 8018 total, cut to 8000 by dropping the last 18 x's.
        prefs().edit().putString("log", "старое\n" + "x".repeat(7990)).commit();
        CallReceiver.appendLog(app(), "новое");
        String log = log();
        assertEquals(8000, log.length());
        assertTrue(log.startsWith(" новое\nстарое\nxxx", 14));
    }

    // ── sync ──

    @Test
    public void syncLogsAnUnreachableServiceOrAReplyWithoutConfigAndKeepsTheSettings() throws Exception {
        prefs().edit().putString("gate", "+71110000000").commit();
        MainActivity a = open();
        // serve has not run, so nothing listens on :8788 and sync reports an error.
        click(a, "Синхр. :8788");
        awaitScreen(a, "⚠️ Ошибка :8788");
        // Clearing the log makes the next awaitScreen wait for a fresh error line instead of
        // matching the first.
        click(a, "Очистить");
        // A reply without a "config" wrapper is also an error, so the stored gate and list stay
        // unchanged.
        serve("{\"gate\":\"+75550000000\"}");
        click(a, "Синхр. :8788");
        awaitScreen(a, "⚠️ Ошибка :8788");
        assertEquals("+71110000000", prefs().getString("gate", null));
        assertEquals(6, CallReceiver.loadContacts(app()).length());
    }

    @Test
    public void syncFillsWhatTheConfigLacksWithTheDefaults() throws Exception {
        // An empty config replaces every setting with its default: the custom gate, the 900 ms
        // delay and the added contact are all lost.
        serve("{\"config\":{}}");
        MainActivity a = open();
        add(a, "Петров", "+79123456789");
        prefs().edit().putString("gate", "+71110000000").putInt("delay_ms", 900).commit();
        click(a, "Синхр. :8788");
        awaitScreen(a, "🔄 Синхронизировано");
        assertEquals(CallReceiver.DEFAULT_GATE, prefs().getString("gate", null));
        assertEquals(CallReceiver.DEFAULT_DELAY_MS, prefs().getInt("delay_ms", 0));
        assertEquals(new JSONArray(CallReceiver.DEFAULT_NUMBERS_JSON).toString(), CallReceiver.loadContacts(app()).toString());
    }
}
