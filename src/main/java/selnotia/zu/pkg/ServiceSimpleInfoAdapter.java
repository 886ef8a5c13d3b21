/*
 * Supplies a ListView with one row per ServiceSimpleInfo, showing its name, unit price, unit and
 * quantity, plus a line total. getView reuses recycled rows through a ViewHolder stored in each
 * row's tag, and computes the total as price × number.
 */
package selnotia.zu.pkg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import selnotia.util.MyFormat;

import java.util.List;

/**
 * 显示可选订单项
 *  
 */

public class ServiceSimpleInfoAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so changes to the caller's list show after
	 * notifyDataSetChanged.
	 */
	private List<ServiceSimpleInfo> serviceSimpleInfoList;
	private LayoutInflater layoutInflater;
	public ServiceSimpleInfoAdapter(Context context,List<ServiceSimpleInfo> list){
		serviceSimpleInfoList = list;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return serviceSimpleInfoList.size();
	}

	@Override
	public Object getItem(int item) {
		return serviceSimpleInfoList.get(item);
	}

	@Override
	public long getItemId(int id) {
		// The position itself serves as the row id.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup listView) {
		ViewHolder viewHolder = null;
		// A row is inflated only when no recycled view exists; caching the TextViews in the tag
		// avoids repeating findViewById on every scroll.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.order_info_item, null);
			viewHolder = new ViewHolder();
			viewHolder.info = ((TextView) convertView.findViewById(R.id.info));
			viewHolder.money = ((TextView) convertView.findViewById(R.id.money));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ServiceSimpleInfo orderInfo = serviceSimpleInfoList.get(position);
		viewHolder.info.setText(orderInfo.getName() + "(￥"
				+ orderInfo.getPrice() + "/" + orderInfo.getUnit() + " ×"
				+ orderInfo.getNumber() + ")");
		// Price is parsed as a double and quantity as an int, so non-numeric strings throw
		// NumberFormatException. For example, "12.5" × "3" gives 37.5, which is passed to MyFormat
		// with scale 2.
		double money = Double.parseDouble(orderInfo.getPrice())
				* Integer.parseInt(orderInfo.getNumber());
		viewHolder.money.setText("￥" + MyFormat.getDoubleScaleVal(money, 2));
		return (convertView);
	}

	private class ViewHolder {
		TextView info;
		TextView money;
	}
}
