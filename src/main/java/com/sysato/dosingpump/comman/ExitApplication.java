/*
 * Keeps a process-wide list of open activities so that exitApp can finish each one and then kill
 * the whole process. exitCommunication separately tells the Communication singleton to stop its
 * connection.
 */
package com.sysato.dosingpump.comman;

import android.app.Activity;

import com.sysato.dosingpump.communication.Communication;

import java.util.ArrayList;
import java.util.List;

/**
 * Activities to finish on exit; exitApp then ends the process.
 */
public class ExitApplication {
	private static ExitApplication instance;
	private List<Activity> activityList = new ArrayList<Activity>();

	public static ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// The contains check keeps each activity in the list only once.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	public void exitCommunication() {
		Communication.getInstance().stopConnect();
	}

	public void exitApp() {
		// Looping over a copy means a removeActivity call during the loop cannot disturb it.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
