// Stand-in for Firebase Realtime Database's DatabaseError; the in-memory stand-in never cancels a listener.
package com.google.firebase.database;

/**
 * Has none of Firebase's getCode, getMessage or toException.
 */
public final class DatabaseError {
    private DatabaseError() {
    }
}
