package com.quatetix.util;

import com.quatetix.device.bean.GlobalData;

import java.util.logging.Level;

/**
 * Diagnostic messages of the engines, written to the library's logger.
 */
public class Debug {
	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int ERROR = 2;

	public static void println(int level, String msg) {
		Level l = level == ERROR ? Level.SEVERE : level == INFO ? Level.INFO : Level.FINE;
		GlobalData.logger.log(l, msg);
	}
}
