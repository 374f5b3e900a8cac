/*
 * Controller for an FXML dialog that lists X.509 certificates and lets the user pick one by
 * position. After initialize sets the localized texts, the caller must pass the certificates and
 * the stage to setParameters, which fills one row per certificate and preselects the first. The
 * select action records the chosen row and closes the stage, and the caller then reads
 * getSelectedIndex, which stays -1 if the window was closed any other way.
 */
package org.milerex.javafx;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.milerex.util.CertUtils;

public class ChooseCertControllerUbuntu implements Initializable {

    private Stage stage;
    /**
     * -1 means no certificate was chosen; only selectCertificate changes it.
     */
    private int selectedIndex = -1;

    @FXML
    private Label chooseCertLbl;
    @FXML
    private ListView<String> listView;
    @FXML
    private Button selectBtn;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        chooseCertLbl.setText(resources.getString("choose_cert"));
        selectBtn.setText(resources.getString("select_certificate"));
        selectBtn.setDefaultButton(true);
        selectBtn.setMinWidth(190);
    }

    public void setParameters(List<X509Certificate> certificates, Stage stageIn) {
        stage = stageIn;
        stage.setResizable(false);

        for (X509Certificate certificate : certificates) {
            // Each row reads "[ serial - dd/MM/yyyy expiry ] common name [organization]" with any
            // "CN=" removed from the name, and rows are added in list order, so the returned index
            // is also the certificate's index in the given list.
            listView.getItems()
                    .add(new StringBuilder("[ ")
                            .append(certificate.getSerialNumber())
                            .append(" - ")
                            .append(new SimpleDateFormat("dd/MM/yyyy").format(certificate.getNotAfter()))
                            .append(" ] ")
                            .append(CertUtils.getCommonName(certificate.getSubjectX500Principal().toString()).replaceAll("CN=", "").trim())
                            .append(" [")
                            .append(CertUtils.getOrganization(certificate.getSubjectX500Principal().toString()))
                            .append("]").toString());
        }

        // Preselecting row 0 lets the default button take the first certificate at once; on an
        // empty list nothing is selected.
        listView.getSelectionModel().select(0);
        listView.getFocusModel().focus(0);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @FXML
    private void selectCertificate() {
        // With no row selected the dialog stays open and selectedIndex keeps its value.
        if (listView.getSelectionModel().getSelectedIndex() >= 0) {
            selectedIndex = listView.getSelectionModel().getSelectedIndex();
            stage.close();
        }
    }
}
