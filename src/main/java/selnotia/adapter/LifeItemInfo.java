/*
 * Plain holder for one grid entry: name, keywords, image identifiers and a loaded Drawable, each
 * behind a setter and getter. LifeItemAdapter reads getImage and getLifeName.
 */
package selnotia.adapter;

import android.graphics.drawable.Drawable;

public class LifeItemInfo
{
	/**
	 * Strings start empty and the image null, so an unfilled entry shows a blank name and no
	 * picture.
	 */
	long imgsrc_id = 0;
	int img_id = 0;
	String life_name = "";
	String keywords = "";
	String img_name = "";
	Drawable image = null;
	public void setImgSrcId(long id)
	{
		imgsrc_id = id;
	}
	
	public long getImgSrcId()
	{
		return imgsrc_id;
	}

	public void setImgId(int id)
	{
		img_id = id;
	}
	
	public int getImgId()
	{
		return img_id;
	}
	
	public void setLifeName(String lname)
	{
		life_name = lname;
	}
	
	public String getLifeName()
	{
		return life_name;
	}
	
	public void setKeywords(String kwd)
	{
		keywords = kwd;
	}
	
	public String getKeywords()
	{
		return keywords;
	}
	
	public void setImgName(String imgName)
	{
		img_name = imgName;
	}
	
	public String getImgName()
	{
		return img_name;
	}
	
	public void setImage(Drawable img)
	{
		image = img;
	}
	
	public Drawable getImage()
	{
		return image;
	}
}
