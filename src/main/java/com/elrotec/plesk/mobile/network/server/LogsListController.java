/*
 * Fetches the server's log list with the log/list operation and turns each entry into a LogFile
 * with its name, rotation flag, date and part count. The nested LogInternalData holds one read
 * chunk of a log. LogsDirectController fills it from a get_direct reply and copies it into a
 * LogFile.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.LogFile;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogsListController extends JsonRequestController<Vector<LogFile>>
{

    /**
     * One chunk of a log as read by LogsReverseController or LogsDirectController.
     */
    public static class LogInternalData
    {
        /**
         * Sent back with the position on the next forward read, so the server can tell the file is
         * the one already read.
         */
        public String checksum;

        public long date;

        /**
         * Offset where the chunk starts; with size it gives the end of the read part: position
         * 6000 and size 3000 leave log.end at 9000 in LogsDirectController.
         */
        public long position;

        public long size;

        public List<String> records;
    }

    private static final String SUBCONTROLLER = "log";

    private static final String OPERATION = "list";

    private static final String LOGS = "logs";

    private static final String NAME = "name";

    private static final String ROTATION = "rotation";

    private static final String DATE = "date";

    private static final String PARTS = "parts";

    public LogsListController(ServerCard card)
    {
        super(card);
    }

    @Override
    protected JSONObject getJsonRequest() throws JSONException, IllegalStateException
    {
        JSONObject operationObj = new JSONObject().put(OPERATION, new JSONArray().put(new JSONObject()));

        return new JSONObject().put(SUBCONTROLLER, operationObj);
    }

    @Override
    protected Vector<LogFile> parseJson(JSONObject respObj) throws JSONException, MyError
    {
        JSONObject opRespObj = getOperation(respObj, SUBCONTROLLER, OPERATION);

        // Any absent field in an entry throws JSONException, which the base parse turns into an
        // error, so one bad entry fails the whole list; an empty array gives an empty vector.
        JSONArray logsArr = opRespObj.getJSONArray(LOGS);
        // The order of the reply is kept; screens address a log by its index in this list.
        Vector<LogFile> logs = new Vector<LogFile>(logsArr.length());
        for(int i = 0; i < logsArr.length(); i++)
        {
            JSONObject logObj = logsArr.getJSONObject(i);

            LogFile log = new LogFile(logObj.getString(NAME));
            log.rotation = logObj.getBoolean(ROTATION);
            log.date = logObj.getLong(DATE);
            log.parts = logObj.getInt(PARTS);
            logs.add(log);
        }

        return logs;
    }
}
