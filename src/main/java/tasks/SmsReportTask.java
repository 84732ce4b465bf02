/*
 * Reuses the request-and-answer flow of SmsSendTask and changes only the path, the request body
 * and what apply does with the answer.
 */
package tasks;

import android.app.Activity;

import com.sysalio.okuloskopsms.models.firebase.ResultRecord;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.FirebaseHelper;
import app.sms.RecordBatch;

/**
 * Asks the gateway for the report of batch.refNo and writes each record's SMS status from its number's state:
 * 2 delivered, 3 failed (as the phone sending does); exam results for type 1, behaviour records for type 2.
 */
public class SmsReportTask extends SmsSendTask {

    public SmsReportTask(Activity activity, FirebaseHelper db, RecordBatch batch, String teacherKey) {
        super(activity, db, batch, teacherKey);
    }

    @Override
    protected String path() {
        return "report";
    }

    @Override
    protected JSONObject request() throws JSONException {
        // Sends only the credentials and refNo, so refNo must already hold the number stamped when
        // the batch was sent.
        return new JSONObject().put("user", batch.account).put("pass", batch.password).put("refNo", batch.refNo);
    }

    /** records follow the batch's messages one to one; a number the report does not hold is left as it is. */
    @Override
    protected void apply(JSONObject answer) {
        JSONObject numbers = answer.optJSONObject("numbers");
        for (int i = 0; i < batch.records.size(); i++) {
            // Looked up by phone number, so messages to one number share one state. optString
            // gives "" for a number the report lacks.
            String state = numbers.optString(batch.messages.get(i).get("tel"));
            if (state.isEmpty()) continue;
            ResultRecord r = batch.records.get(i);
            // Any non-empty state other than "delivered" counts as failed and gives 3.
            int status = state.equals("delivered") ? 2 : 3;
            if (batch.type == 1) db.setExamSmsStatus(r, status);
            else db.setRecordSmsStatus(teacherKey, r, status);
        }
    }
}
