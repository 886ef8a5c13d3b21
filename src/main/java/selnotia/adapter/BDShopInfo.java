/*
 * Holds one map-search result in package-visible fields filled through setters; setGpsInfo stores
 * longitude and latitude together, longitude first, and separate getters read them back.
 */
package selnotia.adapter;

/**
 * One place found by the map search: distance in metres, position in degrees.
 */
public class BDShopInfo {
	String name;
	String addr;
	String phone;
	/**
	 * Whole metres only, so a fractional distance loses its fraction before setLen.
	 */
	int len;
	double lng;
	double lat;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getAddr() {
		return addr;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public int getLen() {
		return len;
	}

	public void setGpsInfo(double lng, double lat) {
		this.lng = lng;
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}
}
