package com.obnonor.designer.wizards.data;

import com.obnonor.visualeditor.ui.Designer;

import java.util.List;

/**
 * Base of the "collectorClass" of a sourceCollector (extension point com.obnonor.data.dataWizardSelectSource):
 * lists the sources the open file's project offers.
 */
public abstract class BasicSourceCollector {

	/**
	 * Null until setDesigner is called, which must happen before getSources.
	 */
	protected Designer designer;

	public void setDesigner(Designer designer) {
		this.designer = designer;
	}

	/**
	 * Each returned model carries its own scope and "source" value.
	 */
	public abstract List<SourceModel> getSources();
}
