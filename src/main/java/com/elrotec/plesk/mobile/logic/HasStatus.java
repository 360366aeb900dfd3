/*
 * Tracks a status together with the error that goes with it, and tells registered observers when
 * either one changes. A new object starts as UNKNOWN with the shared no-error value. Every setter
 * funnels into `setStatus(Status, MyError)`, which skips notification when neither the status nor
 * the error differs.
 */
package com.elrotec.plesk.mobile.logic;

import com.elrotec.plesk.mobile.network.MyError;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class HasStatus {
    /**
     * A single shared sentinel used whenever a status is set without an error.
     */
    private static final MyError MY_NO_ERROR = new MyError(0, "NO_ERROR");

        public enum Status { NORMAL, ERROR, UNKNOWN }

    private Status status = Status.UNKNOWN;
    private MyError statusError = MY_NO_ERROR;

    public void setError(MyError error)  {
        setStatus(Status.ERROR, error);
    }

    public void setStatus(Status status, MyError error) {
        // Notifying only on a real change means repeated identical updates do not wake observers
        // again.
        if (this.status != status || !this.statusError.equals(error)) {
            this.status = status;
            this.statusError = error;
            notifyStatusChanged();
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        setStatus(status, MY_NO_ERROR);
    }

    public MyError getStatusError() {
        return statusError;
    }

    public String getErrorDescription() {
        return statusError.getDescription();
    }

    public String getErrorDetails() {
        return statusError.getDetails();
    }

    public interface StatusObserver {
        void onChange(HasStatus status);
    }

    /**
     * A `ConcurrentLinkedQueue` iterates without `ConcurrentModificationException`, so an observer
     * may add or remove observers while `notifyStatusChanged` runs.
     */
    private Collection<StatusObserver> statusObservers = new ConcurrentLinkedQueue<>();

    public void addStatusObserver(StatusObserver observer) {
        // The `contains` check keeps an observer from being registered, and notified, twice.
        if (statusObservers.contains(observer)) {
            return;
        }
        this.statusObservers.add(observer);
    }

    public void removeStatusObserver(StatusObserver observer) {
        this.statusObservers.remove(observer);
    }

    public void notifyStatusChanged() {
        for (StatusObserver observer : this.statusObservers) {
            observer.onChange(this);
        }
    }
}
