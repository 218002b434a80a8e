/*
 * Stand-in for Google Play services (play-services-location), which only talks to the Play services
 * app on a device: a plain replacement of the members that the app calls, nothing more.
 */
package com.google.android.gms.common.api;

/** The outcome of a call. */
public class Status {
    private final boolean success;

    /**
     * Holds only a success flag, with none of the status code or message of the real Status.
     */
    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
