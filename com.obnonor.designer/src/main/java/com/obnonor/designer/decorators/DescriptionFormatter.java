package com.obnonor.designer.decorators;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.FontData;

/**
 * Turns a description (text or HTML fragment) into an HTML page for a Browser, in the dialog font.
 */
public class DescriptionFormatter {

	private static final DescriptionFormatter instance = new DescriptionFormatter();

	public static DescriptionFormatter getInstance() {
		return instance;
	}

	public String format(String description) {
		// Only the first FontData of the dialog font is used. Its height is in points, hence the
		// "pt" unit. The description is inserted as is, so an HTML fragment stays markup.
		FontData font = JFaceResources.getDialogFont().getFontData()[0];
		return "<html><body style=\"font-family:'" + font.getName() + "';font-size:" + font.getHeight() + "pt;margin:4px\">"
				+ (description == null ? "No description." : description) + "</body></html>";
	}
}
