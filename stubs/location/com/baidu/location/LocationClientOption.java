// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves:
// the settings a LocationClient is given. Only the GPS switch changes what the stand-in does;
// the other settings are taken and have no effect here.
package com.baidu.location;

public class LocationClientOption
{
	boolean openGps;

	public void setOpenGps(boolean openGps)
	{
		this.openGps = openGps;
	}

	public void setCoorType(String coorType)
	{
	}

	public void setServiceName(String serviceName)
	{
	}

	public void setPoiExtraInfo(boolean poiExtraInfo)
	{
	}

	public void setPriority(int priority)
	{
	}

	public void setPoiNumber(int poiNumber)
	{
	}

	public void disableCache(boolean cacheDisabled)
	{
	}
}
