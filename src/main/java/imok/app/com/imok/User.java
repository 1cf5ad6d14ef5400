package imok.app.com.imok;

/**
 * The registered user of this phone. A User not read from the database keeps the name "empty",
 * which the screens read as "not registered".
 */
public class User {

	private int id;
	private String name = "empty";
	private String phoneNumber;

	public User() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
