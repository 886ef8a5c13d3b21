/*
 * Holds one saved address in package-visible fields set through setters, with no checks on the
 * name, phone or address text.
 */
package selnotia.adapter;

/**
 * One saved recipient address.
 */
public class UserAddrInfo {
	String addrId;
	String name;
	String phone;
	String address;
	/**
	 * False until setSelected(true) is called; the getter is named getSelected rather than
	 * isSelected.
	 */
	boolean selected;

	public void setAddrId(String addrId) {
		this.addrId = addrId;
	}

	public String getAddrId() {
		return addrId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getSelected() {
		return selected;
	}
}
