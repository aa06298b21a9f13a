package com.quatetix.util;

import com.quatetix.device.bean.GlobalData;

public class Utils {

	/**
	 * Logs the label with the current time in milliseconds, to follow how long each step takes.
	 */
	public static void printTime(String label) {
		GlobalData.logger.finest(label + ": " + System.currentTimeMillis());
	}
}
