/*
 * Shows the PFX PIN dialog on the JavaFX application thread and blocks the calling thread until
 * the dialog closes. getPin returns the entered PIN, and handle, as a JAAS CallbackHandler, places
 * it in the password callbacks. The waiting thread sleeps on a shared monitor, and the dialog task
 * notifies it in a finally block whether the dialog ran or failed to load. setValidPin, called
 * beforehand, decides whether the next dialog shows the wrong-PIN warning. Neither method can be
 * called on the JavaFX thread, because the wait would block the very thread that must run the
 * dialog.
 */
package org.milerex.javafx;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.apache.log4j.Logger;
import org.milerex.configuration.Configuration;

public class PfxPINHandler implements CallbackHandler {

    private static final Logger LOGGER = Logger.getLogger(PfxPINHandler.class.getName());

    /**
     * Static, so every instance synchronizes and waits on the same monitor.
     */
    private static final Object lock = new Object();
    /**
     * Written on the JavaFX thread and read by the waiting thread after the wait returns; if
     * loading fails it keeps the value from an earlier call.
     */
    private String pin;
    /**
     * Starts true, so the first dialog shows no wrong-PIN message.
     */
    private boolean isValidPin = true;

    public void setValidPin(boolean validPin) {
        isValidPin = validPin;
    }

    public String getPin() {
        // Queued with runLater because a Stage may only be created and shown on the JavaFX
        // application thread.
        javafx.application.Platform.runLater(() -> {

            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader(getClass().getResource("PfxPIN.fxml"), Configuration.getLangResource());
                GridPane root = loader.load();
                PfxPINController controller = loader.getController();
                controller.setParameters(stage, isValidPin);
                stage.setTitle(Configuration.getLangResource().getString("title_pfx_window"));
                stage.setAlwaysOnTop(true);
                stage.setWidth(450);
                Scene scene = new Scene(root);
                // The icon is loaded from BISS.ico in the working directory, joined to it with a
                // backslash.
                stage.getIcons().add(new Image(new StringBuilder("file:").append(System.getProperty("user.dir")).append("\\BISS.ico").toString()));
                stage.setScene(scene);
                stage.setResizable(false);
                // Blocks this task in a nested event loop until the user closes the dialog; only
                // then is the PIN read.
                stage.showAndWait();
                pin = controller.getPINSelected();
            } catch (IOException ex) {
                LOGGER.error(ex.getMessage(), ex);
            } finally {
                //the dialog is closed or could not be shown, wake up the waiting caller
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        //here we wait for the dialog thread to notify us. It holds the result in this.pin
        synchronized (lock) {

            try {

                // wait releases the monitor so the dialog task can take it and notify. On
                // interrupt the error is logged and the current pin is returned anyway.
                lock.wait();

            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        // Null when the dialog was closed without pressing the button.
        return pin;
    }

    @Override
    public void handle(Callback[] callbacks) {
        javafx.application.Platform.runLater(() -> {
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader(getClass().getResource("PfxPIN.fxml"), Configuration.getLangResource());
                GridPane root = loader.load();

                PfxPINController controller = loader.getController();
                controller.setParameters(stage, isValidPin);
                stage.setTitle(Configuration.getLangResource().getString("title_pfx_window"));
                stage.setAlwaysOnTop(true);
                Scene scene = new Scene(root);
                stage.setResizable(false);
                stage.setScene(scene);
                stage.showAndWait();
                stage.requestFocus();
                stage.toFront();
                pin = controller.getPINSelected();
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            } finally {
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        //here we wait for the dialog thread to notify us. It holds the result in this.pin
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        // Each PasswordCallback is cleared first. A null PIN leaves it empty, "" sets a
        // zero-length password, and callbacks of other types are ignored.
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                PasswordCallback password = (PasswordCallback) callback;
                password.clearPassword();
                if (pin != null) {
                    password.setPassword(pin.toCharArray());
                }
            }
        }
    }
}
