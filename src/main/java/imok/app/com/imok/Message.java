/*
 * A plain mutable holder for one message, filled field by field through its setters with no
 * checks; nothing here parses, stores or sends it.
 */
package imok.app.com.imok;

import java.util.Date;

/**
 * A received (or locally generated) message. alertLevel: 1 ok, 2 custom, 3 bad, 4 status request,
 * 5 dangerous place.
 */
public class Message {

	private int id;
	private String from;
	private String fromName;
	private String text;
	/**
	 * Latitude and longitude are plain doubles that default to 0.0, so a message with no position
	 * set reads as 0, 0 rather than as absent.
	 */
	private double latitude;
	private double longitude;
	/**
	 * A flag separate from alertLevel; nothing here keeps the two consistent.
	 */
	private boolean requestSituation;
	/**
	 * Defaults to 0, which is none of the listed levels, until setAlertLevel is called.
	 */
	private int alertLevel;
	/**
	 * Null until setDate is called; the setter and getter pass the same Date object along, not a
	 * copy.
	 */
	private Date date;

	public Message() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isRequestSituation() {
		return requestSituation;
	}

	public void setRequestSituation(boolean requestSituation) {
		this.requestSituation = requestSituation;
	}

	public int getAlertLevel() {
		return alertLevel;
	}

	public void setAlertLevel(int alertLevel) {
		this.alertLevel = alertLevel;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
