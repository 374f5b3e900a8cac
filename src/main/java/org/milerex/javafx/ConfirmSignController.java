/*
 * Controller for a localized confirmation dialog shown before signing. initialize sets the button
 * texts and keys, and the caller then calls setStage and setMessage before showing the stage.
 * Confirm sets the flag and closes, Cancel or Escape only closes, so the caller reads isConfirmed
 * after the window has gone.
 */
package org.milerex.javafx;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class ConfirmSignController implements Initializable {

    @FXML
    private Label message;
    @FXML
    private ListView<Label> list;
    @FXML
    private Button okBtn;
    @FXML
    private Button cancelBtn;

    /**
     * False until okBtnAction runs; closing the window or cancelling leaves it false.
     */
    private boolean isConfirmed;
    private Stage stage;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        list.setFocusTraversable(false);
        message.setText(resources.getString("confirm_text"));
        okBtn.setText(resources.getString("javafx.button.confirm"));
        okBtn.setDefaultButton(true);
        cancelBtn.setText(resources.getString("javafx.button.cancel"));
        cancelBtn.setCancelButton(true);
    }

    public void setStage(Stage stageIn) {
        stage = stageIn;
        stage.setResizable(false);
    }

    /**
     * With a null flag the list ends up empty. With extra text, that text comes first as a
     * wrapping label up to 360 px wide, followed by the content in blue; without it, only a plain
     * content label is shown. For flag "hash", content longer than 20 characters keeps only its
     * last 20 behind "...", so a 64-character digest shows as "..." plus its final 20 characters.
     * With that flag the content must not be null, because its length is read.
     */
    public void setMessage(String content, String additonalConfirmText, String flag) {

        List<Label> confirmList = new ArrayList<>();

        if (flag != null) {

            if (additonalConfirmText != null) {
                Label extendedConfirTextLabel = new Label();
                extendedConfirTextLabel.wrapTextProperty();
                extendedConfirTextLabel.setWrapText(true);
                extendedConfirTextLabel.setMaxWidth(360);
                extendedConfirTextLabel.setText(additonalConfirmText);
                confirmList.add(extendedConfirTextLabel);

                Label contentLabel = new Label();
                contentLabel.setTextFill(Color.BLUE);
                contentLabel.setText(flag.equals("hash") && content.length() > 20 ? new StringBuilder("...").append(content.substring(content.length() - 20)).toString() : content);
                confirmList.add(contentLabel);

            } else {
                confirmList.add(new Label(flag.equals("hash") && content.length() > 20 ? new StringBuilder("...").append(content.substring(content.length() - 20)).toString() : content));
            }
        }

        // Replaces any items from an earlier call instead of adding to them.
        list.setItems(FXCollections.observableArrayList(confirmList));
    }

    @FXML
    private void okBtnAction() {
        isConfirmed = true;
        stage.close();
    }

    @FXML
    private void cancelBtnAction() {
        stage.close();
    }

    public boolean isConfirmed() {
        return isConfirmed;
    }
}
