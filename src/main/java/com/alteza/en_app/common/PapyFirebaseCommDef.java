package com.alteza.en_app.common;

/**
 * Firebase Analytics event names used by the app.
 */
public class PapyFirebaseCommDef {

    /**
     * Logged when a push notification is received.
     */
    public static final String FBKEY_NOTIFY_RECEIVE = "notify_receive";
}
