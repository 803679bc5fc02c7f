/*
 * Holds one event row as EventsManager reads it from DatabaseManager: id, timestamp, type and
 * severity go into each uploaded JSON entry, and the ids mark rows as uploaded.
 */
package com.zalteza.zapr.basesdk.event.datamodels;

/**
 * One stored event: a row of DatabaseManager's table.
 */
public class EventDataDBModel {

	private String id;
	private long timestamp;
	private String eventType;
	private int uploadStatus;
	/**
	 * Compared with EventConstants.Severity.FATAL to set the uploaded fatal flag.
	 */
	private String severity;
	/**
	 * Uploaded as a JSON object when it parses, otherwise as the raw string.
	 */
	private String eventJSONData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getEventJSONData() {
		return eventJSONData;
	}

	public void setEventJSONData(String eventJSONData) {
		this.eventJSONData = eventJSONData;
	}
}
