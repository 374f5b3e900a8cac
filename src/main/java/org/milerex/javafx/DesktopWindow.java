/*
 * Builds and shows the main window: a dark, rounded grid with a logo and a column of buttons and
 * menus, each labeled from the language bundle that Configuration currently holds. The handlers
 * either write straight into Configuration (signing API, language, reset to defaults) or open
 * something outside the window (signing page, log file, about box). After a language change,
 * changeLanguageText relabels the controls, which is why they are kept in fields. Closing the
 * window or pressing Exit ends the whole process.
 */
package org.milerex.javafx;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.milerex.configuration.Configuration;
import org.milerex.enums.OS;
import org.milerex.enums.SignAPI;
import org.milerex.service.BissServer;
import org.milerex.util.Util;

public class DesktopWindow {

    private static final Logger LOGGER = Logger.getLogger(DesktopWindow.class.getName());
    private static final String ICON_PATH = "SysTrayIcon.png";
    private static final String USER_DIR = System.getProperty("user.dir");
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * One shared minimum width, so every control in the single grid column lines up.
     */
    private static final int MIN_WIDTH_FOR_BUTTONS = 228;

    /**
     * Kept as fields so changeLanguageText can relabel them later, and so the reset handler can
     * reselect pkcs11.
     */
    private Button signingWebPage;
    private Button openLog;
    private Button about;
    private Button exit;
    private MenuButton chooseAPI;
    private MenuButton languageButton;
    private MenuItem bulgarian;
    private MenuItem english;
    private RadioMenuItem pkcs11;
    private RadioMenuItem pkcs12;
    private Button resetApi;

    public DesktopWindow(Stage primaryStage) {

        primaryStage.setTitle("BISS");
        primaryStage.setResizable(false);
        // Ends the JVM directly; unlike the Exit button, this path does not call
        // BissServer.closeServer first.
        primaryStage.setOnCloseRequest((event) -> System.exit(0));

        primaryStage.getIcons().add(new Image(DesktopWindow.class.getResource(ICON_PATH).toString()));

        BackgroundFill backgroundFill = new BackgroundFill(Color.rgb(73, 73, 73), new CornerRadii(8.0), new Insets(0.0, 0.0, 0.0, 0.0));
        GridPane gridPane = new GridPane();
        gridPane.setBackground(new Background(backgroundFill));
        gridPane.setVgap(5);

        Scene scene = new Scene(gridPane, 260, 290, Color.rgb(73, 73, 73));
        // A null scene fill makes the scene transparent, so only the grid's 8 px rounded
        // background is painted.
        scene.setFill(null);

        Image logo = new Image(DesktopWindow.class.getResource(ICON_PATH).toString());
        ImageView imageView = new ImageView(logo);
        imageView.setFitHeight(40);
        imageView.setFitWidth(40);

        // signing web page
        signingWebPage = new Button(Configuration.getLangResource().getString("trayicon.button.sign-page"));
        signingWebPage.setMinWidth(MIN_WIDTH_FOR_BUTTONS);
        signingWebPage.setOnAction((event) -> {

            try {
                // On Linux, Firefox is started from a fixed path with the current language code
                // appended to the page URL. Other systems open the URL without that suffix in the
                // default browser. A malformed URL is only logged.
                if (Util.getOS() == OS.LINUX) {
                    Runtime runtime = Runtime.getRuntime();
                    runtime.exec(new StringBuilder("/usr/bin/firefox -new-window ").append(new URI(Configuration.getLangResource().getString("b-trust.signing-page") + Configuration.getLanguage())).toString());
                } else {
                    Desktop.getDesktop().browse(new URI(Configuration.getLangResource().getString("b-trust.signing-page")));
                }

            } catch (IOException | URISyntaxException e) {
                LOGGER.error(e.getMessage(), e);
            }

        });

        // open log file
        openLog = new Button(Configuration.getLangResource().getString("trayicon.button.log-file"));
        openLog.setMinWidth(MIN_WIDTH_FOR_BUTTONS);
        openLog.setOnAction((event) -> {
            try {
                // The log location depends on the OS: on Linux it is BISS.log in the working
                // directory, opened through xdg-open; elsewhere it is BISS.log under
                // AppData/Roaming/BISS in the user's home.
                if (Util.getOS() == OS.LINUX) {
                    Runtime runtime = Runtime.getRuntime();
                    runtime.exec(new StringBuilder("xdg-open ").append(new File(new StringBuilder(USER_DIR).append(File.separator).append("BISS.log").toString())).toString());
                } else {
                    Desktop.getDesktop().open(new File(new StringBuilder(USER_HOME).append(File.separator).append("/AppData/Roaming/BISS/BISS.log").toString()));
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        });

        // api
        ToggleGroup tGroup = new ToggleGroup();
        pkcs11 = new RadioMenuItem("PKCS11");
        pkcs11.setToggleGroup(tGroup);
        pkcs12 = new RadioMenuItem("PKCS12");
        pkcs12.setToggleGroup(tGroup);

        // The initial check mirrors the configured API: any value other than PKCS11, MSCAPI
        // included, checks PKCS12.
        if (Configuration.getSignAPI().getValue().equalsIgnoreCase(SignAPI.PKCS11.getValue())) {
            pkcs11.setSelected(true);
        } else {
            pkcs12.setSelected(true);
        }

        chooseAPI = new MenuButton(Configuration.getLangResource().getString("trayicon.button.sign-api"), null, pkcs11, pkcs12);
        chooseAPI.setMinWidth(MIN_WIDTH_FOR_BUTTONS);
        chooseAPI.setAlignment(Pos.CENTER);

        // Choosing an API also sets that API's stored path to null: the library path for PKCS11,
        // the PFX path for PKCS12.
        pkcs11.setOnAction((event) -> {
            Configuration.setSignAPI(SignAPI.PKCS11);
            Configuration.setPkcs11LibPath(null);
        });

        pkcs12.setOnAction((event) -> {
            Configuration.setSignAPI(SignAPI.PKCS12);
            Configuration.setPfxPath(null);
        });

        // language
        bulgarian = new MenuItem("Български");
        english = new MenuItem("English");

        languageButton = new MenuButton(Configuration.getLangResource().getString("trayicon.button.language-menu"), null, bulgarian, english);
        languageButton.setMinWidth(MIN_WIDTH_FOR_BUTTONS);
        languageButton.setAlignment(Pos.CENTER);

        // Each language item stores its code and then relabels the window; the item names
        // themselves are fixed and never change.
        bulgarian.setOnAction((event) -> {
            Configuration.setLanguage("bg");
            changeLanguageText();
        });

        english.setOnAction((event) -> {
            Configuration.setLanguage("en");
            changeLanguageText();
        });

        //about
        about = new Button(Configuration.getLangResource().getString("trayicon.button.about"));
        about.setMinWidth(MIN_WIDTH_FOR_BUTTONS);
        // The "{}" in the about text is replaced by the configured version and shown in a Swing
        // dialog on a new AWT frame.
        about.setOnAction((event) -> JOptionPane.showMessageDialog(new Frame(), Configuration.getLangResource().getString("trayicon.button.about-info").replace("{}", Configuration.getVersion())));

        // reset default configuration
        resetApi = new Button(Configuration.getLangResource().getString("trayicon.button.default"));
        resetApi.setMinWidth(MIN_WIDTH_FOR_BUTTONS);
        // Restores defaults: empty PFX and library paths, Bulgarian, PKCS11 (selected in the menu)
        // and the OS-started flag set. It then relabels the window for Bulgarian.
        resetApi.setOnAction((event) -> {
            Configuration.setPfxPath("");
            Configuration.setPkcs11LibPath("");
            Configuration.setLanguage("bg");
            Configuration.setSignAPI(SignAPI.PKCS11);
            // setSelected does not fire pkcs11's action handler, so the library path stays "" here
            // instead of becoming null.
            pkcs11.setSelected(true);
            Configuration.setOsStarted(true);
            changeLanguageText();
        });

        // exit
        exit = new Button(Configuration.getLangResource().getString("trayicon.button.exit"));
        exit.setMinWidth(MIN_WIDTH_FOR_BUTTONS);
        // Order: hide the window, stop the JavaFX toolkit, close the server, then end the JVM.
        exit.setOnAction((event) -> {
            primaryStage.hide();
            Platform.exit();
            BissServer.closeServer();
            System.exit(0);
        });

        // One column in rows 0 to 7, with the logo at the top and Exit at the bottom.
        gridPane.add(imageView, 0, 0);
        gridPane.add(signingWebPage, 0, 1);
        gridPane.add(chooseAPI, 0, 2);
        gridPane.add(languageButton, 0, 3);
        gridPane.add(openLog, 0, 4);
        gridPane.add(about, 0, 5);
        gridPane.add(resetApi, 0, 6);
        gridPane.add(exit, 0, 7);
        gridPane.setAlignment(Pos.CENTER);

        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * Rereads all seven text controls from the bundle now current in Configuration; the menu items
     * are not touched.
     */
    private void changeLanguageText() {
        about.setText(Configuration.getLangResource().getString("trayicon.button.about"));
        signingWebPage.setText(Configuration.getLangResource().getString("trayicon.button.sign-page"));
        openLog.setText(Configuration.getLangResource().getString("trayicon.button.log-file"));
        chooseAPI.setText(Configuration.getLangResource().getString("trayicon.button.sign-api"));
        languageButton.setText(Configuration.getLangResource().getString("trayicon.button.language-menu"));
        exit.setText(Configuration.getLangResource().getString("trayicon.button.exit"));
        resetApi.setText(Configuration.getLangResource().getString("trayicon.button.default"));
    }
}
