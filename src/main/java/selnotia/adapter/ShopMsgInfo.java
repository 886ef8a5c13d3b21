/*
 * Carries one chat-list row in package-visible fields set one at a time; no setter checks its
 * input.
 */
package selnotia.adapter;

import android.graphics.drawable.Drawable;

/**
 * One conversation row of the chat tab; user holds the shop's name.
 */
public class ShopMsgInfo {
	String shopId;
	String imgId;
	String user;
	String msg;
	/**
	 * Time is kept as display text and is not parsed or compared here.
	 */
	String time;
	/**
	 * img starts null and is independent of imgId, so setting one leaves the other unchanged.
	 */
	Drawable img;

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getShopId() {
		return shopId;
	}

	public void setImgId(String imgId) {
		this.imgId = imgId;
	}

	public String getImgId() {
		return imgId;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public void setImg(Drawable img) {
		this.img = img;
	}

	public Drawable getImg() {
		return img;
	}
}
