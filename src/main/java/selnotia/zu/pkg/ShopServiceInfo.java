package selnotia.zu.pkg;

import android.graphics.drawable.Drawable;

/**
 * One goods or service item of a shop's menu; number is the ordered count as decimal text, price the display text and priceVal the raw price.
 */
public class ShopServiceInfo {
	String name;
	String number;
	String price;
	String priceVal;
	String unit;
	String serviceId;
	String info;
	Drawable img;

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

	public void setPriceVal(String priceVal) {
		this.priceVal = priceVal;
	}

	public String getPriceVal() {
		return priceVal;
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

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInfo() {
		return info;
	}

	public void setImg(Drawable img) {
		this.img = img;
	}

	public Drawable getImg() {
		return img;
	}
}
