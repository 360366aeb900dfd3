/*
 * Accumulates log records both as a list and as one HTML string, adding batches at either end.
 * Every record in the HTML is followed by a double line break, and the whole is wrapped in log
 * tags when read. With reverseOrder the HTML lists records in the opposite order to the list, so
 * append puts new records at the front of the HTML and prepend puts them at its end. For the log
 * named panel_access, IPv4 and IPv6 addresses in each record are wrapped in logip tags before
 * being added.
 */
package com.elrotec.plesk.mobile.logic.server;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Класс, описывающий логфайл или его часть
 */
public class LogFile {
	
    /**
     * Used only as the initial capacity of the string buffers; it does not cap their size.
     */
    public final static int MAX_SIZE = 3000;
    private String name;

    public boolean rotation;
    
    public long date;

    public int parts;

    public String checksum;
    /**
     * hasMore reports true only while position is positive, so the default 0 makes it false.
     */
    public long position = 0; 
    public long end = -1;
    private boolean isAccessIntegration = false;
    private static final String RECORD_BREAK = "<br/><br/>";
    public static final String LOG_IP_TEG = "logip";
    
    private boolean reverseOrder;
    private LinkedList<String> backedRecords;
    private StringBuffer htmlRepresentation;
    
    public boolean isEmpty() {
    	return backedRecords.isEmpty();
    }
    
    public String getName() {
    	return name;
    }
    
    public boolean hasMore() {
    	return position > 0;
    }
    
    /**
     * Example with reverseOrder: the list A, B shows as B A. Appending C, D walks the batch
     * backwards to give D C and inserts that in front, giving D C B A, while the list becomes A B
     * C D.
     */
    public void append(List<String> newRecords) {
    	backedRecords.addAll(newRecords);
    	if (!reverseOrder)
    		for(String rec : newRecords) {
    			htmlRepresentation.append(preprocessedRecord(rec));
                htmlRepresentation.append(RECORD_BREAK);
    		}
    	else {
    		StringBuffer buffer = new StringBuffer(MAX_SIZE);
    		for(ListIterator<String> i = newRecords.listIterator(newRecords.size());
    				i.hasPrevious();) {
    			
    			buffer.append(preprocessedRecord(i.previous()));
    			buffer.append(RECORD_BREAK);
    		}
    		htmlRepresentation.insert(0, buffer);
    	}
    }
    
    /**
     * Mirror of append: without reverseOrder the batch is inserted in front of the HTML in order;
     * with it the batch is added at the end, last record first, so the HTML stays the exact
     * reverse of the list.
     */
    public void prepend(List<String> newRecords) {
    	backedRecords.addAll(0, newRecords);
    	
    	if (reverseOrder)
    		for(ListIterator<String> i = newRecords.listIterator(newRecords.size());
    				i.hasPrevious();) {
    			String rec = i.previous();
    			htmlRepresentation.append(preprocessedRecord(rec));
                htmlRepresentation.append(RECORD_BREAK);
    		}
    	else {
    		StringBuffer buffer = new StringBuffer(MAX_SIZE);
    		for(String rec : newRecords) {
    			buffer.append(preprocessedRecord(rec));
    			buffer.append(RECORD_BREAK); 
    		}
    		htmlRepresentation.insert(0, buffer);
    	}
    }
    
    private String preprocessedRecord(String record) {
    	if (!isAccessIntegration)
    		return record;
        
        // Both patterns are compiled on each call. IPv4 addresses are tagged first, and the IPv6
        // pass then runs on that already tagged text.
        Matcher ipv4Matcher = Pattern.compile(
            "((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}"
            + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)",
            Pattern.CASE_INSENSITIVE).matcher(record);
        String tempRec = addingTagsInRecord(record, ipv4Matcher);
       
        record = addingTagsInRecord(tempRec, Pattern.compile(
        "((([0-9a-f]{1,4}:){6}|::([0-9a-f]{1,4}:){5}|([0-9a-f]{1,4}){0,1}::([0-9a-f]{1,4}:){4}|(([0-9a-f]{1,4}:){0,1}[0-9a-f]{1,4})?::([0-9a-f]{1,4}:){3}|(([0-9a-f]{1,4}:){0,2}[0-9a-f]{1,4})?::([0-9a-f]{1,4}:){2}|(([0-9a-f]{1,4}:){0,3}[0-9a-f]{1,4})?::([0-9a-f]{1,4}:)|(([0-9a-f]{1,4}:){0,4}[0-9a-f]{1,4})?::)([0-9a-f]{1,4}:[0-9a-f]{1,4}))"
        + "|((([0-9a-f]{1,4}:){0,5}[0-9a-f]{1,4})?::[0-9a-f]{1,4}|(([0-9a-f]{1,4}:){0,6}[0-9a-f]{1,4})?::)",
        Pattern.CASE_INSENSITIVE).matcher(tempRec));
        
        return record;
    }
    
    private String addingTagsInRecord(String record, Matcher matcher) {
        StringBuilder buffer = new StringBuilder();
        int last = 0;
        int startIP = 0, endIP = 0;
        while (matcher.find(last)) {
            startIP = matcher.start();
            endIP = matcher.end();
            buffer.append(record.substring(last, startIP));
            buffer.append(String.format("<%s>", LOG_IP_TEG));
            buffer.append(record.substring(startIP, endIP));
            buffer.append(String.format("</%s>", LOG_IP_TEG));
            last = endIP;
        }
        buffer.append(record.substring(last, record.length()));
        return buffer.toString(); 
    }
    
    public String getHtmlRepresenation() {
    	return "<log>" + htmlRepresentation.toString() + "</log>";
    }
    
    /**
     * Leaves the name, the record list and the HTML buffer null.
     */
    protected LogFile() {
    	
    }
    
    public LogFile(String name, boolean reverseOrder) {
    	this.reverseOrder = reverseOrder;
    	this.name = name;
    	// Only this name, matched ignoring case, turns on address tagging.
    	if (name.equalsIgnoreCase("panel_access")) {
    		isAccessIntegration = true;
    	}
    	this.backedRecords = new LinkedList<String>();
    	this.htmlRepresentation = new StringBuffer(MAX_SIZE);
    }
    
    public LogFile(String name) {
    	this(name, false);
    }
}
