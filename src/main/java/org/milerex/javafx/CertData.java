/*
 * One row of the PIN dialog's table: a field label and its value.
 */
package org.milerex.javafx;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 
 *         Class for certificate data in JavaFX table
 *
 */

public class CertData {
	private String fieldName;

	private String fieldValue;

	/**
	 * Builds a new property on each call, found by PropertyValueFactory("fieldName"); the values
	 * are fixed at construction.
	 */
	public StringProperty fieldNameProperty() {
		return new SimpleStringProperty(fieldName);
	}

	public StringProperty fieldValueProperty() {
		return new SimpleStringProperty(fieldValue);
	}
	
	public CertData(String fieldNameIn, String fieldValueIn) {
		this.fieldName = fieldNameIn;
		this.fieldValue = fieldValueIn;
	}
}
