/*
 * Runs one FTP operation on a background thread of an AsyncTask. It opens a fresh connection, logs
 * in, hands the connected client to the operation, and always disconnects afterwards. The boolean
 * result is passed to the observer on the UI thread: true goes to onChange, and false goes to
 * onFail together with any connection error that was recorded. The observer must be set before
 * execution, because onPostExecute uses it without a null check.
 */
package com.elrotec.plesk.mobile.network;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClientConnection extends AsyncTask<FTPOperation, Void, Boolean> {
    private String ftpHost;
    private String login;
    private String password;
    private FTPClientOperation.ConnectionObserver connectionObserver;
    private MyError error;

    protected FTPClient client;

    public FTPClientConnection(String ftpHost, String login, String password) {
        this.ftpHost = ftpHost;
        this.login = login;
        this.password = password;
    }

    public void setConnectionObserver(FTPClientOperation.ConnectionObserver connectionObserver) {
        this.connectionObserver = connectionObserver;
    }

    /**
     * The client tries to auto-detect UTF-8 and asks the server to turn UTF-8 on. Only the reply
     * to the login is checked, and a negative reply becomes a MyError that holds the server's
     * reply text.
     */
    public void connect() throws IOException, MyError {
        client = new FTPClient();
        client.setAutodetectUTF8(true);
        client.connect(ftpHost);
        client.sendCommand("OPTS UTF8 ON");
        client.login(login, password);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new MyError(client.getReplyString());
        }
    }

    /**
     * Logout runs inside try so that disconnect runs even if logout throws. Any exception from
     * either call is logged and swallowed, because this runs in a finally block and must not hide
     * the operation's result.
     */
    public void disconnect() {
        try {
            if (client.isConnected()) {
                try {
                    client.logout();
                } finally {
                    client.disconnect();
                }
            }
        } catch (Exception e) {
            Log.e("FTPClient", e.getMessage(), e);
        }
    }

    /**
     * From Honeycomb on, execute() runs tasks one after another on a single thread. Using
     * THREAD_POOL_EXECUTOR lets several FTP operations run at the same time.
     */
    public void executeFTPOperation(FTPOperation ftpOperation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(THREAD_POOL_EXECUTOR, ftpOperation);
        } else {
            execute(ftpOperation);
        }
    }

    /**
     * Only the first operation passed in is executed. The result stays false when connect or the
     * operation fails. connect errors are turned into a CONNECT_ERROR in error, while the
     * operation's own failures leave error null here.
     */
    @Override
    protected Boolean doInBackground(FTPOperation... ftpOperations) {
        boolean operationResult = false;
        try {
            connect();
            FTPOperation ftpOperation = ftpOperations[0];
            operationResult = ftpOperation.executeOperation(client);
        } catch (MyError e) {
            Log.e("FTPClient", e.getMessage(), e);
            connectMyError(e);
        } catch (IOException e) {
            Log.e("FTPClient", e.getMessage(), e);
            connectError(e);
        } finally {
            disconnect();
        }

        return operationResult;
    }

    /**
     * On the false branch error may be null, when the operation itself returned false. The
     * observer then has to use the operation's own error.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (aBoolean) {
            connectionObserver.onChange();
        } else {
            connectionObserver.onFail(error);
        }
    }

    private void connectError(IOException e) {
        // Both failure paths use CONNECT_ERROR and keep only the message.
        error = new MyError(MyError.CONNECT_ERROR, e.getMessage());
    }

    private void connectMyError(MyError e) {
        error = new MyError(MyError.CONNECT_ERROR, e.getMessage());
    }
}
