/*
 * Binds a list of ShopServiceInfo items to recycled rows of an item layout. Each row shows the
 * item's image, name, price, count and description, and has minus and plus buttons that change
 * that item's count string. The click listeners change the list entry directly and then call
 * notifyDataSetChanged, so the list re-runs getView and shows the new count. The adapter keeps the
 * reference it was given rather than its own list.
 */
package selnotia.zu.pkg;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShopServiceInfoAdapter extends BaseAdapter{

	public String tag="ShopServiceInfoAdapter-TAG";
	/**
	 * getCount, getItem and getView all index into this list, so changes made through the caller's
	 * reference show up after the next notifyDataSetChanged.
	 */
	private List<ShopServiceInfo> shopServiceInfoList;
	private LayoutInflater layoutInflater;
	/**
	 * A no-op handler set on the count area, so taps there are consumed without any action.
	 */
	View.OnClickListener defaultListener = new View.OnClickListener() {  
		@Override  
		public void onClick(View v) {
		}  
	};
	
	
	public ShopServiceInfoAdapter(Context context, List<ShopServiceInfo> list) {
		this.shopServiceInfoList = list;
		layoutInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return shopServiceInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return shopServiceInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself is used as the id, so ids follow the row order rather than the item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;  
		View view = null;  
		ShopServiceInfo tmpInfo = shopServiceInfoList.get(position);
		// A new row is inflated only when no recycled view is offered. The ViewHolder stored as
		// the tag lets reused rows skip the findViewById lookups.
		if (convertView == null) {  
			view = layoutInflater.inflate(R.layout.shop_service_item2, null);  
			viewHolder = new ViewHolder();  
			viewHolder.img  = (ImageView) view.findViewById(R.id.ServiceImg);
			viewHolder.minus= view.findViewById(R.id.minus);
			viewHolder.plus = view.findViewById(R.id.plus);
			viewHolder.name = (TextView) view.findViewById(R.id.name);
			viewHolder.number = (TextView) view.findViewById(R.id.number);
			viewHolder.price = (TextView) view.findViewById(R.id.price);
			viewHolder.yuding = (TextView) view.findViewById(R.id.yuding);
			viewHolder.desc = (TextView) view.findViewById(R.id.desc);
			viewHolder.numOpView = view.findViewById(R.id.num_op);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) convertView.getTag();  
		}
				
		// Every row field is reassigned on each call, so a recycled row keeps nothing from the
		// item it showed before.
		viewHolder.img.setImageDrawable(tmpInfo.getImg());
		viewHolder.minus.setVisibility(View.INVISIBLE);
		viewHolder.name.setText(tmpInfo.getName());
		viewHolder.price.setText(tmpInfo.getPrice());
		viewHolder.number.setText(tmpInfo.getNumber());
		String info=tmpInfo.getInfo();
		// A description that is null, or is the literal text null, is shown as an empty string.
		if(info==null) info="";
		if(info.equals("null")) info="";

		viewHolder.desc.setText(info);
		// The count is stored as a string, so parseInt throws NumberFormatException if it is not a
		// plain integer, for example an empty string.
		int iNum=Integer.parseInt(tmpInfo.getNumber());
		if(iNum!=0){
			viewHolder.minus.setVisibility(View.VISIBLE);

		}		
		if(true){
			viewHolder.minus.setVisibility(View.VISIBLE);

		}
		
 
        // New listeners are made on each bind so they capture the item now shown in this row, not
        // the one the recycled view held before.
        viewHolder.minus.setOnClickListener(new MyMinusListener(tmpInfo));
        viewHolder.plus.setOnClickListener(new MyPlusListener(tmpInfo));
        viewHolder.numOpView.setOnClickListener(defaultListener);

				
		return view;
	}
	
	
	 /**
	  * Decrements the captured item's count, stopping at 0, then redraws the list: "3" becomes "2"
	  * and "0" stays "0".
	  */
	 class MyMinusListener implements View.OnClickListener {  
	        ShopServiceInfo info=null;
	        public MyMinusListener(ShopServiceInfo info) {
				this.info=info;
	        }

	        public void onClick(View v) {
				int iNum=Integer.parseInt(info.getNumber());
				if(iNum>0) iNum--;
				
				info.setNumber(""+iNum);

				Log.d(tag, "minus-onclick:"+iNum);
	        	notifyDataSetChanged();
	        }
	    } 

	 /**
	  * Increments the count after raising any negative value to 0, so "-2" becomes "1" and "4"
	  * becomes "5".
	  */
	 class MyPlusListener implements View.OnClickListener {  
	        ShopServiceInfo info=null;
	        public MyPlusListener(ShopServiceInfo info) {
				this.info=info;
	        }

	        public void onClick(View v) {
				int iNum=Integer.parseInt(info.getNumber());
				if(iNum<0) iNum=0;
				iNum++;
				info.setNumber(""+iNum);

				Log.d(tag, "plus-onclick:"+iNum);
	        	notifyDataSetChanged();
	        }
	    } 	
	 
	 /**
	  * Caches the child views of one inflated row. minus, plus and numOpView are plain View fields
	  * because only their visibility and click listeners are set.
	  */
	 private class ViewHolder {  
			ImageView img;
			View minus;
			View plus;
			TextView name;
			TextView number;			
			TextView price;
			TextView yuding;
			TextView desc;
			View numOpView;
		} 

}
