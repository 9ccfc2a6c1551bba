/*
 * Lets an update refuse to run now and carry, in the exception itself, the delay after which it
 * should be retried.
 */
package com.larvalabs.slidescreen.exception;

/**
 * Thrown by an update that cannot run now and should be tried again after a delay.
 */
public class NeedRescheduleException extends Exception {

    /**
     * Given at construction and never changed.
     */
    private long millisToReschedule;

    public NeedRescheduleException(String message, long millisToReschedule) {
        super(message);
        this.millisToReschedule = millisToReschedule;
    }

    /**
     * How long to wait, in milliseconds, before the update is tried again.
     */
    public long getMillisToReschdule() {
        return millisToReschedule;
    }
}
