/*
 * Carries one batch from its message maps into the gateway call of SmsSendTask, which stamps refNo
 * from the answer. SmsReportTask later reads that refNo back.
 */
package app.sms;

import com.sysalio.okuloskopsms.models.firebase.ResultRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A batch of SMS for the gateway: type 1 exam results, type 2 behaviour records, type 3 local
 * messages. Each message map holds "tel" and "msg" plus the keys of its record; records holds
 * those keys, one per message.
 */
public class RecordBatch {
    public int type;
    public String originator;
    public String account;
    public String password;
    public ArrayList<HashMap<String, String>> messages;
    public int refNo;
    public List<ResultRecord> records = new ArrayList<>();

    public RecordBatch(int type, String originator, String account, String password, ArrayList<HashMap<String, String>> messages) {
        this.type = type;
        this.originator = originator;
        this.account = account;
        this.password = password;
        this.messages = messages;
        // Builds one ResultRecord per map in list order, so records.get(i) belongs to
        // messages.get(i); maps added to messages later get no record.
        for (HashMap<String, String> m : messages)
            records.add(new ResultRecord(m));
    }
}
