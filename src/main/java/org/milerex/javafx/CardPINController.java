/*
 * Backs the PIN dialog. It shows four certificate details in a two-column table, a wrong-PIN
 * notice when needed, and a password field whose trimmed text becomes the result. FXMLLoader calls
 * initialize first, which keeps the bundle. setParameters must follow, since it reads that bundle
 * and supplies the stage that the button handler closes.
 */
package org.milerex.javafx;

import java.math.BigInteger;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

public class CardPINController implements Initializable{

	@FXML private Label dataLbl;
	@FXML private TableView<CertData> table;
	@FXML private Label pinLbl;
	@FXML private Label wrongPinLabel;
	@FXML private PasswordField passwordFld;
	@FXML private Button getPinBtn;
	@FXML private TableColumn<CertData, String> fileNameCol;
	@FXML private TableColumn<CertData, String> fileValueCol;
	private Stage stage;
	private String pin;
	/**
	 * Rows of the table; the columns read each row's fieldName and fieldValue properties.
	 */
	private ObservableList<CertData> data = FXCollections.observableArrayList();
	private ResourceBundle resourceBundle;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		resourceBundle = resources;
		passwordFld.focusedProperty();
		table.setItems(data);
		table.setFocusTraversable(false);
		// Header text is cleared so the table shows only the label and value pairs.
		fileNameCol.setText("");
		fileNameCol.setCellValueFactory(new PropertyValueFactory<CertData, String>("fieldName"));
		fileValueCol.setText("");
		fileValueCol.setCellValueFactory(new PropertyValueFactory<CertData, String>("fieldValue"));
		dataLbl.setText(resources.getString("data_pin_window"));
		pinLbl.setText(resources.getString("pin_text_pin_window"));
		pinLbl.toFront();
		getPinBtn.setText(resources.getString("sign_pin_window"));
		getPinBtn.setDefaultButton(true);
	}

	/**
	 * validTo is epoch milliseconds, shown in local time as dd/MM/yyyy HH:mm:ss; validPin false
	 * shows the wrong_pin_text message.
	 */
	public void setParameters(String cnIn, String issuserCnIn, BigInteger certSerialIn, long validTo, Stage stageIn, boolean validPin){
		data.add(new CertData(resourceBundle.getString("serial_pin_window"), certSerialIn.toString()));
		data.add(new CertData(resourceBundle.getString("author_pin_window"), cnIn));
		data.add(new CertData(resourceBundle.getString("issuer_pin_window"), issuserCnIn));
		data.add(new CertData(resourceBundle.getString("valid_to_pin_window"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(validTo))));
		stage = stageIn;
		if (validPin) {
			wrongPinLabel.setText("");	
		}else {
			wrongPinLabel.setText(resourceBundle.getString("wrong_pin_text"));
		}
		
	}

	/**
	 * Stays null if the window is closed without pressing the button.
	 */
	public String getPINSelected() {
		return pin;
	}
	
	@FXML
	private void getPIN() {
		// Whitespace-only input gives an empty string; otherwise the PIN is the trimmed text.
		if(passwordFld.getText().trim().equalsIgnoreCase("")) {
			pin = "";
		}else {
			pin = passwordFld.getText().trim();	
		}		
		stage.close();
	}
}
