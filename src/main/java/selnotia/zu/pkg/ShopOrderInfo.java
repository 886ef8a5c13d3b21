/*
 * Plain data record for one shop order: ids, shop name, amount, customer name, phone and address,
 * save time and two status flags, with get and set methods and no checks. The fields are
 * package-private, so code in this package can also read them directly.
 */
package selnotia.zu.pkg;

public class ShopOrderInfo {
	String order_id;
	String shop_id;
	String shop_name;
	String money;
	
	String user;
	String phone;
	String address;
	
	/**
	 * Passed unchanged to TimeTool.getFriedlyTimeStr by ShopOrderInfoAdapter for display.
	 */
	long save_time;
	/**
	 * Together with refuse_back this picks the status label in ShopOrderInfoAdapter; both false
	 * means the order is unhandled.
	 */
	boolean reply_back;
	boolean refuse_back;
	
	public void setOrderId( String orderid ){
		order_id = orderid;
	}
	
	public String getOrderId(){
		return order_id;
	}
	
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setReplyBack( boolean bReply){
		reply_back = bReply;
	}
	
	public boolean getReplyBack(){
		return reply_back;
	}
	
	public boolean getRefuseBack(){
		return refuse_back;
	}
	
	public void setRefuseBack( boolean bRefuse){
		refuse_back = bRefuse;
	}
	
	public void setSaveTime( long save_time ){
		this.save_time = save_time;
	}
	
	public long getSaveTime(){
		return this.save_time;
	}
	
	public void setMoney( String money ){
		this.money = money;
	}
	
	public String getMoney(){
		return this.money;
	}
	
	public void setShopName( String name ){
		this.shop_name = name;
	}
	
	public String getShopName(){
		return this.shop_name;
	}
	
	public void setShopId( String shop_id ){
		this.shop_id = shop_id;
	}
	
	public String getShopId(){
		return this.shop_id;
	}
}
