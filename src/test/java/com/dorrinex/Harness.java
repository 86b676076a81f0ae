package com.dorrinex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StandInServer;

// The device's part in tests: the stand-in started, the network up, waits on the main looper
public class Harness {
	public static void setUp() throws IOException {
		StandInServer.start();
		StandInServer.requests.clear();
		connect(true);
	}
	
	public static void connect(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}
	
	// Runs the main looper until done, or for the given time at most
	public static void waitFor(long millis, BooleanSupplier done) {
		long end = System.currentTimeMillis()+millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while(System.currentTimeMillis() < end);
	}
	
	// How many requests the stand-in got that contain part
	public static int requests(String part) {
		synchronized(StandInServer.requests) {
			return (int) StandInServer.requests.stream().filter(r -> r.contains(part)).count();
		}
	}
	
	// How many session events of that name were logged
	public static int events(String event) {
		return (int) ShadowLog.getLogsForTag("NexoAd").stream().filter(l -> l.msg.startsWith(event+" #")).count();
	}
}
