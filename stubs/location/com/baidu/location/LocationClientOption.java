// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves:
// the settings a LocationClient is given.
package com.baidu.location;

public class LocationClientOption
{
	boolean openGps;
	String coorType;
	String serviceName;
	boolean poiExtraInfo;
	int priority;
	int poiNumber;
	boolean cacheDisabled;

	public void setOpenGps(boolean openGps)
	{
		this.openGps = openGps;
	}

	public void setCoorType(String coorType)
	{
		this.coorType = coorType;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public void setPoiExtraInfo(boolean poiExtraInfo)
	{
		this.poiExtraInfo = poiExtraInfo;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setPoiNumber(int poiNumber)
	{
		this.poiNumber = poiNumber;
	}

	public void disableCache(boolean cacheDisabled)
	{
		this.cacheDisabled = cacheDisabled;
	}
}
