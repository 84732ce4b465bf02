/*
 * Takes the locating keys out of one message map of a batch, so later status writes do not need
 * the map.
 */
package com.sysalio.okuloskopsms.models.firebase;

import java.util.Map;

/**
 * One message of an SMS batch: the keys that locate its result or record copies (type 1: examKey
 * and studentKey; type 2: recordKey, date and studentKey), or its local message id (mesajid).
 */
public class ResultRecord {
    public String studentKey;
    public String examKey;
    public String recordKey;
    public String date;
    public String mesajid;

    /**
     * A key missing from the map leaves its field null.
     */
    public ResultRecord(Map<String, String> message) {
        studentKey = message.get("studentKey");
        examKey = message.get("examKey");
        recordKey = message.get("recordKey");
        date = message.get("date");
        mesajid = message.get("mesajid");
    }
}
