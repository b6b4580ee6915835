/*
 * Supplies the three top nodes of the outline, picked by the name passed in: Components, Data or
 * MCOs. getChildren builds new child nodes on each call from the designer's model. For MCOs it
 * also draws on the project info of the other files.
 */
package com.obnonor.designer.outline;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.obnonor.common.projectinfo.ObnonorFileInfo;
import com.obnonor.common.projectinfo.ObnonorProjectInfoManager;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

/**
 * A top node of the outline: the UI components, the other (data) components or the mcos of
 * the file and of the project. Its element is the root element of the file.
 */
public class RootContentOutlineObject extends ContentOutlineObject {
	public static final String COMPONENTS = "Components";
	public static final String DATA = "Data";
	public static final String MCOS = "MCOs";

	public RootContentOutlineObject(ElementModel root, String text) {
		super(root, text);
	}

	public String getText() {
		return _name;
	}

	public Object[] getChildren() {
		List<ContentOutlineObject> children = new ArrayList<ContentOutlineObject>();
		Designer designer = _element.getDesigner();
		ElementModel visual = designer.getVisualElementModel();
		if (COMPONENTS.equals(_name)) {
			children.add(new StructuralContentOutlineObject(visual));
		} else if (DATA.equals(_name)) {
			for (ElementModel child : _element.getChildren()) {
				// Data takes the root's direct children, except the visual tree and the mco
				// elements, which appear under the other two roots.
				if (child != visual && !"mco".equals(child.getLocalName())) {
					children.add(new SourcedComponentContentOutlineObject(child));
				}
			}
		} else {
			// Any other name lands here. Mcos at any depth of this file come first, then those of
			// the project's other files.
			addMcos(_element, children);
			String path = designer.getFile().getFullPath().toString();
			for (ObnonorFileInfo info : ObnonorProjectInfoManager.getInstance().getInfo(designer.getProject()).getFileInfos()) {
				// The open file is skipped by its full path, so its mcos are not listed twice.
				if (!info.filePath().equals(path)) {
					for (Element mco : info.getMcos()) {
						children.add(new SourcedGlobalComponentContentOutlineObject(new ElementModel(mco, null, designer), info.fileName()));
					}
				}
			}
		}
		return children.toArray();
	}

	private void addMcos(ElementModel model, List<ContentOutlineObject> children) {
		for (ElementModel child : model.getChildren()) {
			if ("mco".equals(child.getLocalName())) {
				children.add(new SourcedComponentContentOutlineObject(child));
			} else {
				// An mco's own subtree is not searched, so a nested mco shows only through its
				// outer one.
				addMcos(child, children);
			}
		}
	}
}
