/*
 * Holds a user's profile and the students linked to it, mapped by Firebase through public fields,
 * with unknown keys ignored on read. The three-argument constructor starts an empty students map.
 * The no-argument constructor, which Firebase needs for reading, leaves the map null until data
 * fills it.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class UserAccount {
    public String tokenId;
    public String uid;
    public String username;
    public String email;
    public String photoUrl;
    public String referrerParent;
    public String referrerUid;
    public HashMap<String, Student> students;
    public long firstseen;
    public long lastSeen;
    public long freeuntil;

    public UserAccount() {

    }

    public UserAccount(String uid, String username, String email) {
        this.uid = uid;
        this.username = username;
        this.email = email;
        this.students = new HashMap<String, Student>();
    }

    /**
     * Writes the profile fields and the students map. lastSeen is not included, so a write through
     * this map leaves it out.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("username", username);
        result.put("email", email);
        result.put("photoUrl", photoUrl);
        result.put("tokenId", tokenId);
        result.put("students", students);
        result.put("firstseen", firstseen);
        result.put("freeuntil", freeuntil);
        result.put("referrerParent", referrerParent);
        result.put("referrerUid", referrerUid);
        return result;
    }
}
