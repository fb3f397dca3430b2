// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves:
// hands on to Android's LocationManager, passing the device's fixes to the registered listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient
{
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private final LocationListener fixes = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			for (BDLocationListener listener : listeners)
			{
				listener.onReceiveLocation(new BDLocation(location.getLatitude(), location.getLongitude()));
			}
		}
	};

	public LocationClient(Context context)
	{
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener)
	{
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option)
	{
		this.option = option;
	}

	/** listens to each enabled provider; GPS only where the option opens it */
	public void start()
	{
		for (String provider : manager.getProviders(true))
		{
			if (option.openGps || !LocationManager.GPS_PROVIDER.equals(provider))
			{
				manager.requestLocationUpdates(provider, 0, 0, fixes, Looper.getMainLooper());
			}
		}
	}

	public void stop()
	{
		manager.removeUpdates(fixes);
	}

	/** passes the newest last known fix to onReceivePoi */
	public void requestPoi()
	{
		Location last = null;
		for (String provider : manager.getProviders(true))
		{
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime()))
			{
				last = location;
			}
		}
		if (last != null)
		{
			for (BDLocationListener listener : listeners)
			{
				listener.onReceivePoi(new BDLocation(last.getLatitude(), last.getLongitude()));
			}
		}
	}
}
