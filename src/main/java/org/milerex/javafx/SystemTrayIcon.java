/*
 * Builds the AWT system tray icon and its popup menu, labels every item from Configuration's
 * language resource bundle, and links each menu choice to a Configuration setter. The constructor
 * throws FxException when there is no tray or the icon cannot be added. Before attaching
 * listeners, it checks the sign API, startup and language items to match the stored settings.
 * Listeners write user choices back to Configuration, and the language and reset actions then call
 * changeLanguageText to relabel the menu. The exit action removes the icon, closes the server and
 * ends the JVM.
 */
package org.milerex.javafx;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.milerex.configuration.Configuration;
import org.milerex.enums.OS;
import org.milerex.enums.SignAPI;
import org.milerex.exceptions.FxException;
import org.milerex.service.BissServer;
import org.milerex.util.Util;

public class SystemTrayIcon
{
	private static final Logger LOGGER = Logger.getLogger(SystemTrayIcon.class.getName());

	private static final String TRAYICON_BUTTON_ABOUT = "trayicon.button.about";
	/**
	 * Read once at class load, so the log file opened from the menu is always looked up in the
	 * working directory the JVM started in.
	 */
	private static final String USER_DIR = System.getProperty("user.dir");

	private TrayIcon trayIcon;
	/**
	 * The two language items get fixed labels here; changeLanguageText never relabels them.
	 */
	private final CheckboxMenuItem langBG = new CheckboxMenuItem("Български");
	private final CheckboxMenuItem langEN = new CheckboxMenuItem("English");
	/**
	 * Kept as fields so the listeners and changeLanguageText can reach them after the constructor
	 * returns.
	 */
	private CheckboxMenuItem msCapi, pkcs11, pkcs12, osStartup;
	private MenuItem aboutItem, signingWebPage, openLogFile, exitItem, resetApi;
	private Menu language;
	private Menu chooseAPIMenu;

	public SystemTrayIcon() throws FxException
	{
		// Checked before any menu is built, so an unsupported tray fails without creating AWT
		// objects.
		if (!SystemTray.isSupported())
		{
			throw new FxException("SystemTray is not supported");
		}

		// The icon is loaded as a resource relative to this class's package.
		URL imageURL = SystemTrayIcon.class.getResource("SysTrayIcon.png");
		Image iconImage = new ImageIcon(imageURL, "tray icon").getImage();
		trayIcon = new TrayIcon(iconImage);
		SystemTray systemTray = SystemTray.getSystemTray();

		signingWebPage = new MenuItem(Configuration.getLangResource().getString("trayicon.button.sign-page"));
		chooseAPIMenu = new Menu(Configuration.getLangResource().getString("trayicon.button.sign-api"));
		msCapi = new CheckboxMenuItem(Configuration.getLangResource().getString("javafx.button.mscapi"));
		pkcs11 = new CheckboxMenuItem(Configuration.getLangResource().getString("javafx.button.pkcs11"));
		pkcs12 = new CheckboxMenuItem(Configuration.getLangResource().getString("javafx.button.pkcs12"));

		// The MSCAPI item is always created and its state is set below, but it is added to the
		// menu only on Windows.
		if (Util.getOS() == OS.WINDOWS)
		{
			chooseAPIMenu.add(msCapi);
		}
		chooseAPIMenu.add(pkcs11);
		chooseAPIMenu.add(pkcs12);

		osStartup = new CheckboxMenuItem(Configuration.getLangResource().getString("trayicon.button.os-startup"));
		language = new Menu(Configuration.getLangResource().getString("trayicon.button.language-menu"));
		language.add(langBG);
		language.add(langEN);
		openLogFile = new MenuItem(Configuration.getLangResource().getString("trayicon.button.log-file"));
		aboutItem = new MenuItem(Configuration.getLangResource().getString(TRAYICON_BUTTON_ABOUT));
		exitItem = new MenuItem(Configuration.getLangResource().getString("trayicon.button.exit"));
		resetApi = new MenuItem(Configuration.getLangResource().getString("trayicon.button.default"));

		final PopupMenu popup = new PopupMenu();
		popup.add(signingWebPage);
		popup.add(openLogFile);
		popup.addSeparator();
		popup.add(chooseAPIMenu);
		popup.add(osStartup);
		popup.add(language);
		popup.add(resetApi);
		popup.addSeparator();
		popup.add(aboutItem);
		popup.addSeparator();
		popup.add(exitItem);

		trayIcon.setPopupMenu(popup);
		trayIcon.setImageAutoSize(true);
		trayIcon.setToolTip(Configuration.getLangResource().getString("tray_name"));

		try
		{
			systemTray.add(trayIcon);
		}
		catch (AWTException e)
		{
			LOGGER.error(e.getMessage(), e);
			// Thrown, as when there is no tray: without the icon, no listener below would be
			// reachable.
			throw new FxException(e);
		}

		// The greeting balloon is skipped on Mac. Elsewhere it is shown once, right after the icon
		// is added.
		if (Util.getOS() != OS.MAC)
		{
			trayIcon.displayMessage("B-Trust", Configuration.getLangResource().getString("tray_greeting"), TrayIcon.MessageType.INFO);
		}

		osStartup.setState(Configuration.isOsStarted());

		// A stored language other than "bg" or "en" leaves both items unchecked.
		if (Configuration.getLanguage().equalsIgnoreCase("bg"))
		{
			langBG.setState(true);
		}
		else if (Configuration.getLanguage().equalsIgnoreCase("en"))
		{
			langEN.setState(true);
		}

		signingWebPage.addActionListener(event ->
		{
			final Desktop desktop = Desktop.getDesktop();
			try
			{
				// The language code, for example "en", is appended straight to the page address
				// from the resource bundle, with no separator added.
				desktop.browse(new URI(Configuration.getLangResource().getString("b-trust.signing-page") + Configuration.getLanguage()));
			}
			catch (IOException | URISyntaxException e1)
			{
				LOGGER.error(e1.getMessage(), e1);
			}
		});

		openLogFile.addActionListener(event ->
		{
			final Desktop desktop = Desktop.getDesktop();
			try
			{
				// The file is opened with the desktop's default handler. If that fails, the error
				// is only logged and the menu stays usable.
				desktop.open(new File(USER_DIR + "/BISS.log"));
			}
			catch (IOException e1)
			{
				LOGGER.error("Log file could not be opened : ", e1);
			}
		});

		// There is no default branch, so any other SignAPI value leaves all three items unchecked.
		switch (Configuration.getSignAPI())
		{
			case MSCAPI:
				msCapi.setState(true);
				break;
			case PKCS11:
				pkcs11.setState(true);
				break;
			case PKCS12:
				pkcs12.setState(true);
				break;
		}

		// The sign API items behave like radio buttons: clicking the checked item again keeps it checked
		msCapi.addItemListener(event ->
		{
			// Programmatic setState fires no ItemEvent in AWT, so the calls below do not re-enter
			// these listeners. Deselecting, which happens when the user clicks the checked item,
			// re-checks it and leaves Configuration unchanged.
			if (event.getStateChange() == ItemEvent.SELECTED)
			{
				msCapi.setState(true);
				pkcs11.setState(false);
				pkcs12.setState(false);
				Configuration.setSignAPI(SignAPI.MSCAPI);
			}
			else
			{
				msCapi.setState(true);
				pkcs11.setState(false);
				pkcs12.setState(false);
			}
		});

		pkcs11.addItemListener(event ->
		{
			if (event.getStateChange() == ItemEvent.SELECTED)
			{
				msCapi.setState(false);
				pkcs11.setState(true);
				pkcs12.setState(false);
				Configuration.setSignAPI(SignAPI.PKCS11);
			}
			else
			{
				msCapi.setState(false);
				pkcs11.setState(true);
				pkcs12.setState(false);
				// Clicking the already checked PKCS11 item keeps PKCS11 as the API but clears the
				// stored PKCS#11 library path.
				Configuration.setPkcs11LibPath(null);
			}
		});

		pkcs12.addItemListener(event ->
		{
			if (event.getStateChange() == ItemEvent.SELECTED)
			{
				msCapi.setState(false);
				pkcs11.setState(false);
				pkcs12.setState(true);
				Configuration.setSignAPI(SignAPI.PKCS12);
			}
			else
			{
				msCapi.setState(false);
				pkcs11.setState(false);
				pkcs12.setState(true);
				// Likewise, clicking the checked PKCS12 item clears the stored PFX path and keeps
				// the API.
				Configuration.setPfxPath(null);
			}
		});

		osStartup.addItemListener(event ->
		{
			// Mirrors the checkbox straight into the stored startup flag in both directions.
			if (event.getStateChange() == ItemEvent.SELECTED)
			{
				Configuration.setOsStarted(true);
			}
			else
			{
				Configuration.setOsStarted(false);
			}
		});

		if (Configuration.getLanguage().equalsIgnoreCase("en"))
		{
			langEN.setState(true);
		}
		else if (Configuration.getLanguage().equalsIgnoreCase("bg"))
		{
			langBG.setState(true);
		}

		langBG.addItemListener(event ->
		{
			// On selection, the language is stored and then changeLanguageText runs. This order
			// means the labels are re-read after the new language is saved. Deselection only
			// restores the check.
			if (event.getStateChange() == ItemEvent.SELECTED)
			{
				langBG.setState(true);
				langEN.setState(false);
				Configuration.setLanguage("bg");
				changeLanguageText();
			}
			else
			{
				langBG.setState(true);
				langEN.setState(false);
			}
		});

		langEN.addItemListener(event ->
		{
			if (event.getStateChange() == ItemEvent.SELECTED)
			{
				langEN.setState(true);
				langBG.setState(false);
				Configuration.setLanguage("en");
				changeLanguageText();
			}
			else
			{
				langEN.setState(true);
				langBG.setState(false);
			}
		});

		aboutItem.addActionListener((e) ->
		{
			// The AWT listener runs on the AWT event thread, while the JavaFX Alert must be shown
			// on the JavaFX application thread, so the dialog is queued with runLater.
			Platform.runLater(() ->
			{
				// Each "{}" in the about text is replaced with the configured version. For
				// example, "v{}" becomes "v" followed by the version string.
				Util.showMessage(Configuration.getLangResource().getString(
						TRAYICON_BUTTON_ABOUT),
						Configuration.getLangResource().getString("trayicon.button.about-info")
								.replace("{}", Configuration.getVersion()), Alert.AlertType.INFORMATION);
			});
		});

		resetApi.addActionListener((e) ->
		{
			// Reset stores the defaults: empty strings for both paths, "bg", PKCS11 and startup
			// on. It then sets each checkbox by hand, because programmatic setState triggers no
			// listener.
			Configuration.setPfxPath("");
			Configuration.setPkcs11LibPath("");
			Configuration.setLanguage("bg");
			Configuration.setSignAPI(SignAPI.PKCS11);
			Configuration.setOsStarted(true);
			langBG.setState(true);
			langEN.setState(false);
			msCapi.setState(false);
			pkcs11.setState(true);
			pkcs12.setState(false);
			osStartup.setState(true);

			changeLanguageText();
		});

		exitItem.addActionListener((e) ->
		{
			// Deletes this file under the user's home directory if it exists, ignoring the result.
			// Then it removes the icon, closes the server and exits with status 0.
			final File file = new File(System.getProperty("user.home") + "/AppData/Roaming/BISS/biss.dat");
			if (file.exists())
			{
				file.delete();
			}
			systemTray.remove(trayIcon);
			BissServer.closeServer();
			System.exit(0);
		});
	}

	/**
	 * Re-reads each translatable label and the tooltip from the current language resource. The two
	 * language items keep their fixed labels.
	 */
	private void changeLanguageText()
	{
		aboutItem.setLabel(Configuration.getLangResource().getString(TRAYICON_BUTTON_ABOUT));
		signingWebPage.setLabel(Configuration.getLangResource().getString("trayicon.button.sign-page"));
		openLogFile.setLabel(Configuration.getLangResource().getString("trayicon.button.log-file"));
		chooseAPIMenu.setLabel(Configuration.getLangResource().getString("trayicon.button.sign-api"));
		msCapi.setLabel(Configuration.getLangResource().getString("javafx.button.mscapi"));
		pkcs11.setLabel(Configuration.getLangResource().getString("javafx.button.pkcs11"));
		pkcs12.setLabel(Configuration.getLangResource().getString("javafx.button.pkcs12"));
		osStartup.setLabel(Configuration.getLangResource().getString("trayicon.button.os-startup"));
		language.setLabel(Configuration.getLangResource().getString("trayicon.button.language-menu"));
		exitItem.setLabel(Configuration.getLangResource().getString("trayicon.button.exit"));
		trayIcon.setToolTip(Configuration.getLangResource().getString("tray_name"));
		resetApi.setLabel(Configuration.getLangResource().getString("trayicon.button.default"));
	}
}
