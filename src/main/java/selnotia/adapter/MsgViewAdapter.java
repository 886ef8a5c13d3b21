/*
 * Renders a chat list of MsgViewInfo messages, using the right-hand layout for items whose
 * getBUser is true and the left-hand layout otherwise. Each call inflates a new row, fills the
 * user name with a trailing colon, the message text and the avatar, and returns it.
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

public class MsgViewAdapter extends BaseAdapter
{
	public String tag = "MsgViewAdapter-TAG";

	private List<MsgViewInfo> msgViewList;//从参数中获取
	private LayoutInflater leftLayoutInflater;//获取LayoutInflater
	private LayoutInflater rightLayoutInflater;//获取LayoutInflater
	//每个Item的视图
	private class ViewHolder
	{
		TextView userName;
		TextView msg;
		TextView msgTime;
		ImageView  touxiang;
	}
	//构造函数
	public MsgViewAdapter(Context context, List<MsgViewInfo> lst)
	{
		msgViewList = lst;
		// Both inflaters come from the same context and behave alike; the split only names which
		// layout each one inflates.
		leftLayoutInflater = LayoutInflater.from(context);	
		rightLayoutInflater = LayoutInflater.from(context);		
	}
	
	@Override
	public int getCount()
	{
		return msgViewList.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return msgViewList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MsgViewInfo msgViewInfo = msgViewList.get(position);
		// Because convertView is always replaced, a left row is never reused for a right item or
		// the reverse.
		if(msgViewInfo.getBUser())
		{
			convertView = rightLayoutInflater.inflate(R.layout.im_item_right, null);
		}
		else
		{
			convertView = leftLayoutInflater.inflate(R.layout.im_item_left, null);
		}
		
		 ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.userName = (TextView)convertView.findViewById(R.id.user_name);  
		viewHolder.msg = (TextView)convertView.findViewById(R.id.msg); 
		viewHolder.msgTime = (TextView)convertView.findViewById(R.id.msg_time);  
		viewHolder.touxiang = (ImageView)convertView.findViewById(R.id.touxiang);
                      
		convertView.setTag(viewHolder); 

		// A null name shows as "null:" through string concatenation.
		viewHolder.userName.setText(msgViewInfo.getUserName() + ":");
		viewHolder.msg.setText(msgViewInfo.getMsg());
		// The time view is always blanked; the item's msgTime is not shown.
		viewHolder.msgTime.setText("");
		// A missing avatar leaves the layout's default image, which holds here because the row is
		// newly inflated.
		if(msgViewInfo.getTouxiang() != null)
			viewHolder.touxiang.setImageDrawable(msgViewInfo.getTouxiang());
		
                return convertView;
	}
}
