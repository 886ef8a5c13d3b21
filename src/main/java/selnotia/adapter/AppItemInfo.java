/*
 * Public-field record for one app entry shown by AppAdapter; getVerCode turns the integer ver into
 * version text.
 */
package selnotia.adapter;

import android.graphics.drawable.Drawable;

import selnotia.util.MyFormat;

public class AppItemInfo
{
	public String name = null;
	public String imgId = null;	
	public String desc = null;
	public int ver = 0;
                public String kind = null;
                public String url = null;
                public String etc = null;
	public Drawable image = null;
	
	/**
	 * ver counts tenths: 12 gives 1.2, which is passed to MyFormat with scale 1.
	 */
	public String getVerCode()
	{
		double dver = (double)ver/ 10;
		return  MyFormat.getDoubleScaleVal(dver,1) +"";
	}

}
