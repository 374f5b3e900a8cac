package org.milerex.tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.milerex.configuration.Configuration;

/**
 * Writes the running version to biss.dat in the user's AppData/Roaming/BISS folder, the file the
 * tray's Exit deletes. Windows only, as its caller.
 */
public class GetVersionTask {

	private static final Logger LOGGER = Logger.getLogger(GetVersionTask.class.getName());

	private GetVersionTask() {

	}

	public static void startTask() {
		Thread thread = new Thread(() -> {
			File file = new File(System.getProperty("user.home") + "/AppData/Roaming/BISS/biss.dat");
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(Configuration.getVersion().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}, "GetVersionTask");
		thread.setDaemon(true);
		thread.start();
	}
}
