package com.obnonor.designer.wizards.data;

/**
 * A wizard that made its data from a template file.
 */
public interface ITemplateFile {

	/**
	 * The path of the template file the wizard's data came from.
	 */
	String getTemplateFilePath();
}
