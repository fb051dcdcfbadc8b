// Stands for com.paypal.android.core.DomUtils of PayPal's library: reads the text of DOM nodes.
package com.paypal.android.core;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public final class DomUtils {
	/** The text and CDATA of the nodes joined, "" when there is none. */
	public static String getText(NodeList nodes) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Text)
				text.append(node.getNodeValue());
		}
		return text.toString();
	}
}
