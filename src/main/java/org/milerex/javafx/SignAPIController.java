/*
 * Controller for a dialog that chooses the signing API: MSCAPI, PKCS11 or PKCS12. initialize sets
 * the button texts and disables MSCAPI on systems other than Windows. setStage then attaches and
 * titles the stage. Each button records its choice and closes the stage, so getSelectedAPI returns
 * that choice, or null if the window was closed another way.
 */
package org.milerex.javafx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.milerex.enums.OS;
import org.milerex.enums.SignAPI;
import org.milerex.util.Util;

public class SignAPIController implements Initializable {

    @FXML
    private Button mscapiBtn;
    @FXML
    private Button pkcs11Btn;
    @FXML
    private Button pkcs12Btn;
    private SignAPI selectedApi;
    private Stage stage;
    /**
     * Kept because setStage, which runs after initialize, needs it for the window title.
     */
    private ResourceBundle resource;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.resource = resourceBundle;
        mscapiBtn.setText(resourceBundle.getString("javafx.button.mscapi"));
        pkcs11Btn.setText(resourceBundle.getString("javafx.button.pkcs11"));
        pkcs12Btn.setText(resourceBundle.getString("javafx.button.pkcs12"));

        // MSCAPI stays enabled only when the OS is reported as Windows.
        if (Util.getOS() != OS.WINDOWS) {
            mscapiBtn.setDisable(true);
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        this.stage.setTitle(resource.getString("api_type"));
    }

    @FXML
    private void msCapiAction() {
        selectedApi = SignAPI.MSCAPI;
        stage.close();
    }

    @FXML
    private void pkcs11Action() {
        selectedApi = SignAPI.PKCS11;
        stage.close();
    }

    @FXML
    private void pkcs12Action() {
        selectedApi = SignAPI.PKCS12;
        stage.close();
    }

    /**
     * Null unless one of the three buttons closed the dialog.
     */
    public SignAPI getSelectedAPI() {
        return selectedApi;
    }
}
