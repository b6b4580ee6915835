/*
 * Stand-in for GEF 3's TemplateTransfer (GEF 3 is not served on Maven Central): a transfer
 * of one object within this VM, as the palette's template drags use it.
 */
package org.eclipse.gef.dnd;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public final class TemplateTransfer extends ByteArrayTransfer {

	private static final TemplateTransfer INSTANCE = new TemplateTransfer();
	private static final String TYPE_NAME = "Template transfer" + System.currentTimeMillis();
	private static final int TYPE_ID = registerType(TYPE_NAME);

	private Object template;

	private TemplateTransfer() {
	}

	public static TemplateTransfer getInstance() {
		return INSTANCE;
	}

	public void setTemplate(Object template) {
		this.template = template;
	}

	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	public void javaToNative(Object object, TransferData transferData) {
		setTemplate(object);
		super.javaToNative(TYPE_NAME.getBytes(), transferData);
	}

	public Object nativeToJava(TransferData transferData) {
		return template;
	}
}
