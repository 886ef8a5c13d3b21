/*
 * Shows a grid of actions and dispatches taps by grid position: SMS sharing to friends, SMS
 * sharing to shops, the user home screen and an online feedback chat. Images and titles are bound
 * through a SimpleAdapter from maps keyed "img" and "title". Because the click listener checks
 * fixed positions, reordering the arrays in initGridView also requires changing the branches in
 * onItemClick.
 */
package selnotia.zu.pkg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreInfoActivity extends SelnotiaBaseActivity {
	protected int[] imgIds = null;
	protected String[] imgNames;
	protected String[] lifeKeywords; //生活项关键词
	protected GridView gridview;
	
	ArrayList <HashMap<String, Object>> lstImageItem = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Both feature requests must precede setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);        
    	               
		setContentView(R.layout.more_info);
		initWidget();
	}

	void initWidget(){
		
		gridview = (GridView) findViewById(R.id.more_gridview);
		
		initGridView();
		
		ScrollView sv = (ScrollView)findViewById(R.id.scrollView);
		// Called after the grid is filled so the screen opens scrolled to the top.
		sv.scrollTo(0, 0);
		
	}
	
	void initGridView(){
		
		lstImageItem = new ArrayList <HashMap<String, Object>>();

		// Parallel to imgIds: the loop is bounded by imgIds.length, so this array must be at least
		// as long.
		String[] lifeItems = { "推荐给朋友", "推荐给商家",
				"用户中心", "线上反馈"};
		
		imgIds = new int[] { R.drawable.share, R.drawable.share_shop, R.drawable.user_home_2,
				R.drawable.online_msg};

		// 生成动态数组，设置ItemImage 和 ItemText
		for (int i = 0; i < imgIds.length; i++) {

			// HashMap定义了一些（键-值对）对象的映射。
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("img", imgIds[i]); // 添加图像资源的ID
			map.put("title", lifeItems[i]); // 按序号做ItemText
			lstImageItem.add(map);
		}
		
		// This map holds neither key, so the grid gets a fifth cell with no values bound. Its
		// position, 4, matches no branch in the listener, so tapping it does nothing.
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		lstImageItem.add(map);
		
		// 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
				R.layout.more_op_grid_item, new String[] { "img", "title" },
				new int[] { R.id.img, R.id.title });
		
		
		
		gridview.setAdapter(saImageItems);

		gridview.setOnItemClickListener(new DefaultItemClickListener());
	
	};
	
	
	/**
	 * Positions 0 and 1 open the SMS composer with different prefilled bodies, position 2 opens
	 * the user home screen, and position 3 opens a chat with a fixed shop_id extra.
	 */
	class DefaultItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
      
      // The tests are independent ifs, but each position matches only one of them.
      if(pos == 0){
			  String body = 
					  getResources().getString(R.string.share_friend_info);
			  
			  Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
					   Uri.fromParts("smsto", "", null));
				sendIntent.putExtra("sms_body", body);
				startActivity(sendIntent);
      }
      
      if(pos == 1){
			  String body = 
					  getResources().getString(R.string.share_shop_info);
			  
			  Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
					   Uri.fromParts("smsto", "", null));
				sendIntent.putExtra("sms_body", body);
				startActivity(sendIntent);
      }
     
      if(pos == 3){
      	
      	Intent i = new Intent(MoreInfoActivity.this, HttpImActivity.class);
      	
      	i.putExtra("shop_id", "8000037");
		    
      	startActivity(i);
      	
      }
      
      if(pos == 2){
      	Intent i = new Intent(MoreInfoActivity.this, UserHomeActivity.class);
				startActivity(i);
      }
      
		};
	}
}
