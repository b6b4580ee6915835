/*
 * Wraps another selection provider: reads narrow its structured selection to the first element,
 * and writes swap an XML data object for its XML element and notify this provider's own listeners.
 * The cached _selection links the two paths.
 */
package com.obnonor.data.views;

import java.util.Vector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class DataViewSelectionProvider implements ISelectionProvider
{
	protected Vector<ISelectionChangedListener> _listeners = new Vector<ISelectionChangedListener>();

	private ISelection _selection;
	private ISelectionProvider selectionProvider;

	public DataViewSelectionProvider(ISelectionProvider selectionProvider)
	{
		// The cache starts with the wrapped provider's selection at construction time.
		this._selection = selectionProvider.getSelection();
		this.selectionProvider = selectionProvider;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		_listeners.addElement(listener);
	}

	public ISelection getSelection()
	{
		// Each read asks the wrapped provider again; a non-structured selection returns the
		// previously cached value.
		ISelection selection = selectionProvider.getSelection();
		if(selection instanceof StructuredSelection)
		{
			StructuredSelection structuredSelection = (StructuredSelection)selection;
			// Only the first element is kept.
			this._selection = structuredSelection.isEmpty() ? StructuredSelection.EMPTY : new StructuredSelection(structuredSelection.getFirstElement());
		}

		return _selection;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener)
	{
		_listeners.remove(listener);
	}

	public void setSelection(ISelection selection)
	{
		// The wrapped provider is not changed, and for any other input listeners receive the
		// previously cached selection.
		if(selection instanceof StructuredSelection)
		{
			StructuredSelection structuredSelection = (StructuredSelection)selection;
			if(structuredSelection.getFirstElement() instanceof XMLDataViewOutlineObject)
			{
				this._selection = new StructuredSelection(((XMLDataViewOutlineObject)structuredSelection.getFirstElement()).getXmlElement());
			}
		}

		for (int i = 0; i < _listeners.size(); i++)
		{
			_listeners.elementAt(i).selectionChanged(new SelectionChangedEvent(this,_selection));
		}
	}

}
