/*
 * code and value have getters only, while select can change as the user picks; nothing limits how
 * many entries are selected.
 */
package com.drabelix.reader.internal.entity;

/**
 * A kind of book error the user can report: code is sent, value shown.
 */
public class BookErrorType {
	private String code;
	private String value;
	private boolean select;

	public String getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
