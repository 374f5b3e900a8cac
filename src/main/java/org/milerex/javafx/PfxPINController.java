/*
 * Controller for the PIN entry dialog used for PFX files. initialize stores the bundle and sets
 * the texts. After loading, the caller must call setParameters to attach the stage and show or
 * clear the wrong-PIN message. The button stores the trimmed entry and closes the stage, after
 * which getPINSelected returns it.
 */
package org.milerex.javafx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;

public class PfxPINController implements Initializable {

    @FXML
    private Label pinLbl;
    @FXML
    private Label wrongPinLabel;
    @FXML
    private PasswordField passwordFld;
    @FXML
    private Button getPinBtn;
    private Stage stage;
    /**
     * Stays null if the window is closed without pressing the button, so a caller can tell this
     * apart from an empty entry ("").
     */
    private String pin;
    /**
     * Kept because setParameters runs after initialize and needs the wrong-PIN text.
     */
    private ResourceBundle resourceBundle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        resourceBundle = resources;
        pinLbl.setText(resources.getString("pfx_text_pin_window"));
        pinLbl.setMinWidth(175);
        pinLbl.requestFocus();
        pinLbl.toFront();
        getPinBtn.setText(resources.getString("sign_pin_window"));
        getPinBtn.setDefaultButton(true);
    }

    public void setParameters(Stage stage, boolean isValidPin) {
        this.stage = stage;
        this.stage.setResizable(false);

        if (isValidPin) {
            wrongPinLabel.setText("");
        } else {
            wrongPinLabel.setText(resourceBundle.getString("wrong_pin_text"));
        }
    }

    public String getPINSelected() {
        return pin;
    }

    @FXML
    private void getPIN() {
        // Input made only of whitespace becomes ""; anything else is trimmed, so leading and
        // trailing spaces never reach the PIN.
        if (passwordFld.getText().trim().equalsIgnoreCase("")) {
            pin = "";
        } else {
            pin = passwordFld.getText().trim();
        }
        stage.close();
    }
}
