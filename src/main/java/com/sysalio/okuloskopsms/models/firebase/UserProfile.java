/*
 * A Firebase Realtime Database model of a user profile; Firebase maps the public fields directly
 * and ignores unknown stored properties. The constructors each fill a different subset of the
 * fields, and toMap gives a map for database writes.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class UserProfile
{

    public String uid;
    public String username;
    public String email;
    public String lastschool;
    public String photoUrl;
    public String tokenId;
    public String referrerUid;
    public long freeuntil;
    public long lastSeen;
    public boolean isOnline;

    /**
     * Firebase needs this no-argument constructor to deserialize snapshots.
     */
    public UserProfile()
    {
    }

    public UserProfile(String username, String email)
    {
        this.username = username;
        this.email = email;
    }

    public UserProfile(String uid, String username, String email, String photoUrl, String tokenId)
    {
        this.uid = uid;
        this.username = username;
        this.email = email;
        this.photoUrl = photoUrl;
        this.tokenId = tokenId;
    }

    public UserProfile(String username, String email, String schoolKey)
    {
        this.username = username;
        this.email = email;
        this.lastschool = schoolKey;
    }

    /**
     * The map holds uid, username, email, photoUrl, tokenId, lastschool and freeuntil. It does not
     * contain referrerUid, lastSeen or isOnline.
     */
    @Exclude
    public Map<String, Object> toMap()
    {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("username", username);
        result.put("email", email);
        result.put("photoUrl", photoUrl);
        result.put("tokenId", tokenId);
        result.put("lastschool", lastschool);
        result.put("freeuntil", freeuntil);


        return result;
    }

}
