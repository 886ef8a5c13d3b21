/*
 * Holds one shop row in package-visible fields filled through setters; its text, image reference
 * and collected flag are stored as given, with no parsing or checks.
 */
package selnotia.zu.pkg;

import android.graphics.drawable.Drawable;

/**
 * One shop row of the nearby list and the frequent-shops list.
 */
public class ShopItemInfo {
	String shopId;
	String name;
	/**
	 * Distance is display text, and no unit or number conversion happens here.
	 */
	String distance;
	String notice;
	String info;
	String imgId;
	String phone;
	String address;
	/**
	 * The collected flag is false until setBCollect(true) and is read through getBCollect.
	 */
	boolean bCollect;
	/**
	 * Logo starts null and is independent of imgId, so setting one leaves the other unchanged.
	 */
	Drawable logo;

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getShopId() {
		return shopId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getDistance() {
		return distance;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public String getNotice() {
		return notice;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInfo() {
		return info;
	}

	public void setImgId(String imgId) {
		this.imgId = imgId;
	}

	public String getImgId() {
		return imgId;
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

	public void setBCollect(boolean bCollect) {
		this.bCollect = bCollect;
	}

	public boolean getBCollect() {
		return bCollect;
	}

	public void setLogo(Drawable logo) {
		this.logo = logo;
	}

	public Drawable getLogo() {
		return logo;
	}
}
