/*
 * Holds only a custom map's name for a list row, fixed at construction.
 */
package com.telrevel.newwell.droid.shared.data;

public class CustomMapListItem {
	private String mapName;
	
	public CustomMapListItem(String mapName) {
		this.mapName = mapName;
	}
	
	public String getMapName() {
		return mapName;
	}
}
