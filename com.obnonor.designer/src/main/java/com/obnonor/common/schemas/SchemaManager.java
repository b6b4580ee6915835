package com.obnonor.common.schemas;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.xsd.util.XSDResourceImpl;

import com.obnonor.common.xml.SchemaParser;
import com.obnonor.designer.ObnonorDesignerPlugin;

/**
 * The repository of the schemas shipped in the designer bundle, one per namespace. The UI schema has no
 * namespace: it is found under null or "".
 */
public class SchemaManager {

	private static final SchemaManager repository = new SchemaManager();

	/**
	 * Keys are namespace URIs; "" stands for the no-namespace UI schema.
	 */
	private static final Map<String, String> files = new HashMap<String, String>();
	static {
		files.put("", "schemas/ui.xsd");
		files.put("http://obnonor.com/data", "schemas/data-nxml.xsd");
		files.put("http://openxal.org/core/data", "schemas/data-xal.xsd");
		files.put("http://obnonor.com/service/data", "schemas/service-data.xsd");
		files.put("http://obnonor.com/service/data/sql", "schemas/sql.xsd");
		files.put("http://obnonor.com/service/data/manager", "schemas/manager.xsd");
	}

	/**
	 * Filled lazily and guarded by the lock of getSchemaParser, so each schema is loaded once even
	 * across threads.
	 */
	private Map<String, SchemaParser> parsers = new HashMap<String, SchemaParser>();

	/** The same schemas serve every project. */
	public static SchemaManager getSchemaRepository(IProject project) {
		return repository;
	}

	/**
	 * The parser of the namespace's schema, loaded on first use; null for a namespace without a schema.
	 */
	public synchronized SchemaParser getSchemaParser(String namespace) {
		// Null and "" share the key of the UI schema.
		String ns = namespace == null ? "" : namespace;
		// A failed load puts nothing in the map, so the next call tries again; an unknown
		// namespace falls through to a null result.
		if (!parsers.containsKey(ns) && files.containsKey(ns)) {
			URL url = ObnonorDesignerPlugin.getDefault().getBundle().getEntry(files.get(ns));
			XSDResourceImpl resource = new XSDResourceImpl(URI.createURI(url.toString()));
			try (InputStream in = url.openStream()) {
				resource.load(in, null);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot load " + url, e);
			}
			parsers.put(ns, new SchemaParser(resource.getSchema()));
		}
		return parsers.get(ns);
	}
}
