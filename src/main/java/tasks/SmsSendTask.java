/*
 * Runs one gateway call off the UI thread. doInBackground posts request() to apiBaseUrl plus
 * path() and returns the parsed answer. onPostExecute, back on the UI thread, either toasts error
 * or hands the answer to apply. Subclasses change only path, request and apply, so the network and
 * error handling are shared.
 */
package tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Scanner;

import app.data.FirebaseHelper;
import app.sms.RecordBatch;

/**
 * Sends a batch through the teacher's SMS account, at the gateway MainActivity.apiBaseUrl (Remote Config sms_api_link).
 * The gateway's reference number is stamped by applyRecordBatch on every copy of the batch's records, and the
 * remaining credits go to "kalanSMS" for the credentials dialogs. A refused account or a failed request only toasts.
 */
public class SmsSendTask extends AsyncTask<Void, Void, JSONObject> {
    protected final Activity activity;
    protected final FirebaseHelper db;
    protected final RecordBatch batch;
    protected final String teacherKey;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private String error;

    public SmsSendTask(Activity activity, FirebaseHelper db, RecordBatch batch, String teacherKey) {
        this.activity = activity;
        this.db = db;
        this.batch = batch;
        this.teacherKey = teacherKey;
    }

    protected String path() {
        return "send";
    }

    protected JSONObject request() throws JSONException {
        JSONArray messages = new JSONArray();
        // Only tel and msg go out; the record keys in each map stay on the device for the status
        // writes.
        for (HashMap<String, String> m : batch.messages)
            messages.put(new JSONObject().put("tel", m.get("tel")).put("msg", m.get("msg")));
        return new JSONObject().put("user", batch.account).put("pass", batch.password).put("originator", batch.originator).put("messages", messages);
    }

    /** Posts request() as JSON; the answer on HTTP 200, otherwise null with the gateway's message kept in error. */
    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.apiBaseUrl + path()).openConnection();
            // Asking for output makes HttpURLConnection send a POST.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(request().toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // A non-200 answer is read from the error stream, which is parsed as JSON too.
            try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
                // The \A delimiter makes the whole stream one token, so next() returns the full
                // body.
                JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                if (code == 200) return answer;
                // optString gives "" when the body has no message.
                error = answer.optString("message");
            }
        } catch (IOException | JSONException e) {
            error = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        if (answer == null)
            Toast.makeText(activity, activity.getString(R.string.error_occured) + ": " + error, Toast.LENGTH_LONG).show();
        else
            apply(answer);
    }

    protected void apply(JSONObject answer) {
        // optInt gives 0 when refNo is missing. It is set before applyRecordBatch so that the
        // stamped copies carry it.
        batch.refNo = answer.optInt("refNo");
        db.applyRecordBatch(batch, teacherKey, activity);
        // The credits value likewise defaults to 0.
        activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putInt("kalanSMS", answer.optInt("credits")).apply();
    }
}
