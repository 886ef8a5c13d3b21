package selnotia.zu.pkg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

public class PreLoadingActivity extends SelnotiaBaseActivity {

	String tag = "PreLoadingActivity-TAG";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);	//启动前的画面界面

		try {	
			// Sleeping here blocks the UI thread for the full 3 seconds before the layout can
			// draw.
			Thread.sleep(3000);	//启动画面停留3秒钟
		}
		catch (Exception e) {
		}

		Log.d(tag, "into onCreate");

		/* 跳转到主界面LifeTabActivity */
		Intent i = new Intent(this, LifeTabActivity.class);
		// This activity is not finished, so it stays on the back stack behind the main screen.
		startActivity(i);
	}

}
