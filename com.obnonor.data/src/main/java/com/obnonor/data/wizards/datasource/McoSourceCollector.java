/*
 * Builds the mco sources offered by the data source wizard. The open document is searched for mco
 * elements in any namespace, each labelled "current". The other files in the project info then add
 * their mcos labelled "project". The open file is skipped there by matching its workspace full
 * path, so its mcos appear once, taken from the live document.
 */
package com.obnonor.data.wizards.datasource;

import com.obnonor.common.projectinfo.ObnonorFileInfo;
import com.obnonor.common.projectinfo.ObnonorProjectInfoManager;
import com.obnonor.designer.wizards.data.BasicSourceCollector;
import com.obnonor.designer.wizards.data.SourceModel;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the mcos of the open file ("current") and of the project's other UI files ("project") as
 * object sources: "mco", the tag delimiter and the mco's id.
 */
public class McoSourceCollector extends BasicSourceCollector {

	public List<SourceModel> getSources() {
		List<SourceModel> sources = new ArrayList<SourceModel>();
		NodeList mcos = designer.getFileDocument().getElementsByTagNameNS("*", "mco");
		for (int i = 0; i < mcos.getLength(); i++) {
			add(sources, (Element) mcos.item(i), "current");
		}
		String currentFile = designer.getFile().getFullPath().toString();
		for (ObnonorFileInfo info : ObnonorProjectInfoManager.getInstance().getInfo(designer.getProject()).getFileInfos()) {
			if (!info.filePath().equals(currentFile)) {
				for (Element mco : info.getMcos()) {
					add(sources, mco, "project");
				}
			}
		}
		return sources;
	}

	private void add(List<SourceModel> sources, Element mco, String scope) {
		// With a delimiter of ":" and an id of "cart", both the source and its label are
		// "mco:cart". The description names the mco's src attribute.
		String source = "mco" + designer.getTagDelimiter() + mco.getAttribute("id");
		sources.add(new SourceModel(source, source, scope, "The mco of " + mco.getAttribute("src") + "."));
	}
}
