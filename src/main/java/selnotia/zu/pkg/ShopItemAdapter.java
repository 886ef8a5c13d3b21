/*
 * Binds a list of ShopItemInfo records to list-view rows, inflating the shop_item layout once per
 * row view and caching its child views in a ViewHolder stored as the view's tag. Each row is
 * filled from the record at the requested position, so the rows reflect whatever the shared list
 * holds when the list view asks; the owner calls notifyDataSetChanged after changing it.
 */
package selnotia.zu.pkg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShopItemAdapter extends BaseAdapter {

	// 要显示的列表
	private List<ShopItemInfo> applicationItemInfoList;
	// 布局管理器
	private LayoutInflater layoutInflater;

	/**
	 * 通过构造，进行变量的初始化。
	 * 
	 * @param context
	 *            上下文
	 * @param applicationItemInfoList
	 *            要显示的数据列表
	 */
	public ShopItemAdapter(Context context,
			List<ShopItemInfo> applicationItemInfoList) {
		// The list is kept by reference, so items the owner adds or changes later appear after
		// notifyDataSetChanged.
		this.applicationItemInfoList = applicationItemInfoList;
		layoutInflater = LayoutInflater.from(context);
	}

	/** 
	 * 获取要显示的列表的长度。
	 * 
	 * @see {@link} android.widget.BaseAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// The list must be non-null here, or size() throws.
		return applicationItemInfoList.size();
	}

	/**
	 * 获取ShopItemInfo指定位置的对象。
	 * 
	 * @param position
	 *            在要显示的列表中的位置
	 * 
	 * @see {@link} android.widget.BaseAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		return applicationItemInfoList.get(position);
	}

	/**
	 * 获取ShopItemInfo指定位置的对象的ID，这里而言，就是返回这里position。
	 * 
	 * @param position
	 *            在要显示的列表中的位置
	 * 
	 * @see {@link} android.widget.BaseAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// The row index doubles as the id, so ids follow position rather than the record.
		return position;
	}

	/**
	 * 
	 * @see {@link} android.widget.BaseAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// children looked up once; a recycled view already carries its holder in the tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.shop_item, null);
			holder = new ViewHolder();

			holder.logo = (ImageView) convertView.findViewById(R.id.ShopItemLogo);
			holder.name = (TextView) convertView.findViewById(R.id.shop_name);
			holder.name.getPaint();
			holder.distance = (TextView) convertView.findViewById(R.id.DistanceText);
			holder.notice = (TextView) convertView.findViewById(R.id.shop_notice);
			holder.info = (TextView) convertView.findViewById(R.id.shop_item_etcinfo);
			holder.addr =  (TextView) convertView.findViewById(R.id.shop_addr);
			holder.likeImg =  (ImageView) convertView.findViewById(R.id.like_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ShopItemInfo myInfo = applicationItemInfoList.get(position);

		// 下面就是讲布局信息与要显示的数据对应起来
		holder.logo.setImageDrawable(applicationItemInfoList.get(position)
				.getLogo());
		holder.name.setText(applicationItemInfoList.get(position).getName());
		holder.distance.setText(applicationItemInfoList.get(position)
				.getDistance());
		holder.notice.setText(applicationItemInfoList.get(position)
				.getNotice());
		holder.info.setText(applicationItemInfoList.get(position).getInfo());
		// The address gets a leading "@", e.g. "X" is shown as "@X".
		holder.addr.setText("@"+applicationItemInfoList.get(position).getAddress());
		// A recycled row may have shown a collected shop before, so both branches set visibility;
		// GONE also frees the icon's space.
		if( myInfo.getBCollect() ) {
			holder.likeImg.setVisibility(View.VISIBLE);
		}else{
			holder.likeImg.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * 用于显示数据的ViewHolder，表示一条内容的显示数据。
	 * 
	 */
	private class ViewHolder {

		ImageView logo = null;
		TextView name = null;
		TextView notice = null;
		TextView distance = null;
		TextView info = null;
		TextView addr=null;
		ImageView likeImg=null;

	}
}
