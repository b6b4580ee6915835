package com.obnonor.common.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

import com.obnonor.designer.ObnonorDesignerPlugin;

/**
 * Locations of files the product ships: the palette files of the designer bundle, and the
 * data-request runtime (the client runtime bundle) that the data-request facet installs.
 */
public class PluginPreferenceStore {

	/**
	 * The symbolic name of the client runtime bundle.
	 */
	private static final String DATA_REQUEST_PLUGIN = "com.obnonor.client";

	public static String getNxmlPaletteFile() {
		return designerFile("palette/nxml_palette.xml");
	}

	public static String getXalJavaPaletteFile() {
		return designerFile("palette/xal_java_palette.xml");
	}

	public static String getXalHtmlPaletteFile() {
		return designerFile("palette/xal_html_palette.xml");
	}

	public static String getDataRequestPluginName() {
		return DATA_REQUEST_PLUGIN;
	}

	/** The file name of the data-request runtime jar. */
	public static String getDataRequestPluginJarFileName() {
		return dataRequestPluginFile().getName();
	}

	/** The file system folder holding the data-request runtime jar. */
	public static String getDataRequestPluginLocation() {
		return dataRequestPluginFile().getParent();
	}

	private static File dataRequestPluginFile() {
		// The jar's name and folder both come from this bundle location.
		return FileLocator.getBundleFileLocation(Platform.getBundle(DATA_REQUEST_PLUGIN)).get();
	}

	/** The file system path of a file of the designer bundle, or null when the bundle has no such file. */
	private static String designerFile(String path) {
		URL url = FileLocator.find(ObnonorDesignerPlugin.getDefault().getBundle(), IPath.fromPortableString(path));
		try {
			// toFileURL may extract the entry from a packed bundle into a cache folder so the path
			// names a real file; failure gives null.
			return url == null ? null : new File(FileLocator.toFileURL(url).getPath()).getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}
}
