package ru.pririra;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Read by the click handlers; gateInput is also overwritten with the saved gate on every
     * refreshUI, so unsaved text in it does not survive a refresh.
     */
    private EditText gateInput, nameInput, phoneInput;

    /**
     * Emptied and refilled on each refreshUI, with one row per stored contact object.
     */
    private LinearLayout contactsBox;

    private TextView logView, permsView;



    /**
     * Used both for the request made by the Права button and for the per-permission check in
     * refreshUI, so an entry added here appears in both places.
     */
    private static final String[] PERMS = {

            Manifest.permission.READ_PHONE_STATE,

            Manifest.permission.READ_CALL_LOG,

            Manifest.permission.ANSWER_PHONE_CALLS,

            Manifest.permission.CALL_PHONE

    };



    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A ScrollView takes exactly one child, so every section is added to root and root alone
        // goes into the scroll view.
        ScrollView scroll = new ScrollView(this);

        scroll.setBackgroundColor(Color.parseColor("#121212"));

        LinearLayout root = new LinearLayout(this);

        root.setOrientation(LinearLayout.VERTICAL);

        root.setPadding(36, 48, 36, 64);



        // Заголовок

        TextView title = new TextView(this);

        title.setText("PririRa — Ворота");

        title.setTextSize(22);

        title.setTextColor(Color.WHITE);

        root.addView(title);

        // Статус прав

        permsView = new TextView(this);

        permsView.setPadding(0, 12, 0, 12);

        permsView.setTextSize(13);

        permsView.setTextColor(Color.parseColor("#CCCCCC"));

        root.addView(permsView);

        // Кнопки: Права / Тест / Синхр

        LinearLayout rowBtns = new LinearLayout(this);

        rowBtns.setOrientation(LinearLayout.HORIZONTAL);

        Button btnPerms = new Button(this);

        btnPerms.setText("Права");

        // The request code 101 is never inspected; onRequestPermissionsResult refreshes for any
        // result.
        btnPerms.setOnClickListener(v -> requestPermissions(PERMS, 101));

        rowBtns.addView(btnPerms);

        Button btnTest = new Button(this);

        btnTest.setText("Тест ворот");

        btnTest.setOnClickListener(v -> {

            String gate = gateInput.getText().toString().trim();

            // Dials whatever is typed, even if it was never saved; an empty field falls back to
            // the same default string that refreshUI uses.
            CallReceiver.dialGate(this, gate.isEmpty() ? CallReceiver.DEFAULT_GATE : gate);

            // Besides redrawing, this resets the gate field to the saved value, discarding the
            // text just used for the test.
            refreshUI();

        });

        rowBtns.addView(btnTest);

        Button btnSync = new Button(this);

        btnSync.setText("Синхр. :8788");

        btnSync.setOnClickListener(v -> syncFromRust());

        rowBtns.addView(btnSync);

        root.addView(rowBtns);

        // Номер ворот

        root.addView(sectionLabel("Номер ворот:"));

        LinearLayout rowGate = new LinearLayout(this);

        rowGate.setOrientation(LinearLayout.HORIZONTAL);

        gateInput = styledEdit("+70000000000", InputType.TYPE_CLASS_PHONE);

        // Width 0 with weight 1 makes the field take all row space left over after the Save
        // button.
        gateInput.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        rowGate.addView(gateInput);

        Button btnSaveGate = new Button(this);

        btnSaveGate.setText("Сохранить");

        btnSaveGate.setOnClickListener(v -> {

            String gate = gateInput.getText().toString().trim();

            // Empty input is ignored without a message, so this button never stores an empty gate.
            if (!gate.isEmpty()) {

                getSharedPreferences("pririra_prefs", MODE_PRIVATE).edit().putString("gate", gate).apply();

                // apply() updates the in-memory preferences at once, so pushToRust, which reads
                // the gate right away, already sees the new value.
                pushToRust();

                Toast.makeText(this, "Номер ворот сохранён", Toast.LENGTH_SHORT).show();

            }

        });

        rowGate.addView(btnSaveGate);

        root.addView(rowGate);

        // Добавить номер

        root.addView(sectionLabel("Добавить номер:"));

        nameInput = styledEdit("Имя (например: Петров)", InputType.TYPE_CLASS_TEXT);

        root.addView(nameInput);

        phoneInput = styledEdit("Номер (например: +70000000005)", InputType.TYPE_CLASS_PHONE);

        root.addView(phoneInput);

        Button btnAddC = new Button(this);

        btnAddC.setText("+ Добавить в список");

        btnAddC.setOnClickListener(v -> addContact());

        root.addView(btnAddC);

        // Список

        root.addView(sectionLabel("Разрешённые номера:"));

        contactsBox = new LinearLayout(this);

        contactsBox.setOrientation(LinearLayout.VERTICAL);

        root.addView(contactsBox);

        // Журнал

        LinearLayout rowLogHdr = new LinearLayout(this);

        rowLogHdr.setOrientation(LinearLayout.HORIZONTAL);

        rowLogHdr.setGravity(Gravity.CENTER_VERTICAL);

        TextView logLabel = sectionLabel("Журнал звонков:");

        logLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        rowLogHdr.addView(logLabel);

        Button btnRef = new Button(this);

        btnRef.setText("Обновить");

        btnRef.setOnClickListener(v -> refreshUI());

        rowLogHdr.addView(btnRef);

        Button btnClear = new Button(this);

        btnClear.setText("Очистить");

        btnClear.setOnClickListener(v -> {

            // Only the log key is blanked; refreshUI then shows the empty-log placeholder.
            getSharedPreferences("pririra_prefs", MODE_PRIVATE).edit().putString("log", "").apply();

            refreshUI();

        });

        rowLogHdr.addView(btnClear);

        root.addView(rowLogHdr);

        logView = new TextView(this);

        logView.setBackgroundColor(Color.parseColor("#1C1C1C"));

        logView.setTextColor(Color.parseColor("#B8F2B8"));

        logView.setPadding(20, 16, 20, 16);

        logView.setTextSize(12.5f);

        root.addView(logView);

        scroll.addView(root);

        setContentView(scroll);

        // Must come after every view is created, because refreshUI writes to permsView, gateInput,
        // contactsBox and logView.
        refreshUI();

    }



    @Override

    protected void onResume() {

        super.onResume();

        // Redraws on every return to the screen, so preference changes made while the activity was
        // paused are shown.
        refreshUI();

    }



    @Override

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Redraws for any outcome so the status line shows which permissions were granted or
        // denied.
        refreshUI();

    }



    /**
     * Shared styling for the section headings; the returned view is not yet attached to any
     * parent.
     */
    private TextView sectionLabel(String txt) {

        TextView tv = new TextView(this);

        tv.setText(txt);

        tv.setTextSize(16);

        tv.setTextColor(Color.parseColor("#80D8FF"));

        tv.setPadding(0, 24, 0, 8);

        return tv;

    }



    /**
     * Shared styling for the input fields; the caller picks the input type, for example a phone
     * keypad for number fields.
     */
    private EditText styledEdit(String hint, int inputType) {

        EditText et = new EditText(this);

        et.setHint(hint);

        et.setHintTextColor(Color.parseColor("#888888"));

        et.setTextColor(Color.WHITE);

        et.setBackgroundColor(Color.parseColor("#222222"));

        et.setPadding(20, 16, 20, 16);

        et.setInputType(inputType);

        return et;

    }



    /**
     * Adds a contact, or updates the stored one whose phone gives the same CallReceiver.tail10
     * value, then saves, logs, pushes and redraws.
     */
    private void addContact() {

        String name = nameInput.getText().toString().trim();

        String phone = phoneInput.getText().toString().trim();

        // Input is rejected before preferences are touched when the tail10 value has fewer than 7
        // characters.
        if (CallReceiver.tail10(phone).length() < 7) {

            Toast.makeText(this, "Введите корректный номер", Toast.LENGTH_SHORT).show();

            return;

        }

        try {

            JSONArray arr = CallReceiver.loadContacts(this);

            String t = CallReceiver.tail10(phone);

            boolean found = false;

            // Matching uses tail10, not the raw text. Re-adding a number that is already stored
            // replaces both its phone and its name, even with an empty name, so this path never
            // creates a second entry with the same tail10 value.
            for (int i = 0; i < arr.length(); i++) {

                JSONObject o = arr.getJSONObject(i);

                if (t.equals(CallReceiver.tail10(o.optString("phone", "")))) {

                    o.put("phone", phone);

                    o.put("name", name);

                    found = true;

                    break;

                }

            }

            if (!found) {

                JSONObject o = new JSONObject();

                o.put("phone", phone);

                o.put("name", name);

                arr.put(o);

            }

            // The whole array is rewritten under "numbers"; there is no per-entry storage.
            getSharedPreferences("pririra_prefs", MODE_PRIVATE).edit().putString("numbers", arr.toString()).apply();

            nameInput.setText("");

            phoneInput.setText("");

            // With an empty name the log line shows only the phone.
            CallReceiver.appendLog(this, "➕ Добавлен: " + (name.isEmpty() ? phone : name + " (" + phone + ")"));

            pushToRust();

            refreshUI();

        } catch (Exception e) {

            // On a JSON error the inputs are left filled and nothing is saved.
            Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show();

        }

    }



    /**
     * index is the array position captured by refreshUI when it built the row; the array is
     * rebuilt without that position.
     */
    private void removeContact(int index) {

        try {

            JSONArray arr = CallReceiver.loadContacts(this);

            JSONArray kept = new JSONArray();

            String removed = "";

            for (int i = 0; i < arr.length(); i++) {

                if (i == index) {

                    JSONObject o = arr.getJSONObject(i);

                    removed = o.optString("name", "") + " " + o.optString("phone", "");

                } else {

                    // Other elements are copied as they are, including non-object entries that
                    // refreshUI skips when drawing.
                    kept.put(arr.get(i));

                }

            }

            getSharedPreferences("pririra_prefs", MODE_PRIVATE).edit().putString("numbers", kept.toString()).apply();

            // If no element sits at index, the array is saved unchanged and the log line carries
            // only the prefix.
            CallReceiver.appendLog(this, "➖ Удалён: " + removed.trim());

            pushToRust();

            refreshUI();

        } catch (Exception ignore) {

        }

    }



    /**
     * The gate, delay and contacts are read on the calling thread before the worker starts, so the
     * worker sends a snapshot of the preferences at call time.
     */
    private void pushToRust() {

        SharedPreferences prefs = getSharedPreferences("pririra_prefs", MODE_PRIVATE);

        String gate = prefs.getString("gate", CallReceiver.DEFAULT_GATE);

        int delay = prefs.getInt("delay_ms", CallReceiver.DEFAULT_DELAY_MS);

        JSONArray nums = CallReceiver.loadContacts(this);

        new Thread(() -> {

            try {

                JSONObject cfg = new JSONObject();

                cfg.put("gate", gate);

                cfg.put("delay_ms", delay);

                cfg.put("numbers", nums);

                // Timeouts are 2 s and every failure is swallowed; local preferences stay as
                // written whether or not the service answered.
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8788/save").openConnection();

                c.setRequestMethod("POST");

                c.setConnectTimeout(2000);

                c.setReadTimeout(2000);

                c.setDoOutput(true);

                try {

                    try (OutputStream os = c.getOutputStream()) {

                        // The body is the config JSON indented by 2 spaces, encoded as UTF-8.
                        os.write(cfg.toString(2).getBytes(StandardCharsets.UTF_8));

                    }

                    // Reading the response code makes HttpURLConnection complete the exchange; the
                    // code itself is not checked.
                    c.getResponseCode();

                } finally {

                    c.disconnect();

                }

            } catch (Exception ignore) {

            }

        }).start();

    }



    /**
     * Replaces the local gate, delay and contact list with the "config" object returned by the
     * local service, then redraws on the UI thread.
     */
    private void syncFromRust() {

        new Thread(() -> {

            try {

                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8788/json").openConnection();

                c.setConnectTimeout(2500);

                c.setReadTimeout(2500);

                StringBuilder sb = new StringBuilder();

                String line;

                // readLine drops line breaks; joining the lines still parses as JSON, where line
                // breaks are only whitespace between tokens.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {

                    while ((line = br.readLine()) != null) sb.append(line);

                } finally {

                    c.disconnect();

                }

                JSONObject root = new JSONObject(sb.toString());

                // A reply without a "config" object throws here, so preferences are left untouched
                // and the error is logged below.
                JSONObject config = root.getJSONObject("config");

                String gate = config.optString("gate", CallReceiver.DEFAULT_GATE);

                int delay = config.optInt("delay_ms", CallReceiver.DEFAULT_DELAY_MS);

                // optJSONArray returns null when "numbers" is missing or is not an array; in that
                // case the built-in six-entry list is stored instead.
                JSONArray arr = config.optJSONArray("numbers");

                // Values overwrite the local ones outright with no merge, and missing fields fall
                // back to the defaults above.
                getSharedPreferences("pririra_prefs", MODE_PRIVATE).edit()

                        .putString("gate", gate)

                        .putInt("delay_ms", delay)

                        .putString("numbers", arr != null ? arr.toString()
                                : CallReceiver.DEFAULT_NUMBERS_JSON)

                        .apply();

                CallReceiver.appendLog(this, "🔄 Синхронизировано с :8788");

            } catch (Exception e) {

                CallReceiver.appendLog(this, "⚠️ Ошибка :8788: " + e.getMessage());

            }

            // Runs after both success and failure; views may only be touched on the UI thread,
            // hence runOnUiThread.
            runOnUiThread(this::refreshUI);

        }).start();

    }



    /**
     * Rebuilds the permission line, the gate field, the contact rows and the log text from
     * preferences; it is the only place the screen reads stored state.
     */
    private void refreshUI() {

        StringBuilder sb = new StringBuilder();

        boolean all = true;

        for (String p : PERMS) {

            boolean granted = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;

            if (!granted) all = false;

            // Only the part after the last dot is shown, e.g. "android.permission.READ_CALL_LOG"
            // becomes "READ_CALL_LOG".
            sb.append(granted ? "✅ " : "❌ ").append(p.substring(p.lastIndexOf('.') + 1)).append("  ");

        }

        permsView.setText((all ? "Права: ВСЕ ОК\n" : "Права: НАЖМИ «ПРАВА»\n") + sb);

        SharedPreferences prefs = getSharedPreferences("pririra_prefs", MODE_PRIVATE);

        gateInput.setText(prefs.getString("gate", CallReceiver.DEFAULT_GATE));

        contactsBox.removeAllViews();

        JSONArray arr = CallReceiver.loadContacts(this);

        for (int i = 0; i < arr.length(); i++) {

            // Non-object entries are skipped, but i still advances, so each row's idx stays equal
            // to its position in the stored array.
            JSONObject o = arr.optJSONObject(i);

            if (o == null) continue;

            String nm = o.optString("name", "");

            String ph = o.optString("phone", "");

            LinearLayout row = new LinearLayout(this);

            row.setOrientation(LinearLayout.HORIZONTAL);

            row.setGravity(Gravity.CENTER_VERTICAL);

            row.setBackgroundColor(Color.parseColor("#1D1D1D"));

            row.setPadding(16, 10, 12, 10);

            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(

                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            rp.setMargins(0, 4, 0, 4);

            row.setLayoutParams(rp);

            TextView tv = new TextView(this);

            tv.setText((nm.isEmpty() ? "Без имени" : nm) + "\n" + ph);

            tv.setTextColor(Color.WHITE);

            tv.setTextSize(14);

            tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            row.addView(tv);

            Button del = new Button(this);

            del.setText("✕");

            // A final copy is needed for the lambda; each delete button keeps the index from this
            // refresh.
            final int idx = i;

            del.setOnClickListener(v -> removeContact(idx));

            row.addView(del);

            contactsBox.addView(row);

        }

        String log = prefs.getString("log", "");

        // An empty log shows a placeholder instead of a blank box.
        logView.setText(log.isEmpty() ? "(журнал пока пуст)" : log);

    }

}
