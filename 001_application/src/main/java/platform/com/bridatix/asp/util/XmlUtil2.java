/*
 * Parses an XML text into a DOM document, evaluates an XPath expression against it as a node set,
 * and returns the value of each selected node in document order.
 */
package platform.com.bridatix.asp.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the values of the nodes that an XPath expression selects in an XML text.
 */
public class XmlUtil2 {

	public static List<String> getNodeValues(String xml, String xpathExpression) throws XPathExpressionException {
		final List<String> values = new ArrayList<String>();
		final Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Any parse failure is rethrown as the one checked XPath exception, so callers handle
			// a single exception type.
			throw new XPathExpressionException(e);
		}
		final NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpathExpression, document, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			// For element nodes getNodeValue gives null, so select text or attribute nodes, such
			// as "//item/text()", to get strings.
			values.add(nodes.item(i).getNodeValue());
		}
		return values;
	}
}
