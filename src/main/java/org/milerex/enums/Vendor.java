package org.milerex.enums;

/**
 * 
 *         Enumeration for different card vendors
 *
 */
public enum Vendor {
	/**
	 * The constants carry no data. Reordering them changes ordinal() values.
	 */
	GEMALTO, CRYPTOVISION, CHARISMATHICS, SIEMENS
}
