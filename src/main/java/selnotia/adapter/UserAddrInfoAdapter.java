/*
 * Shows saved addresses as user_addr_item rows with a radio button, name, phone, address and
 * delete icon. Rows are recycled through a ViewHolder tag. Selection and deletion are not handled
 * here: click listeners call back into UserAddrListActivity with the row position, and on each
 * bind the radio state is read from the item's getSelected.
 */
package selnotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import selnotia.zu.pkg.R;
import selnotia.zu.pkg.UserAddrListActivity;

import java.util.List;

public class UserAddrInfoAdapter extends BaseAdapter
{
	private LayoutInflater layoutInflater = null;
	private List<UserAddrInfo> userAddrInfoList = null;
	/**
	 * Set by casting the constructor's context, so the adapter can only be built from a
	 * UserAddrListActivity; any other context throws ClassCastException.
	 */
	private UserAddrListActivity activity = null;
	
	private class ViewHolder
	{
		RadioButton select = null;
		TextView name;
		TextView phone;
		TextView address;
		ImageView del;
	}
	public UserAddrInfoAdapter(Context context, List<UserAddrInfo> uiList)
	{
		userAddrInfoList = uiList;
		layoutInflater = LayoutInflater.from(context);
		activity = (UserAddrListActivity)context;
	}

	@Override
	public int getCount()
	{
		return userAddrInfoList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return userAddrInfoList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		UserAddrInfo uInfo = userAddrInfoList.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.user_addr_item, null);

			viewHolder = new ViewHolder();
			viewHolder.select = (RadioButton)convertView.findViewById(R.id.select_btn);
			viewHolder.name = (TextView)convertView.findViewById(R.id.name);
			viewHolder.phone = (TextView)convertView.findViewById(R.id.phone);
			viewHolder.address = (TextView)convertView.findViewById(R.id.address);
			viewHolder.del = (ImageView)convertView.findViewById(R.id.del);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// The checked state is reset from the item on every bind, so a recycled row does not keep
		// the previous item's selection.
		viewHolder.select.setChecked(uInfo.getSelected());
		viewHolder.name.setText("称呼:" + uInfo.getName());
		viewHolder.phone.setText("电话:" + uInfo.getPhone());
		viewHolder.address.setText("地址:" + uInfo.getAddress());
		// The position is copied into a final local for the anonymous listeners. New listeners are
		// set on each bind, so a recycled row reports the position it now shows.
		final int iPos = position;
		viewHolder.del.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The deletion itself is done by the activity; this row only reports its index.
				activity.processDelAddr(iPos);
			}
			
		});
		viewHolder.select.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// What selecting means is decided by the activity; the row passes only its
				// position.
				activity.setSelectItem(iPos);
			}
			
		});
		return convertView;
	}
}
