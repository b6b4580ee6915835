package com.obnonor.data.wizards.iterator;

/**
 * An attribute of a component node: its name, the select string it is bound to, the value written
 * to the file (the wrapped binding) and the index of the select string among the source data.
 */
public class ComponentAttribute {

	private String name;
	private String value;
	private String wrapValue;
	private int listIndex;

	/**
	 * The name stays null and the list index stays -1 until setName and setListIndex are called.
	 */
	public ComponentAttribute(String value) {
		this(null, value, -1);
	}

	public ComponentAttribute(String name, String value, int listIndex) {
		this.name = name;
		this.value = value;
		// The wrapped value starts out equal to the raw value until setWrapValue replaces it.
		this.wrapValue = value;
		this.listIndex = listIndex;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getWrapValue() {
		return wrapValue;
	}

	public void setWrapValue(String wrapValue) {
		this.wrapValue = wrapValue;
	}

	public int getListIndex() {
		return listIndex;
	}

	public void setListIndex(int listIndex) {
		this.listIndex = listIndex;
	}
}
