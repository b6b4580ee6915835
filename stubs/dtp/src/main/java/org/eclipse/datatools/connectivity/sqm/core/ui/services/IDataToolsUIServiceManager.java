// Stand-in for DTP's org.eclipse.datatools.connectivity.sqm.core.ui.services.IDataToolsUIServiceManager (not served): icons only.
package org.eclipse.datatools.connectivity.sqm.core.ui.services;

import org.eclipse.datatools.modelbase.sql.tables.Table;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Gives the icon of a SQL model object: tables show as elements, the others as folders.
 */
public interface IDataToolsUIServiceManager {

	IDataToolsUIServiceManager INSTANCE = object -> () -> PlatformUI.getWorkbench().getSharedImages()
			.getImage(object instanceof Table ? ISharedImages.IMG_OBJ_ELEMENT : ISharedImages.IMG_OBJ_FOLDER);

	ILabelService getLabelService(Object object);

	/** The label service of one object. */
	interface ILabelService {
		Image getIcon();
	}
}
