package com.obnonor.data.wizards.binding;

import com.obnonor.visualeditor.element.ElementModel;

/**
 * Told by GeneralSelectComponentWizardPage which component the user picked.
 */
public interface IGeneralSelectComponentListener {

	/**
	 * Receives the component just picked. The binding wizard stores it in its model.
	 */
	void selectChanged(ElementModel selectedElement);
}
