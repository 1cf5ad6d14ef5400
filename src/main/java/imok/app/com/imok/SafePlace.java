package imok.app.com.imok;

/**
 * A place on the map: issafe 1 is a safe place with its range in metres, 0 a dangerous place.
 * Latitude and longitude are kept as text, as the database stores them.
 */
public class SafePlace {

	private int id;
	private String latitude;
	private String longitude;
	private int range;
	private int issafe;

	public SafePlace() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getRange() {
		return range;
	}

	public void setRange(int range) {
		this.range = range;
	}

	public int getIssafe() {
		return issafe;
	}

	public void setIssafe(int issafe) {
		this.issafe = issafe;
	}
}
