/*
 * Binds ShopOrderInfo records to shop_order_item rows, reusing recycled views through a ViewHolder
 * kept in the view tag. Each row shows the shop name with the amount, a coloured status label
 * derived from the order's two flags, a formatted save time, and the customer's name and address.
 */
package selnotia.zu.pkg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import selnotia.util.TimeTool;

import java.util.List;

public class ShopOrderInfoAdapter extends BaseAdapter {
	private List<ShopOrderInfo> shopOrderInfoList;
	private LayoutInflater layoutInflater;
	
	public ShopOrderInfoAdapter(Context context,
			List<ShopOrderInfo> list ){
		this.shopOrderInfoList = list;
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return shopOrderInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return shopOrderInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if( convertView == null ){
			convertView = layoutInflater.inflate(R.layout.shop_order_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.time = (TextView)convertView.findViewById(R.id.save_time);
			holder.user_info = (TextView)convertView.findViewById(R.id.user_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		ShopOrderInfo info = shopOrderInfoList.get(position);
		
		holder.name.setText( info.getShopName() + "(￥"+info.getMoney()+")");
		String status = "";
		// Neither flag gives the unhandled label; refuse_back wins even when reply_back is also
		// set; reply_back alone gives the accepted label.
		if( ! info.getRefuseBack() && !info.getReplyBack() ){
			status = "[未处理]";
		}else if( info.getRefuseBack() ) {
			status = "[已拒绝]";
		}else{
			status = "[已接受]";
		}
		holder.status.setText(status);
		// The colour is chosen from the label text, so the two always agree: opaque red for
		// refused, one colour for unhandled and another for accepted.
		if( status.equals("[已拒绝]")){
			holder.status.setTextColor( 0xFFFF0000 );
		}else if( status.equals("[未处理]")){
			holder.status.setTextColor( 0xFF0A9D3B );
		}else{
			holder.status.setTextColor( 0xFF396CB6 );
		}
		holder.time.setText(TimeTool.getFriedlyTimeStr(info.getSaveTime()));
		
		// A null user or address shows as the text "null", since string concatenation converts it.
		holder.user_info.setText( info.getUser()+"," +info.getAddress() );
		
		return convertView;
	}
	
	private class ViewHolder{
		TextView name = null;
		TextView status = null;
		TextView time = null;
		TextView user_info = null;
	}

}
