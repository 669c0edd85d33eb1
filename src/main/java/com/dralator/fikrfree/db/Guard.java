package com.dralator.fikrfree.db;

import android.graphics.Bitmap;

/**
 * A guard as the lists show it: name, number, contact picture and the row's action icon.
 */
public class Guard {
	private String name;
	private String number;
	private Bitmap icon;
	private int actionIcon;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public int getActionIcon() {
		return actionIcon;
	}

	public void setActionIcon(int actionIcon) {
		this.actionIcon = actionIcon;
	}
}
