/*
 * Base class for one kind of server request. request() builds the body with getRequest and opens a
 * NetworkConnection whose callbacks arrive at onRecv or onError. onRecv parses the response,
 * stores it through process, resets the owner's status and notifies observers, while onError
 * records the error and notifies them of the failure. The inProgress flag blocks a second send
 * while one is pending, nc holds the live connection for cancelRequest, and startTime records the
 * last send for the cache check in getData. Subclasses supply the URL, the protocol, the request
 * body and the parser.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.utils.DLog;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class RequestController<TYPE> implements NetworkConnectionObserver {
    
    /**
     * 1000 * 60 * 10 = 600000 ms.
     */
    private static final long CACHE_VALID_TIME = 1000 * 60 * 10;    //10 minutes

    /**
     * Each callback returns whether the observer stays registered; returning false removes it
     * during that notification.
     */
    public static interface DataObserver<TYPE> {
        public boolean onChange(RequestController<TYPE> requestController);
        public boolean onFail(RequestController<TYPE> requestController);
    }

    /**
     * Only when true does getData re-request after CACHE_VALID_TIME has passed since startTime.
     */
    protected boolean cacheable = false;
    public long startTime;

    protected TYPE data = null;
    protected MyError error;
    protected String errorString = null;
    protected boolean inProgress = false;
    private List<DataObserver<TYPE>> dataObservers = new LinkedList<RequestController.DataObserver<TYPE>>();

    private HasStatus objWithStatus;
    private boolean affectStatus;
    
    private NetworkConnection nc = null;
    
    public RequestController(HasStatus objWithStatus) {
        this(objWithStatus, true);
    }

    public RequestController(HasStatus objWithStatus, boolean affectStatus) {
        this.objWithStatus = objWithStatus;
        this.affectStatus = affectStatus;
    }
    
    /**
     * A stale cacheable result starts request() but still returns the current data at once; the
     * new value is stored only when onRecv runs. After clear() startTime is 0, so the age is
     * always over 600000 ms and the next call re-requests. When data is null it falls back to
     * getDataFromDB, which returns null unless overridden.
     */
    public final TYPE getData() {
        if (cacheable && System.currentTimeMillis() - startTime > CACHE_VALID_TIME) {
            request();
        }
        if (data == null) {
            data = getDataFromDB();
        }
        return data;
    }

    public MyError getError() {
        return error;
    }

    public String getErrorString() {
        return errorString;
    }

    /**
     * error is not reset here; only a successful onRecv clears it.
     */
    public void clear() {
        data = null;
        errorString = null;
        startTime = 0;
    }

    /**
     * An observer already present, judged by equals, is not added twice.
     */
    public void setDataObserver(DataObserver<TYPE> dataObserver) {
        if (dataObservers.contains(dataObserver)) {
            return;
        }
        dataObservers.add(dataObserver);
    }

    public void removeDataObserver(DataObserver<TYPE> dataObserver) {
        dataObservers.remove(dataObserver);
    }

    public void notifyObserversOnChange() {
        // Removal goes through the iterator, so observers that return false are dropped while the
        // list is being walked.
        Iterator<DataObserver<TYPE>> i = dataObservers.iterator();
        while (i.hasNext()) {
            DataObserver<TYPE> next = i.next();
            if (!next.onChange(this)) {
                i.remove();
            }
        }
    }

    public void notifyObserversOnFail() {
        Iterator<DataObserver<TYPE>> i = dataObservers.iterator();
        while (i.hasNext()) {
            DataObserver<TYPE> next = i.next();
            if (!next.onFail(this)) {
                i.remove();
            }
        }
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }
    
    /**
     * Returns true when a request is already pending or has just been sent. It returns false when
     * the request is unsupported, has no URL, or the body cannot be built; a build failure also
     * goes through onError, so failure observers are notified.
     */
    public final boolean request() {
        if (inProgress) {
            DLog.d(this, "-| [%s] ignore", getDescription());
            return true;
        }
        if (!isSupported()) {
            DLog.d(this, "-| [%s] not supported", getDescription());
            return false;
        }
        if (getURL() == null) {
            DLog.d(this, "-| [%s] getURL() returned null", getDescription());
            return false;
        }
        String request;
        try {
            request = getRequest();
        } catch (Exception e) {
            DLog.e(this, e);
            onError(new MyError(e.getMessage()));
            return false;
        }
        // Set before sending, so any call to request() made before the reply arrives is ignored.
        inProgress = true;
        DLog.d(this, "-> [%s] send: %s", getDescription(), request);
        sendRequest(request);
        return true;
    }
    
    protected void sendRequest(String request) {
        // The cache age counts from the send, not from the reply.
        startTime = System.currentTimeMillis();
        nc = new NetworkConnection(getURL(), getProtocol(), getAuthType(), getLogin(), getCredentials());
        nc.setObserver(this);
        nc.send(request);
    }
    
    /**
     * Does nothing when no connection is open. Observers are not notified of the cancel.
     */
    public void cancelRequest() {
        if (nc != null) {
            DLog.d(this, "|- [%s] canceled", getDescription());
            nc.cancel(true);
            nc = null;
            inProgress = false;
        }
    }
    
    @Override
    public void onReceiveHeaders(int statusCode, String statusLine, Map<String, List<String>> map) throws MyError {
        // do nothing
    }

    @Override
    public void onRecv(String response) {
        DLog.d(this, "<- [%s] recv: %s", getDescription(), response);
        // Cleared before parsing, so observers called below can start a new request.
        inProgress = false;
        nc = null;
        boolean change;
        try {
            TYPE d = parse(response);
            change = process(d);
            // The previous error is cleared only after parsing and process both succeed. A MyError
            // from either one goes to onError and leaves data as it was.
            error = null;
            errorString = null;
            if (affectStatus && objWithStatus != null) {
                objWithStatus.setStatus(HasStatus.Status.NORMAL);
            }
            if (change) {
                notifyObserversOnChange();
            }
        } catch (MyError e) {
            onError(e);
        }
    }

    @Override
    public void onError(MyError error) {
        // Type 0 and REQUEST_ERROR leave the owner's status untouched; every other type sets it to ERROR.
        if (error.type == 0 || error.type == MyError.REQUEST_ERROR) {
            DLog.d(this, "<- [%s] op error: %s", getDescription(), error.getMessage());
        } else {
            DLog.d(this, "<- [%s] error: %s", getDescription(), error.getMessage());
            if (affectStatus && objWithStatus != null) {
                objWithStatus.setStatus(HasStatus.Status.ERROR, error);
            }
        }
        // Data is kept, but error, errorString and the cleared progress state are set on every
        // failure, and failure observers are always notified.
        this.error = error;
        this.errorString = error.getMessage();
        inProgress = false;
        nc = null;
        notifyObserversOnFail();
    }
    
    protected boolean isSupported() {
        return true;
    }
    
    protected String getDescription() {
        return String.valueOf(getURL());
    }
    
    protected String getLogin() {
        return null;
    }
    
    protected String getCredentials() {
        return null;
    }

    protected TYPE getDataFromDB() {
        return null;
    }

    /**
     * By default it replaces the data and reports a change every time. Overrides can return false
     * to keep observers from being notified.
     */
    protected boolean process(TYPE data) {
        this.data = data;
        return true;
    }

    protected MyError processException(Exception e) {
        return new MyError(MyError.INTERNAL_SERVER_ERROR, e.getMessage());
    }

    protected MyError processWrongStatusError(String status) {
        return new MyError(MyError.INTERNAL_SERVER_ERROR, String.format("Status `%s` is invalid.", status));
    }
    
    protected MyError processWrongStatusError(String status, String tag) {
        return new MyError(MyError.INTERNAL_SERVER_ERROR, String.format("Status `%s` of `%s` is invalid.", status, tag));
    }

    // Maps a Plesk system error code to an error type
    protected MyError processStatusError(int errcode, String errtext) {
        int type;
        // For example, errcode 1011 gives type 11. Any code not listed, including -1 when no
        // errcode was parsed, gives type 4.
        switch (errcode) {
            case 2:
            case 1005:
                type = 1;
                break;
            case 1001:
            case 1013:
            case 1029:
            case 11003:
                type = 3;
                break;
            case 1004:
                type = 13;
                break;
            case 1030:
                type = 6;
                break;
            case 1010:
            case 1011:
            case 1012:
                type = 11;
                break;
            default:
                type = 4;
                break;
        }
        return new MyError(type, errcode, errtext);
    }
    
    // Maps a Plesk operation error code to an error type
    protected MyError processOperationError(int errcode, String errtext) {
        int type;
        // 1004, 1005 and 1030 map as in processStatusError, but all other codes, including 1001
        // and -1, give type 10 here.
        switch (errcode) {
            case 1004:
                type = 13;
                break;
            case 1005:
                type = 1;
                break;
            case 1030:
                type = 6;
                break;
            default:
                type = 10;
                break;
        }
        return new MyError(type, errcode, errtext);
    }
    
    /**
     * Must report failures as MyError, which onRecv routes to onError.
     */
    protected abstract TYPE parse(String response) throws MyError;
    
    protected abstract NetworkConnection.Protocol getProtocol();
    
    protected NetworkConnection.AuthType getAuthType() {
        return NetworkConnection.AuthType.NO;
    }
    
    protected abstract URL getURL();
    
    protected abstract String getRequest() throws Exception;
    
    /**
     * Exposes getRequest and parse without a network connection.
     */
    public String getRequestForTest() throws Exception {
        return getRequest();
    }

    public TYPE parseForTest(String in) throws MyError {
        return parse(in);
    }

}
