/*
 * Holds one chat message: sender name, text, time, avatar and the bUser flag, each behind a getter
 * and setter.
 */
package selnotia.adapter;

import android.graphics.drawable.Drawable;

public class MsgViewInfo
{
	/**
	 * When true, MsgViewAdapter draws the message with the right-hand layout; the default false
	 * uses the left one.
	 */
	boolean bUser = false;
	String userName = null;
	String msgTime = null;
	String msg = null;
	Drawable touxiang = null;
	public void setBUser(boolean b)
	{
		bUser = b;
	}
	
	public boolean getBUser()
	{
		return bUser;
	}
	public void setUserName(String name)
	{
		userName = name;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public void setMsg(String msg)
	{
		this.msg = msg;
	}
	
	public String getMsg()
	{
		return msg;
	}
	
	public void setMsgTime(String time)
	{
		msgTime = time;
	}
	
	public String getMsgTime()
	{
		return msgTime;
	}
	
	public Drawable getTouxiang()
	{
		return touxiang;
	}
	
	public void setTouxiang(Drawable img)
	{
		touxiang = img;
	}
}
