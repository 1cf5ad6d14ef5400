package imok.app.com.imok;

import java.io.Serializable;

/**
 * A named group of contacts. The members are kept as the text of a JSON array of objects with
 * "name" and "cel"; while the group is enabled they receive every message sent.
 */
public class Group implements Serializable {

	private long id;
	private String name;
	private boolean enabled;
	private String members;

	public Group() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}

	@Override
	public String toString() {
		return "Group[id=" + id + ", name=" + name + ", enabled=" + enabled + ", members=" + members + "]";
	}
}
