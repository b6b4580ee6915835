package com.obnonor.designer.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * An image with an overlay in one quadrant (IDecoration.TOP_LEFT ...). A null base gives the overlay on an empty image.
 */
public class DecorationOverlayIcon extends org.eclipse.jface.viewers.DecorationOverlayIcon {

	public DecorationOverlayIcon(Image base, ImageDescriptor overlay, int quadrant) {
		// A null base is replaced by the empty_node icon, so the overlay is still drawn in its
		// quadrant.
		super(base != null ? base : DesignerPluginImages.getImage("com.obnonor.designer.empty_node.gif"), overlay, quadrant);
	}
}
