/*
 * Runs the data request behind a selected tree view item; only DataRequestDataViewObject items
 * trigger execute, and items of any other type are silently ignored.
 */
package com.obnonor.data.request.dataview.actions;

import com.obnonor.data.request.dataview.DataRequestDataViewObject;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.actions.NxTreeViewBaseActionDelegate;

public class ExecuteDataRequestActionDelegate extends NxTreeViewBaseActionDelegate
{
	protected void execute( AbstractNxTreeViewObject item )
	{
		if(item instanceof DataRequestDataViewObject)
		{
			DataRequestDataViewObject requestVO = (DataRequestDataViewObject)item;
			if(requestVO!=null)
			{
				requestVO.execute();
			}
		}
	}
}
