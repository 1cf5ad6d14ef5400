package imok.app.com.imok;

import java.io.Serializable;

/**
 * A contact ("anjo") who receives the alerts. Serializable so it can travel as the "contact" extra.
 */
public class Anjo implements Serializable {

	private int id;
	private String name;
	private String phoneNumber;
	private String user;
	private byte[] foto;
	private int iokay;

	public Anjo() {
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

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public byte[] getFoto() {
		return foto;
	}

	public void setFoto(byte[] foto) {
		this.foto = foto;
	}

	/**
	 * 1 when the contact uses the app too (set by ContactSyncher), 0 otherwise.
	 */
	public int getIokay() {
		return iokay;
	}

	public void setIokay(int iokay) {
		this.iokay = iokay;
	}
}
