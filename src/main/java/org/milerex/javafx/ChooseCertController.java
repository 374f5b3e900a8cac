/*
 * Backs a dialog that lists certificates for the user to pick one. setParameters fills the list in
 * the same order as the given certificate list, so a list position is also an index into it. The
 * view button opens the highlighted certificate in the desktop's default viewer. The select button
 * records its index and closes the stage, and the caller reads getSelectedIndex after the window
 * closes.
 */
package org.milerex.javafx;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.milerex.util.CertUtils;

public class ChooseCertController implements Initializable {

	private static final Logger LOGGER = Logger.getLogger(ChooseCertController.class.getName());
	private Stage stage;
	private List<X509Certificate> certificates;
	/**
	 * Stays -1 unless the select button is pressed with a row highlighted, e.g. when the window is
	 * closed directly.
	 */
	private int selectedIndex = -1;

	@FXML
	private Label chooseCertLbl;
	@FXML
	private ListView<String> listView;
	@FXML
	private Button viewBtn;
	@FXML
	private Button selectBtn;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		chooseCertLbl.setText(resources.getString("choose_cert"));
		viewBtn.setText(resources.getString("view_certificate"));
		selectBtn.setText(resources.getString("select_certificate"));
		selectBtn.setDefaultButton(true);
	}

	public void setParameters(List<X509Certificate> certificates, Stage stageIn) {
		stage = stageIn;
		stage.setResizable(false);
		this.certificates = certificates;
		for (X509Certificate certificate : certificates) {
			// Each row reads "[ serial - dd/MM/yyyy expiry ] CN [organization]", with any "CN="
			// text removed from the common name.
			listView.getItems()
					.add("[ " + certificate.getSerialNumber() + " - "
							+ new SimpleDateFormat("dd/MM/yyyy").format(certificate.getNotAfter()) + " ] "
							+ CertUtils.getCommonName(certificate.getSubjectX500Principal().toString()).replaceAll("CN=", "").trim()
							+ " [" + CertUtils.getOrganization(certificate.getSubjectX500Principal().toString()) + "]");
		}
		// Highlights the first row so the default select button works at once.
		listView.getSelectionModel().select(0);
		listView.getFocusModel().focus(0);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@FXML
	private void viewCertificate() {
		if (listView.getSelectionModel().getSelectedIndex() >= 0) {
			try {
				X509Certificate certificate = certificates.get(listView.getSelectionModel().getSelectedIndex());
				// Writes the DER encoding to a temporary .cer file named after the current time in
				// milliseconds, then hands it to the operating system to open.
				File temp = File.createTempFile(Long.toString(Calendar.getInstance().getTimeInMillis()), ".cer");
				try(OutputStream fos = new FileOutputStream(temp);){
					fos.write(certificate.getEncoded());
					fos.flush();
				}
				Desktop.getDesktop().open(temp);
			} catch (IOException | CertificateEncodingException e) {
				LOGGER.error("Error selecting certificate : " + e.getMessage(), e);
			}
		}
	}

	@FXML
	private void selectCertificate() {
		if (listView.getSelectionModel().getSelectedIndex() >= 0) {
			selectedIndex = listView.getSelectionModel().getSelectedIndex();
			stage.close();
		}
	}
}
