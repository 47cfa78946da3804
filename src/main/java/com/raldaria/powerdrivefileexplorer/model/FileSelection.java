package com.raldaria.powerdrivefileexplorer.model;

import java.io.File;

/**
 * Plain holder for one row: a file, its date text, a display label and its item count or size
 * with unit. No field is checked, so every getter may return null.
 */
public final class FileSelection {
	private File file;
	private String dateText;
	private String label;
	private String[] info;
	
	public final File getFile() {
		return file;
	}
	
	public final void setFile(File value) {
		file = value;
	}
	
	public final void setLabel(String value) {
		label = value;
	}
	
	public final void setInfo(String[] value) {
		info = value;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final void setDateText(String value) {
		dateText = value;
	}
	
	public final String[] getInfo() {
		return info;
	}
	
	public final String getDateText() {
		return dateText;
	}
}
