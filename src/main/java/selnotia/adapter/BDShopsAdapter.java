/*
 * Binds a list of BDShopInfo shops to rows of the baidu_shops_item layout, showing name, distance,
 * address and phone. Rows are recycled through a ViewHolder kept as the view's tag. Each bind
 * wires the call and map buttons to listener classes of BDShopsActivity, so the context passed in
 * must be that activity.
 */
package selnotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import selnotia.util.MyFormat;
import selnotia.zu.pkg.BDShopsActivity;
import selnotia.zu.pkg.R;

import java.util.List;

public class BDShopsAdapter extends BaseAdapter
{
	/**
	 * Kept for the casts in getView; any other Context type fails there with ClassCastException.
	 */
	Context context = null;
	private List<BDShopInfo> applicationItemInfoList;
	private LayoutInflater layoutInflater;
	
	private class ViewHolder
	{
		TextView name;
		TextView distance;
		TextView addr;
		TextView phone;

		View takePhone;
		View viewMap;
	}
	public BDShopsAdapter(Context context, List<BDShopInfo> lst)
	{
		applicationItemInfoList = lst;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	public int getCount()
	{		
		return applicationItemInfoList.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return applicationItemInfoList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		// A null convertView means there is no row to recycle, so the layout is inflated once and
		// the child lookups are cached in the holder; otherwise the cached holder is reused.
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.baidu_shops_item, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView)convertView.findViewById(R.id.shop_name); 
			viewHolder.name.getPaint();
			viewHolder.distance = (TextView)convertView.findViewById(R.id.DistanceText);
			viewHolder.addr = (TextView)convertView.findViewById(R.id.shop_addr);
			viewHolder.phone = (TextView)convertView.findViewById(R.id.shop_phone);
			viewHolder.viewMap = convertView.findViewById(R.id.view_map);
			viewHolder.takePhone = convertView.findViewById(R.id.take_phone);
			convertView.setTag(viewHolder);
		} 
		else
		{			
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		BDShopInfo bd = applicationItemInfoList.get(position);
		viewHolder.name.setText(applicationItemInfoList.get(position).getName());		
		// getLen is handed to MyFormat.getFriendlyDistance, which produces the shown text.
		viewHolder.distance.setText(MyFormat.getFriendlyDistance(applicationItemInfoList.get(position).getLen()));		
		viewHolder.addr.setText("@" + applicationItemInfoList.get(position).getAddr());
		// Only the phone view is checked for null; the other views are used as if the layout
		// always has them.
		if(viewHolder.phone != null)
			viewHolder.phone.setText("电话：" + applicationItemInfoList.get(position).getPhone());
		
		// Listeners are replaced on every bind, so a recycled row acts on the shop now at this
		// position, not the one it showed before.
		viewHolder.takePhone.setOnClickListener(((BDShopsActivity)context).new MyTakePhoneClkListener(applicationItemInfoList.get(position)));
		viewHolder.viewMap.setOnClickListener(((BDShopsActivity)context).new MyViewMapClkListener(applicationItemInfoList.get(position)));

		return convertView;
	}
}
