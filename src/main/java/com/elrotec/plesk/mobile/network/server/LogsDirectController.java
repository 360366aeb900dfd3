package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.LogFile;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forward twin of LogsReverseController: reads the chunk that starts at the end already read and
 * appends its records to the log.
 */
public class LogsDirectController extends JsonRequestController<LogsListController.LogInternalData>
{

    private static final String SUBCONTROLLER = "log";

    private static final String OPERATION = "get_direct";

    private static final String NAME = "name";

    private static final String PART = "part";

    private static final String MAX_SIZE = "max_size";

    private static final String POSITION = "position";

    private static final String CHECKSUM = "checksum";

    private LogFile log = null;

    public LogsDirectController(ServerCard card)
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

        JSONObject argsObj = new JSONObject().put(NAME, log.getName()).put(PART, 0)
                .put(MAX_SIZE, 3000);

        // Once a chunk has been read, reading goes on from its end.
        if(log.end != -1)
        {
            argsObj.put(POSITION, log.end);
            argsObj.put(CHECKSUM, log.checksum);
        }

        JSONObject operationObj = new JSONObject().put(OPERATION, new JSONArray().put(argsObj));

        return new JSONObject().put(SUBCONTROLLER, operationObj);
    }

    @Override
    protected LogsListController.LogInternalData parseJson(JSONObject respObj) throws JSONException, MyError
    {
        return LogsReverseController.parseChunk(getOperation(respObj, SUBCONTROLLER, OPERATION));
    }

    @Override
    protected boolean process(LogsListController.LogInternalData logData)
    {
        log.checksum = logData.checksum;

        log.date = logData.date;

        // The start of the read part stays where it is; its end moves past the new chunk.
        log.end = logData.position + logData.size;

        log.append(logData.records);

        return super.process(logData);
    }
}
