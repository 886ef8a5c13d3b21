/*
 * Keeps process-wide state: a key-value map behind put and get, and the map manager that
 * ZuActivity creates lazily with mStrKey.
 */
package selnotia.global;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

/**
 * 应用对象:各界面共享的键值(定位、phone_uid、正在对话的商家)以及地图管理器
 */
public class SelnotiaApplication extends Application {
	public BMapManager mBMapMan = null;
	public String mStrKey = "";

	/**
	 * Synchronized so that network threads and the UI thread can both call put and get; get
	 * returns null for an absent key.
	 */
	Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
		}

		@Override
		public void onGetPermissionState(int iError) {
		}
	}
}
