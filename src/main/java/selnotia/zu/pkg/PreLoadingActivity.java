package selnotia.zu.pkg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

public class PreLoadingActivity extends SelnotiaBaseActivity {

	String tag = "PreLoadingActivity-TAG";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);	//启动前的画面界面

		Log.d(tag, "into onCreate");

		// The splash stays 3 seconds without blocking the UI thread, so the layout draws first.
		new Handler().postDelayed(new Runnable() {	//启动画面停留3秒钟
			public void run() {
				/* 跳转到主界面LifeTabActivity */
				Intent i = new Intent(PreLoadingActivity.this, LifeTabActivity.class);
				startActivity(i);
				// Finished, so back from the main screen leaves the app instead of returning here.
				finish();
			}
		}, 3000);
	}

}
