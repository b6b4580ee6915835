/*
 * Collects schema attributes and existing identifiers for the request wizards. Attribute uses for
 * an element are read from a SchemaParser and sorted into a TreeSet. Data source IDs come from the
 * active editor's document plus the stored project info of every other file. Data request
 * definition IDs are read from the project's data XML file. All methods are static and keep no
 * state.
 */
package com.obnonor.data.request.newImpl.utils;

import com.obnonor.common.projectinfo.ObnonorFileInfo;
import com.obnonor.common.projectinfo.ObnonorProjectInfoManager;
import com.obnonor.common.utils.IDGenerator;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.request.utils.FileUtil;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.ui.Designer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDAttributeUse;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestUtils {

    private static final String DOCUMENT_DATASOURCE_TAG = "documentDataSource";
    private static final String DATA_NAMESPACE = "http://obnonor.com/data";
    private static final String XAL_DATA_NAMESPACE = "http://openxal.org/core/data";
    
    /**
     * Returns an empty sorted set when the parser is null or has no properties for the name.
     */
    public static Set<XSDAttributeUse> getXSDAttributeUsesFrom(SchemaParser sp,
            String name) {
        EList attributesList = null;
        if (sp != null) {
            attributesList = sp.getProperties(name);
        }
        // sort the attributes by certain rule, this is needed in order to sort
        // all required attributes to the top.
        Set<XSDAttributeUse> attributesSet = new TreeSet<XSDAttributeUse>(
                new Comparator<XSDAttributeUse>() {

                    // Required attributes sort before optional ones, a required attribute named id
                    // in any case comes first, and remaining ties are broken by name. Example:
                    // required name and id plus optional type give id, name, type. Because a
                    // TreeSet drops entries that compare as 0, two non-id uses with the same name
                    // and requiredness keep only one.
                    public int compare(XSDAttributeUse attr1,
                            XSDAttributeUse attr2) 
                    {
                        if (attr1.isRequired()) {
                            if (attr2.isRequired()) {
                                if (attr1.getAttributeDeclaration().getName().equalsIgnoreCase(
                                        "id"))
                                    return -1;
                                if (attr2.getAttributeDeclaration().getName().equalsIgnoreCase(
                                        "id"))
                                    return 1;

                                return attr1.getAttributeDeclaration().getName().compareTo(
                                        attr2.getAttributeDeclaration().getName());
                            } 
                            else
                                return -1;
                        } 
                        else {
                            if (!attr2.isRequired())
                                return attr1.getAttributeDeclaration().getName().compareTo(
                                        attr2.getAttributeDeclaration().getName());
                            else
                                return 1;
                        }
                    }

                });
        if (attributesList != null) {
            attributesSet.addAll(attributesList);
        }
        return attributesSet;
    }


    /**
     * Builds one entry per documentDataSource element in either data namespace, as dataSource plus
     * the designer's tag delimiter plus the element's id; for example, id src1 gives dataSource,
     * the delimiter, then src1. Elements of the open file come live from the designer, and all
     * other files come from stored project info.
     */
    public static String[] getAllExistDataSourceIDs(Designer designer) {
        List<Node> sources = new ArrayList<Node>();
        String currentOpenFileNPath = "";

        // Without an active editor the path stays empty, so no file info is skipped and no
        // designer elements are read.
        if (null != DesignerIDEHelper.getActiveObnonorXmlEditor2()) {
            currentOpenFileNPath = DesignerIDEHelper
                    .getActiveObnonorXmlEditor2()._file.getFullPath()
                    .toString();
            sources.addAll(designer.getElementsByTagName(
                    DOCUMENT_DATASOURCE_TAG, DATA_NAMESPACE));
            sources.addAll(designer.getElementsByTagName(
                    DOCUMENT_DATASOURCE_TAG, XAL_DATA_NAMESPACE));
        }
        // elements of the open file were taken from the editor above, skip its stored info
        for (ObnonorFileInfo fileInfo : ObnonorProjectInfoManager
                .getInstance().getInfo(designer.getProject()).getFileInfos()) {
            if (!currentOpenFileNPath.equals(fileInfo.filePath())) {
                sources.addAll(fileInfo.getContributedElements(
                        DOCUMENT_DATASOURCE_TAG, DATA_NAMESPACE));
                sources.addAll(fileInfo.getContributedElements(
                        DOCUMENT_DATASOURCE_TAG, XAL_DATA_NAMESPACE));
            }
        }

        // The array is sized to all collected nodes, so a node that is not an Element leaves a
        // null entry at its index.
        String[] sourceIDs = new String[sources.size()];

        for (int i = 0; i < sources.size(); i++) {
            Node node = sources.get(i);
            if (node instanceof Element) {
                String id = ((Element) node).getAttribute("id");
                sourceIDs[i] = "dataSource"
                        + designer.getTagDelimiter() + id;
            }
        }

        return sourceIDs;
    }

    /**
     * Returns the child IDs under dataRequestDefinitions in the project's data XML. A null
     * designer or project, a missing file, or a CoreException while reading all yield an empty
     * array, because defIDs is then never reassigned.
     */
    public static String[] getAllExistingDataRequestDefIDs(Designer designer) {
        List<String> defIDs = new ArrayList<String>();
        if (null != designer && designer.getProject() != null) {

            IFile dataFile = FileUtil.getObnonorDataXml(designer.getProject());

            try {
                if (null != dataFile && dataFile.exists()) {
                    defIDs = IDGenerator.geChildrenIDs(XmlParser.read(dataFile.getContents()),
                            "dataRequestDefinitions");
                }
            } catch (CoreException e) {

            }
        }
        return defIDs.toArray(new String[defIDs.size()]);
    }
}
