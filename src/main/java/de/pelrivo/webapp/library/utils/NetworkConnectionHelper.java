/*
 * Tracks the device's connection type and tells registered listeners whether a network is
 * available. The static connectionState and listener list are shared by all receiver instances.
 * onReceive recomputes the state from ConnectivityManager and then notifies every listener, while
 * checkState only updates and returns the state without notifying anyone. The isConnected helpers
 * query the system directly and leave the stored state untouched.
 */
package de.pelrivo.webapp.library.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class NetworkConnectionHelper extends BroadcastReceiver{

	private static final String TAG = NetworkConnectionHelper.class.getSimpleName();

	/**
	 * The sign matters: notifyState treats any positive value as available, any negative value as
	 * unavailable and zero as undetermined.
	 */
	public static int NOT_CONNECTED = -1;
	public static int CONNECTED_VIA_MOBILE = 1;
	public static int CONNECTED_VIA_WIFI = 2;
	public static int CONNECTION_NOT_DETERMINED = 0;

	protected static List<NetworkStateReceiverListener> listeners = new ArrayList<>();
	protected static int connectionState = CONNECTION_NOT_DETERMINED;

	public static int checkState(Context context){
		connectionState = getConnectionState(context);
		return connectionState;
	}

	private static int getConnectionState(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null) {
			return NOT_CONNECTED;
		}else{
			int val = NOT_CONNECTED;
			// Only Wi-Fi and mobile map to a connected value. An active network of any other type,
			// such as Ethernet, keeps -1 and is reported as unavailable.
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) val = CONNECTED_VIA_WIFI;
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) val = CONNECTED_VIA_MOBILE;
			return val;
		}
	}

	/**
	 * Unlike getConnectionState, this checks the link itself and also counts a network that is
	 * still connecting as connected.
	 */
	public static boolean isConnected(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public static boolean isConnectedViaWiFi(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo != null  && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isConnectedViaMobile(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo != null  && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	private static void notifyState(NetworkStateReceiverListener listener) {
		if (listener == null) return;

		// Each callback is wrapped separately, so one listener that throws does not stop the loop
		// over the others.
		if (connectionState > 0) {
			try {
				listener.networkAvailable();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (connectionState < 0) {
			try {
				listener.networkUnavailable();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Connection state not be determined");
		}
	}

	public static void addListener(NetworkStateReceiverListener l) {
		// The check uses equals, so adding the same listener twice keeps one entry and it gets one
		// callback per broadcast.
		if(listeners.contains(l)) {
			Log.d(TAG, "listener already added " + l.getClass().getSimpleName());
		}else {
			listeners.add(l);
		}
	}

	public static void removeListener(NetworkStateReceiverListener l) {
		listeners.remove(l);
	}

	private void notifyStateToAll() {
		// Iterating over a copy lets a listener add or remove listeners inside its callback
		// without a ConcurrentModificationException.
		for(NetworkStateReceiverListener listener : new ArrayList<>(listeners))
			notifyState(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{

			// The state is stored before notifying because notifyState reads the static field
			// rather than taking the value as an argument.
			connectionState = getConnectionState(context);
			notifyStateToAll();

		}catch (Exception e){
			Log.e(getClass().getSimpleName(), "got an error onReceive: \n", e);
		}
	}

	public interface NetworkStateReceiverListener {
		void networkAvailable();
		void networkUnavailable();
	}
}
