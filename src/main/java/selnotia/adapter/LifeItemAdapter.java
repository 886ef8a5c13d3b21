/*
 * Shows LifeItemInfo entries as grid cells of the life_grid_item layout, each an image with a
 * name. Cells are recycled: the first inflation caches the two child views in a ViewHolder set as
 * the tag, and later calls reuse it.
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

public class LifeItemAdapter extends BaseAdapter
{
	private List<LifeItemInfo> lifeItemList;
	private LayoutInflater layoutInflater;
	
	//每个Item的视图
	private class ViewHolder
	{
		ImageView img;
		TextView lifeName;
	}
	
	public LifeItemAdapter(Context context, List<LifeItemInfo> lst)
	{
		lifeItemList = lst;
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return lifeItemList.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return lifeItemList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Ids are positions, not item identities.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		// Whether the cell is new or recycled, both views are rewritten below, and a null getImage
		// clears the picture left from the cell's earlier item.
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.life_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.img = (ImageView)convertView.findViewById(R.id.ItemImage);  
			viewHolder.lifeName = (TextView)convertView.findViewById(R.id.ItemText); 
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		//设置Item图片
		viewHolder.img.setImageDrawable(lifeItemList.get(position).getImage());
		viewHolder.lifeName.setText(lifeItemList.get(position).getLifeName());
		return convertView;
	}

}
