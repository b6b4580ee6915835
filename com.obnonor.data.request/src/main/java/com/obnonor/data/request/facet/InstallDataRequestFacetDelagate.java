/*
 * Facet install delegate for data request support: its constructor fills the inherited plugin jar
 * name, plugin name and location from preferences and fixes major, minor and maintenance release
 * at 4, 5 and 0. After install it refreshes the data view when an Obnonor XML editor is open, and
 * updateProjectSettings turns data request support on in the given project settings.
 */
package com.obnonor.data.request.facet;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.utils.PluginPreferenceStore;
import com.obnonor.data.views.DataPageBookView;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.plugin.common.facet.InstallPluginFacetDelegate;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;

public class InstallDataRequestFacetDelagate extends InstallPluginFacetDelegate
{
	public InstallDataRequestFacetDelagate()
	{
		pluginJarFileName		= PluginPreferenceStore.getDataRequestPluginJarFileName();
		pluginName				= PluginPreferenceStore.getDataRequestPluginName();
		pluginLocation			= PluginPreferenceStore.getDataRequestPluginLocation();
		major					= "4";
		minor					= "5";
		maintenanceRelease		= "0";
	}

	public void postInstall( IProject project )
	{
		// Only an open Obnonor XML editor has a data view to refresh, so nothing is scheduled
		// otherwise.
		if(DesignerIDEHelper.isObnonorXmlEditorOpen())
		{
			// The refresh is posted to the UI thread and runs later, after postInstall has
			// returned.
			Display.getDefault().asyncExec(new Runnable(){
				public void run()
				{				
					DataPageBookView pagebookview = (DataPageBookView)DesignerIDEHelper.findView(DataPageBookView.ID_DATA_VIEW);
					if(pagebookview != null)
					{
						pagebookview.partActivated( DesignerIDEHelper.getActiveObnonorXmlEditor2());						
					}
				}
			});
		}
	}

	public void updateProjectSettings( ObnonorProjectSettings settings )
	{
		settings.addDataRequestSupport(true);
	}
}
