/*
 * Base class for single FTP tasks such as create, delete and download. A subclass supplies an
 * FTPOperation that works on a connected client and sets data, or records error through
 * operationError. executeFTPOperation starts a new FTPClientConnection for each run and reports
 * back through a private ConnectionObserver. That observer forwards the outcome to an optional
 * DataObserver and drives a progress observer shared by all instances.
 */
package com.elrotec.plesk.mobile.network;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public abstract class FTPClientOperation<TYPE> {
    private String ftpHost;
    protected String login;
    private String password;

    protected TYPE data = null;

    public MyError error;

    private FTPClientConnection clientConnection = null;
    /**
     * The progress observer is static and shared by every operation. It must be set before
     * executeFTPOperation, which calls onStartProgress on it without a null check.
     */
    public static ProgressFTPObserver progressObserver;

    public FTPClientOperation(String ftpHost, String login, String password) {
        this.ftpHost = ftpHost;
        this.login = login;
        this.password = password;
    }

    public TYPE getData() {
        return data;
    }

    public void setDataObserver(DataObserver<TYPE> dataObserver) {
        this.dataObserver = dataObserver;
    }

    public void removeDataObserver() {
        this.dataObserver = null;
    }

    /**
     * A new connection task is made on every call. A task is started first and progress begins
     * afterwards, so two calls run as two separate connections.
     */
    public void executeFTPOperation() {
        clientConnection = new FTPClientConnection(ftpHost, login, password);
        clientConnection.setConnectionObserver(connectionObserver);
        clientConnection.executeFTPOperation(getOperation());
        progressObserver.onStartProgress();
    }

    protected abstract FTPOperation getOperation();

    protected void operationError(Exception e) {
        error = new MyError(e.getMessage());
    }

    protected void checkReplyCode(FTPClient client) throws Exception {
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new Exception(client.getReplyString());
        }
    }

    private DataObserver<TYPE> dataObserver;

    /**
     * onChange forwards data and stops progress only when data is non-null. onFail prefers the
     * connection's error, and when that is null it falls back to the error recorded by
     * operationError. Both methods clear clientConnection.
     */
    private ConnectionObserver connectionObserver = new ConnectionObserver() {
        @Override
        public boolean onChange() {
            clientConnection = null;
            if (data != null) {
                if (dataObserver != null) dataObserver.onChange(data);
                progressObserver.onStopProgress();
            }
            return true;
        }

        @Override
        public boolean onFail(MyError e) {
            clientConnection = null;
            if (e == null) {
                if (dataObserver != null) {
                    dataObserver.onFail(error);
                }
            } else {
                if (dataObserver != null) {
                    dataObserver.onFail(e);
                }
            }
            progressObserver.onStopProgress();
            return true;
        }
    };

    public interface DataObserver<TYPE> {
        boolean onChange(TYPE data);

        boolean onFail(MyError error);
    }

    public interface ConnectionObserver {
        boolean onChange();

        boolean onFail(MyError error);
    }
}
