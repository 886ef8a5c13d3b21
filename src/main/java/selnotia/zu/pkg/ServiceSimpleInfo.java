/*
 * Holds one order-summary line as strings set through setters; nothing is parsed or checked, so
 * any value, null included, is stored as given.
 */
package selnotia.zu.pkg;

/**
 * One line of an order summary: raw price and count as text.
 */
public class ServiceSimpleInfo {
	String name;
	String number;
	String price;
	String unit;
	/**
	 * serviceId is kept as text, separate from the display name.
	 */
	String serviceId;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getUnit() {
		return unit;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceId() {
		return serviceId;
	}
}
