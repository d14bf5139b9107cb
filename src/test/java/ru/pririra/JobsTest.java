/*
 * Drives the app through Robolectric one user task at a time, each test opening MainActivity or
 * ringing the phone through the PhoneTest helpers and then checking the screen text, the stored
 * prefs, the log, the dialled calls or the bodies posted to the local service. Tests that expect a
 * POST call serve before open, so the server is listening before anything is sent. Each test
 * starts with empty prefs, so the first screen shows the built-in gate, six contacts and the 2000
 * ms delay.
 */
package ru.pririra;

import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** One test a job, J1 to J10 of shared/NOTES.md, started the way its user starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends PhoneTest {

    @Test
    public void j1_openShowsTitlePermissionsGateBuiltInListAndEmptyLog() {
        MainActivity a = open();
        String s = screen(a);
        // screen joins every TextView top to bottom with newlines, so this prefix fixes the order
        // of the title, the permission summary and the first marks, which are all ❌ because
        // nothing is granted.
        assertTrue(s, s.startsWith("PririRa — Ворота\nПрава: НАЖМИ «ПРАВА»\n❌ READ_PHONE_STATE  ❌ READ_CALL_LOG"));
        assertEquals(CallReceiver.DEFAULT_GATE, field(a, 0).getText().toString());
        // Each built-in contact renders as three views in a row: name, phone, then its ✕ remove
        // button.
        assertTrue(s, s.contains("Контакт 1\n+79990000001\n✕\nКонтакт 2") && s.contains("Контакт 6\n+79990000006\n✕"));
        assertTrue(s, s.endsWith("Журнал звонков:\nОбновить\nОчистить\n(журнал пока пуст)"));
    }

    @Test
    public void j2_permissionsAreRequestedAndShownOnceGranted() {
        MainActivity a = open();
        click(a, "Права");
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        grant(PERMS);
        // Request code 101 with an all-zero results array: PERMISSION_GRANTED is 0, so four zeros
        // report all four as granted, matching the earlier grant.
        a.onRequestPermissionsResult(101, PERMS, new int[4]);
        assertTrue(screen(a).contains("Права: ВСЕ ОК\n✅ READ_PHONE_STATE  ✅ READ_CALL_LOG  ✅ ANSWER_PHONE_CALLS  ✅ CALL_PHONE"));
    }

    @Test
    public void j3_savingTheGateStoresAndPushesIt() throws Exception {
        serve("{}");
        MainActivity a = open();
        // The padding checks that the gate is trimmed before it is stored and pushed.
        field(a, 0).setText(" +71234567890 ");
        click(a, "Сохранить");
        assertEquals("+71234567890", prefs().getString("gate", null));
        assertEquals("Номер ворот сохранён", ShadowToast.getTextOfLatestToast());
        // nextPost waits up to 5 s for the background POST, which is why serve ran before open.
        JSONObject pushed = new JSONObject(nextPost("/save"));
        assertEquals("+71234567890", pushed.getString("gate"));
        // Nothing set delay_ms, so the pushed delay is the 2000 ms default.
        assertEquals(2000, pushed.getInt("delay_ms"));
        assertEquals(6, pushed.getJSONArray("numbers").length());
    }

    @Test
    public void j4_testDialsTheTypedGate() {
        grant(CALL_PHONE);
        MainActivity a = open();
        field(a, 0).setText("+71112223344");
        click(a, "Тест ворот");
        assertEquals(List.of("+71112223344"), calls());
        assertTrue(log().endsWith(" 📞 Набор ворот +71112223344"));
        // Afterwards the field reads the default gate again, so Тест ворот dials the typed number
        // without leaving it in the field.
        assertEquals(CallReceiver.DEFAULT_GATE, field(a, 0).getText().toString());
    }

    @Test
    public void j5_addingANumberAddsOrUpdatesTheOneWithTheSameLastTenDigits() throws Exception {
        MainActivity a = open();
        // "+7 (912) 345-67-89" has tail 9123456789, which matches no built-in contact, so it is
        // appended as entry 6 and the list grows to 7.
        add(a, "Петров", "+7 (912) 345-67-89");
        // "8 999 000-00-01" has tail 9990000001, the same as Контакт 1's +79990000001, so entry 0
        // is overwritten in place and the count stays 7.
        add(a, "Дом", "8 999 000-00-01");
        JSONArray list = CallReceiver.loadContacts(app());
        assertEquals(7, list.length());
        // The replaced entry keeps the phone exactly as typed, not normalised.
        assertEquals("{\"phone\":\"8 999 000-00-01\",\"name\":\"Дом\"}", list.get(0).toString());
        assertEquals("Петров", list.getJSONObject(6).getString("name"));
        assertTrue(screen(a).contains("Петров\n+7 (912) 345-67-89"));
        assertTrue(log().contains(" ➕ Добавлен: Петров (+7 (912) 345-67-89)"));
        // A successful add empties the phone field.
        assertEquals("", field(a, 2).getText().toString());
    }

    @Test
    public void j6_removingARowDropsThatNumberAndPushesTheList() throws Exception {
        serve("{}");
        MainActivity a = open();
        // Every contact row has a ✕; skip(1) takes the second one, the row of Контакт 2.
        texts(a.getWindow().getDecorView()).stream().filter(t -> t.getText().toString().equals("✕"))
                .skip(1).findFirst().get().performClick();
        assertFalse(screen(a).contains("Контакт 2\n+79990000002"));
        assertEquals(5, CallReceiver.loadContacts(app()).length());
        assertTrue(log().endsWith(" ➖ Удалён: Контакт 2 +79990000002"));
        // The pushed list has 6 − 1 = 5 numbers, the same as the stored one.
        assertEquals(5, new JSONObject(nextPost("/save")).getJSONArray("numbers").length());
    }

    @Test
    public void j7_refreshShowsNewLinesAndClearEmptiesTheLog() {
        MainActivity a = open();
        // appendLog writes straight to prefs, so the open screen keeps its old text until
        // refreshed.
        CallReceiver.appendLog(app(), "запись");
        assertFalse(screen(a).contains("запись"));
        click(a, "Обновить");
        // The leading space is the gap after the timestamp that starts each log line.
        assertTrue(screen(a).contains(" запись"));
        click(a, "Очистить");
        assertEquals("", log());
        assertTrue(screen(a).endsWith("(журнал пока пуст)"));
    }

    @Test
    public void j8_syncReplacesGateDelayAndListWithTheServiceConfig() throws Exception {
        // The service wraps its settings in "config"; the newline inside the JSON checks that
        // whitespace is tolerated.
        serve("{\"config\":{\"gate\":\"+75550000000\",\"delay_ms\":700,\n\"numbers\":[{\"phone\":\"+75551112233\",\"name\":\"Сосед\"}]}}");
        MainActivity a = open();
        click(a, "Синхр. :8788");
        // Sync finishes on another thread, so awaitScreen pumps the main looper until the result
        // line appears.
        awaitScreen(a, "🔄 Синхронизировано с :8788");
        assertEquals("+75550000000", field(a, 0).getText().toString());
        assertEquals(700, prefs().getInt("delay_ms", 0));
        // Сосед sits alone between the header and Журнал: the whole built-in list was replaced,
        // not merged.
        assertTrue(screen(a).contains("Разрешённые номера:\nСосед\n+75551112233\n✕\nЖурнал"));
    }

    @Test
    public void j9_anAllowedCallerIsHungUpOnAndTheGateDialledAfterTheDelay() {
        grant(ANSWER_PHONE_CALLS, CALL_PHONE);
        ring("8 (999) 000-00-03");
        // substring(15) drops the "dd.MM HH:mm:ss " stamp (14 characters plus a space); the caller
        // matches Контакт 3 by its last ten digits 9990000003.
        assertEquals("✅ Контакт 3 (8 (999) 000-00-03) → ворота +79990000000", log().substring(15));
        // With the default 2000 ms delay nothing is dialled at 1999 ms and exactly one call
        // appears at 2000 ms.
        idleFor(1999);
        assertEquals(List.of(), calls());
        idleFor(1);
        assertEquals(List.of(CallReceiver.DEFAULT_GATE), calls());
    }

    @Test
    public void j10_eachLogLineIsKeptNewestFirstAndSentToTheService() throws Exception {
        serve("{}");
        CallReceiver.appendLog(app(), "первая");
        CallReceiver.appendLog(app(), "вторая");
        String[] lines = log().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d вторая") && lines[1].endsWith(" первая"));
        // Each append POSTs its line to /log from a background thread, so the two posts are
        // compared as a set because they may arrive in either order.
        assertEquals(new HashSet<>(Arrays.asList(lines)), new HashSet<>(List.of(nextPost("/log"), nextPost("/log"))));
    }
}
