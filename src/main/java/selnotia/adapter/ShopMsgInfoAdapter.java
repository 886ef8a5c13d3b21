/*
 * Lists ShopMsgInfo messages in msg_shop_item rows with sender, message, time and picture. Rows
 * are recycled through a ViewHolder tag, so every field is rewritten on each bind and no row keeps
 * the previous item's data.
 */
package selnotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.zu.pkg.R;

import java.util.List;

public class ShopMsgInfoAdapter extends BaseAdapter
{
	private List<ShopMsgInfo> shopMsgInfoList;
	private LayoutInflater layoutInflater;
	
	//每个Item的视图
	private class ViewHolder
	{
		TextView user;
		TextView msg;
		TextView  time;
		
		ImageView  img;
	}
	
	public ShopMsgInfoAdapter(Context context, List<ShopMsgInfo> lst)
	{
		shopMsgInfoList = lst;
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return shopMsgInfoList.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return shopMsgInfoList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ShopMsgInfo info = shopMsgInfoList.get(position);
		ViewHolder viewHolder = null;
		// Inflation and view lookups happen only for a new row; a recycled row takes its cached
		// holder from the tag.
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.msg_shop_item, null);
			viewHolder = new ViewHolder();
			viewHolder.user = (TextView)convertView.findViewById(R.id.user_name);
			viewHolder.msg = (TextView)convertView.findViewById(R.id.msg); 
			viewHolder.time = (TextView)convertView.findViewById(R.id.msg_time);
			viewHolder.img = (ImageView)convertView.findViewById(R.id.touxiang);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		viewHolder.user.setText(info.getUser());
		// The message is wrapped in full-width parentheses and the time in square brackets: "hi"
		// and "10:00" show as （hi） and [10:00]; a null value shows as the text null inside them.
		viewHolder.msg.setText("（" + info.getMsg() + "）");
		
		
		viewHolder.time.setText("[" + info.getTime() + "]");
		
		// A row with no image shows the layout's default picture, also when the row is recycled.
		if (info.getImg() != null)
		{
			viewHolder.img.setImageDrawable(info.getImg());
		}
		else
		{
			viewHolder.img.setImageResource(R.drawable.shop_g);
		}

		return convertView;
	}
}
