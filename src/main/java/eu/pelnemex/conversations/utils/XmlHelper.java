/*
 * Joins the names of an element's direct children with ", ", giving an empty string for a null
 * element.
 */
package eu.pelnemex.conversations.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import eu.pelnemex.conversations.xml.Element;

import java.util.Collections;

public class XmlHelper {

	public static String printElementNames(Element element) {
			final var connector = Joiner.on(", ");
			final var iterable =
					element == null
							? Collections.<String>emptyList()
							: Lists.transform(element.getChildren(), Element::getName);
			return connector.join(iterable);
	}
}
