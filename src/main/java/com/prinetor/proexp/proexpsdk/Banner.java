/*
 * Banner data holding an id, name, reward, link, content and a mutable shown flag. The transient
 * keyword keeps drawableId out of Java serialization, so it is set locally through setDrawableId.
 */
package com.prinetor.proexp.proexpsdk;

class Banner
{
	public int id;
	public String name;
	public Reward reward;
	public String link_url;
	public String content;
	public boolean shown;
	private transient int drawableId;

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getLink_url()
	{
		return link_url;
	}

	public String getContent()
	{
		return content;
	}

	public void setShown(boolean shown)
	{
		this.shown = shown;
	}

	public boolean isShown()
	{
		return shown;
	}

	public Reward getReward()
	{
		return reward;
	}

	public int getDrawableId()
	{
		return drawableId;
	}

	public void setDrawableId(int drawableId)
	{
		this.drawableId = drawableId;
	}
}
