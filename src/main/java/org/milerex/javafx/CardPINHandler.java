/*
 * Asks the user for a card PIN in a JavaFX dialog and hands the answer back synchronously to the
 * calling thread. getPin and handle both queue the dialog with Platform.runLater, then block on a
 * shared lock. The FX task notifies that lock in its finally block, after the modal window closes
 * or fails to load. The PIN lands in the pin field, which the waiting thread reads once woken;
 * handle also copies it into each PasswordCallback.
 */
package org.milerex.javafx;

import java.io.IOException;
import java.math.BigInteger;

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

public class CardPINHandler implements CallbackHandler{

	private static final Logger LOGGER = Logger.getLogger(CardPINHandler.class.getName());

	/**
	 * Static, so every handler instance waits and notifies on the same monitor.
	 */
	private static final Object lock = new Object();
	private String userName;
	private String issuerName;
	private BigInteger certSerial;
	private long validTo;
	private String pin;
	/**
	 * Passed to the dialog; false makes it show the wrong-PIN message.
	 */
	private boolean isValidPin = true;
	
	public CardPINHandler(String userName, String issuerName, BigInteger certSerial, long validTo) {
		this.userName = userName;
		this.issuerName = issuerName;
		this.certSerial = certSerial;
		this.validTo = validTo;
	}
	
	public void setValidPin(boolean validPin) {
		isValidPin = validPin;
	}
	
	/**
	 * Must not run on the FX application thread: the queued dialog would wait for that thread
	 * while it sits blocked in lock.wait.
	 */
	public String getPin(){
		Platform.runLater(() -> {
			try {
				final Stage stage = new Stage();
				FXMLLoader loader = new FXMLLoader(getClass().getResource("CardPIN.fxml"), Configuration.getLangResource());
				GridPane root = loader.load();
				CardPINController controller = loader.getController();
				controller.setParameters(userName, issuerName, certSerial, validTo, stage, isValidPin);
				stage.setTitle(Configuration.getLangResource().getString("title_pin_window"));
				stage.setAlwaysOnTop(true);
				Scene scene = new Scene(root);
				stage.getIcons().add(new Image("file:" +System.getProperty("user.dir") + "\\BISS.ico"));
				stage.setScene(scene);
				stage.setResizable(false);
				stage.toFront();
				stage.requestFocus();
		        stage.showAndWait();
		        pin = controller.getPINSelected();
			} catch (IOException e1) {
				LOGGER.error(e1.getMessage(), e1);
			} finally {
				synchronized (lock) {
					 lock.notify();
				}
			}
		});
		synchronized (lock) {
			try {
				// An interrupt is only logged; the method then returns whatever pin holds.
				lock.wait();
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return pin;
	}

	@Override
	public void handle(Callback[] callbacks) {
		Platform.runLater(() -> {
			try {
				final Stage stage = new Stage();
				FXMLLoader loader = new FXMLLoader(getClass().getResource("CardPIN.fxml"),Configuration.getLangResource());
				GridPane root = loader.load();
				CardPINController controller = loader.getController();
				controller.setParameters(userName, issuerName, certSerial, validTo, stage, isValidPin);
				stage.setTitle(Configuration.getLangResource().getString("title_pin_window"));
				stage.setAlwaysOnTop(true);
				Scene scene = new Scene(root);
				stage.setResizable(false);
				stage.setScene(scene);
		        stage.showAndWait();
		        stage.requestFocus();
		        stage.toFront();
		        pin = controller.getPINSelected();
			} catch (IOException e1) {
				LOGGER.error(e1.getMessage(), e1);
			} finally {
				synchronized (lock) {
					 lock.notify();
				}
			}
		});
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(),e);
			}
		}
		// Callbacks of other types are ignored; each PasswordCallback is cleared and given the
		// PIN's characters, or left empty when pin is null.
		for (Callback callback : callbacks) {
	        if (callback instanceof PasswordCallback) {
	            PasswordCallback pc = (PasswordCallback) callback;
	            pc.clearPassword();
	            if(pin != null) {
	            	pc.setPassword(pin.toCharArray());
	            }
	        }
	    }
	}
}
