/*
 * Feeds a list of AppItemInfo entries to an Android list view, one row per entry. getCount and
 * getItem read the list given to the constructor, and getView builds each row from the app_item
 * layout with name and version, description, download address and logo.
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

public class AppAdapter extends BaseAdapter
{
	public String tag = "MsgViewAdapter-TAG";

                    /**
                     * Held by reference, not copied, so getCount and getView see later changes
                     * made to the caller's list.
                     */
                    private List<AppItemInfo> AppItemList;//从参数中获取

	private LayoutInflater layoutInflater;//获取LayoutInflater
	//每个Item的视图
	private class ViewHolder
	{
		TextView app_name;
		ImageView logo;
		TextView app_desc;
		TextView app_url;
	}
	//构造函数
	public AppAdapter(Context context, List<AppItemInfo> lst)
	{
		AppItemList = lst;
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return AppItemList.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return AppItemList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AppItemInfo appInfo = AppItemList.get(position);
	

		// A new row is inflated on every call and convertView is not reused, so each row starts
		// from the layout's defaults; the holder set as tag is not read back in this class.
		convertView = layoutInflater.inflate(R.layout.app_item, null);
		 ViewHolder viewHolder = new ViewHolder();
		 
		
		viewHolder.app_name = (TextView)convertView.findViewById(R.id.app_name);  
		viewHolder.logo = (ImageView)convertView.findViewById(R.id.app_logo); 
		viewHolder.app_desc = (TextView)convertView.findViewById(R.id.app_desc);  
		viewHolder.app_url = (TextView)convertView.findViewById(R.id.app_url);  
                      
		convertView.setTag(viewHolder); 

              

                              viewHolder.app_name.setText(appInfo.name + "V" + appInfo.getVerCode());

                              viewHolder.app_desc.setText(appInfo.desc);
                              
                              // The literal string "null" counts as a missing address. The built
                              // address is written back into appInfo.url, so later calls for the
                              // same item skip this branch; with kind "a" and ver 12 it ends in
                              // "a", the formatted version and ".apk".
                              if(appInfo.url == null || appInfo.url.equals("null"))
                              {
                                  // 未提供地址时按类型和版本号拼出下载地址
                                  appInfo.url = "http://apps.example/service/android/" + appInfo.kind + appInfo.getVerCode() + ".apk";
                              }

                              viewHolder.app_url.setText("地址：" + appInfo.url);

		// 设置Item图片
		if (appInfo.image != null)
		{
			viewHolder.logo.setImageDrawable(appInfo.image);
		}
		return convertView;
	}

}
