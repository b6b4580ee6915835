package com.obnonor.data.views;

import com.obnonor.common.projectinfo.ObnonorFileInfo;
import com.obnonor.common.projectinfo.ObnonorProjectInfoManager;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxTreeViewContributor;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.json.JSONTokener;
import org.w3c.dom.Element;

/**
 * Data view node of an objectDataSource. With an mco source ("mco://id" or "mco:id") its child is
 * the mco's Java class with its public members; with a URL source, once connected, the JSON read
 * from it.
 */
public class ObjectDataSourceDataViewOutlineObject extends DataSourceDataViewOutlineObject {

	private IType type;
	private boolean typeLookedUp = false;

	public ObjectDataSourceDataViewOutlineObject(NxTreeViewContributor treeViewContributor, AbstractNxTreeViewObject parent, ElementModel element,
			Designer designer, String fileName, String filePath, boolean isGlobal) {
		super(treeViewContributor, parent, element, designer, fileName, filePath, isGlobal);
	}

	/** Replaces the shown data with the JSON value read from in. */
	public void setJSON(InputStream in) {
		_children.clear();
		// nextValue reads one JSON value. A top-level scalar gives no children, because only
		// objects and arrays expand. Paths start from null, so top-level member paths have no
		// leading dot.
		JSONDataViewOutlineObject.createChildren(this, null, new JSONTokener(new InputStreamReader(in, StandardCharsets.UTF_8)).nextValue());
	}

	public Object[] getChildren(Hashtable treeState) {
		// URL sources show whatever setJSON last built.
		if (DataUtil.isURLSource(this)) return super.getChildren(treeState);
		// The Java child is built once and kept in _children. The null visited set makes the root
		// type expand.
		if (_children.isEmpty() && getType() != null) {
			new JavaElementDataViewOutlineObject(treeViewContributor, null, this, _element, _designer, type, null);
		}
		return _children.toArray();
	}

	public boolean hasChildren() {
		return DataUtil.isURLSource(this) ? super.hasChildren() : getType() != null;
	}

	/** Workspace path of the Java file of the mco's class, or null. */
	public String getObjectFilePath() {
		return getType() != null && type.getResource() != null ? type.getResource().getFullPath().toString() : null;
	}

	/** The class named by the src of the mco that the source refers to, looked up in the edited file, then in the project's files. */
	private IType getType() {
		String source = _element.getAttribute("source"); //$NON-NLS-1$
		// The lookup runs at most once. Later calls return the cached type, even null, and do not
		// look again if the source attribute changes.
		if (typeLookedUp || source == null || !source.startsWith("mco:")) return type; //$NON-NLS-1$
		typeLookedUp = true;
		String id = source.replaceFirst("^mco:(//)?", ""); //$NON-NLS-1$ //$NON-NLS-2$
		List<Element> mcos = _designer.getElementsByTagName("mco", _element.getNamespaceUri()); //$NON-NLS-1$
		ObnonorFileInfo[] fileInfos = ObnonorProjectInfoManager.getInstance().getInfo(_designer.getProject()).getFileInfos();
		for (int i = 0; i < fileInfos.length; i++) {
			mcos.addAll(fileInfos[i].getMcos());
		}
		// The first mco with a matching id wins, and mcos from the edited file come before those
		// of the project's files.
		for (Element mco : mcos) {
			if (id.equals(mco.getAttribute("id"))) { //$NON-NLS-1$
				try {
					// findType returns null when the class is not found, and with typeLookedUp
					// already set that null is kept.
					type = JavaCore.create(_designer.getProject()).findType(mco.getAttribute("src")); //$NON-NLS-1$
				} catch (JavaModelException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		return type;
	}
}
