/*
 * Fetches one chunk of a server log, reading backwards, and merges it into a LogFile. setArgs must
 * run first to pick the log. getJsonRequest builds {"log":{"get_reverse":[args]}}, parseChunk
 * turns the reply's operation object into LogInternalData, and process copies the chunk's
 * checksum, date and position onto the same LogFile and prepends its records. The LogFile is the
 * shared state: its end field tells whether this is the first fetch, and its position and checksum
 * are what the next request sends back.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.LogFile;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogsReverseController extends JsonRequestController<LogsListController.LogInternalData>
{

    private static final String SUBCONTROLLER = "log";

    private static final String OPERATION = "get_reverse";

    private static final String NAME = "name";

    private static final String PART = "part";

    private static final String MAX_SIZE = "max_size";

    private static final String POSITION = "position";

    private static final String CHECKSUM = "checksum";

    private static final String DATE = "date";

    private static final String SIZE = "size";

    private static final String RECORDS = "records";

    private LogFile log = null;

    public LogsReverseController(ServerCard card)
    {
        super(card);
    }

    public void setArgs(LogFile log)
    {
        this.log = log;
    }

    @Override
    protected JSONObject getJsonRequest() throws JSONException, IllegalStateException
    {
        if(log == null)
        {
            throw new IllegalStateException("setArgs(...) method must be called before");
        }

        // Every request asks for part 0 with max_size 3000. While end is still -1, no position is
        // sent, so the server picks the starting point.
        JSONObject argsObj = new JSONObject().put(NAME, log.getName()).put(PART, 0)
                .put(MAX_SIZE, 3000);

        // Once a chunk has been processed, end is no longer -1, so later calls pass the position
        // and checksum that the previous reply returned.
        if(log.end != -1)
        {
            argsObj.put(POSITION, log.position);
            argsObj.put(CHECKSUM, log.checksum);
        }

        JSONObject operationObj = new JSONObject().put(OPERATION, new JSONArray().put(argsObj));

        return new JSONObject().put(SUBCONTROLLER, operationObj);
    }

    @Override
    protected LogsListController.LogInternalData parseJson(JSONObject respObj) throws JSONException, MyError
    {
        return parseChunk(getOperation(respObj, SUBCONTROLLER, OPERATION));
    }

    /**
     * One chunk of a log, as get_reverse and get_direct (LogsDirectController) both reply it.
     */
    static LogsListController.LogInternalData parseChunk(JSONObject opRespObj) throws JSONException
    {
        LogsListController.LogInternalData logData = new LogsListController.LogInternalData();

        // All five fields are read with get* calls, so a reply missing any of them raises
        // JSONException and nothing is returned.
        logData.checksum = opRespObj.getString(CHECKSUM);
        logData.date = opRespObj.getLong(DATE);
        logData.position = opRespObj.getLong(POSITION);
        logData.size = opRespObj.getLong(SIZE);
        JSONArray records = opRespObj.getJSONArray(RECORDS);
        logData.records = new ArrayList<String>(records.length());
        for(int i = 0; i < records.length(); i++)
        {
            String data = records.getString(i);
            // Empty records are dropped, so records may hold fewer items than the JSON array,
            // though its capacity is sized to the full array.
            if(data.length() != 0)
            {
                logData.records.add(data);
            }
        }

        return logData;
    }

    @Override
    protected boolean process(LogsListController.LogInternalData logData)
    {
        log.checksum = logData.checksum;

        log.date = logData.date;

        log.position = logData.position;

        // end is fixed only on the first chunk: position 5000 and size 3000 give end 8000, and
        // later chunks leave it unchanged.
        if(log.end == -1)
        {
            log.end = logData.position + logData.size;
        }

        // The cursor fields above are updated first, and then this chunk's records are placed
        // ahead of every record taken so far.
        log.prepend(logData.records);

        return super.process(logData);
    }
}
