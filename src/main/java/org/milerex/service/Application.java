/*
 * Starts the desktop application. On Windows, a static block starts GetVersionTask when the class
 * loads. main may then quit early, records the process id and forces UTF-8 before JavaFX calls
 * start. start opens the local BissServer, then shows a desktop window on Linux or a tray icon
 * elsewhere.
 */
package org.milerex.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.milerex.configuration.Configuration;
import org.milerex.enums.OS;
import org.milerex.exceptions.FxException;
import org.milerex.javafx.DesktopWindow;
import org.milerex.javafx.SystemTrayIcon;
import org.milerex.tasks.GetVersionTask;
import org.milerex.util.Util;

/**
 * The Class Application.
 */
public class Application extends javafx.application.Application {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(Application.class.getName());

	static {

		if (Util.getOS().equals(OS.WINDOWS)) {

			GetVersionTask.startTask();
		}
	}

	/**
	 * The main method.
	 *
	 * @param args
	 *            the arguments
	 */
	public static void main(final String[] args) {

		if (args.length > 1) {

			// A second argument of "startup" marks a launch at OS startup; the process ends with
			// status 0 unless Configuration allows starting with the OS.
			if (args[1].equalsIgnoreCase("startup")) {
				if (!Configuration.isOsStarted()) {
					System.exit(0);
					return;
				}
			}
		}

		if (Util.getOS().equals(OS.WINDOWS)) {

			File file = new File(System.getProperty("user.home") + "/AppData/Roaming/BISS/biss.pid");

			// Any failure here, such as a missing folder or an unparsable process name, is only
			// logged, and startup continues.
			try (OutputStream out = new FileOutputStream(file)) {

				out.write(getProcessId().getBytes());

			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}

		try {
			System.setProperty("file.encoding", "UTF-8");
			Field charset = Charset.class.getDeclaredField("defaultCharset");
			charset.setAccessible(true);
			// Clearing the cached default charset makes the JDK derive it again from
			// file.encoding, now UTF-8, on next use.
			charset.set(null, null);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			LOGGER.error(e.getMessage());
		}

		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {

		LOGGER.info("Starting server...");

		new BissServer(getParameters().getUnnamed());

		// Keeps the JavaFX runtime alive after the last window closes, so the server keeps serving
		// from the tray.
		Platform.setImplicitExit(false);

		if (Util.getOS() == OS.LINUX) {

			new DesktopWindow(primaryStage);

		} else {

			try {
				new SystemTrayIcon();

			} catch (FxException e) {

				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Gets the process id.
	 *
	 * @return the process id
	 */
	private static String getProcessId() {

		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		String jvmName = runtime.getName();
		// The runtime name has the form pid@host, so "4321@host" gives 4321.
		long pid = Long.parseLong(jvmName.substring(0, jvmName.indexOf('@')));
		return Long.toString(pid);
	}
}
