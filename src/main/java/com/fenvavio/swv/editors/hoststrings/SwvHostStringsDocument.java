/*
 * Loads a host-strings XML file into a DOM, exposes its string elements to the editor, and writes
 * the tree back to the same file. Strings are found along toHost, then channelGroup, then string,
 * starting from the document's direct children. getHostStrings also records the first channel
 * group, and addHostString appends to that group, so getHostStrings has to run before any add. On
 * save, finaliseHostStrings renumbers each group's strings from zero and derives their packing
 * attribute from the value before the tree is serialised. Each added string is followed by a
 * newline text node, and deleteHostString removes that node with the string.
 */
package com.fenvavio.swv.editors.hoststrings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SwvHostStringsDocument {

	/**
	 * Public so the label provider reads the same attribute name.
	 */
	public static String NAME_ATTRIBUTE = "name";
	private static String TO_HOST_NAME = "toHost";
	private static String CHANNEL_GROUP_NAME = "channelGroup";
	private static String STRING_NAME = "string";
	private static String INDEX_ATTRIBUTE = "index";
	private static String PACKING_ATTRIBUTE = "packing";
	private static String NEWLINE = "\n";

	private Document document;
	private DocumentBuilder builder;
	private File file;
	/**
	 * Rebuilt from scratch on every getHostStrings call.
	 */
	private List<Node> hostStrings;
	/* New strings are only added to the first channel group, but it is possible to have multiple */
	private Node channelGroup = null;
	
	SwvHostStringsDocument(File file) throws SAXException, IOException {
		try {
			// External general and parameter entities are switched off and entity references are
			// left unexpanded before the file is parsed.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		document = builder.parse(file);
		this.file = file;
	}

	/**
	 * Only a top-level node named toHost is searched, so another root name yields an empty list
	 * and leaves channelGroup null. Strings are listed in document order across all groups.
	 */
	List<Node> getHostStrings() {
		hostStrings = new ArrayList<Node>();
		NodeList topLevelNodes = document.getChildNodes();
		for (int i = 0; i < topLevelNodes.getLength(); i++) {
			if (topLevelNodes.item(i).getNodeName().contentEquals(TO_HOST_NAME)) {
				NodeList toHostNodes = topLevelNodes.item(i).getChildNodes();
				for (int j = 0; j < toHostNodes.getLength(); j++) {
					if (toHostNodes.item(j).getNodeName().contentEquals(CHANNEL_GROUP_NAME)) {
						// The first group found is kept; later calls never replace it.
						if (channelGroup == null) {
							channelGroup = toHostNodes.item(j);
						}
						NodeList channelGroupNodes = toHostNodes.item(j).getChildNodes();
						for (int k = 0; k < channelGroupNodes.getLength(); k++) {
							if (channelGroupNodes.item(k).getNodeName().contentEquals(STRING_NAME)) {
								hostStrings.add(channelGroupNodes.item(k));
							}
						}
					}
				}
			}
		}
		return hostStrings;
	}
	
	/* Renumbers the strings of each channel group and sets their packing attribute from the value */
	private void finaliseHostStrings() {
		// Group 1 captures the width letter from "[b]", "[h]" or "[w]", optionally followed by
		// "+1". For example, "temp 0x%[h]04x" gives packing "h".
		Pattern packingPattern = Pattern.compile("\\[([bhw])(?:\\+1)?\\]");
		NodeList topLevelNodes = document.getChildNodes();
		for (int i = 0; i < topLevelNodes.getLength(); i++) {
			if (topLevelNodes.item(i).getNodeName().contentEquals(TO_HOST_NAME)) {
				NodeList toHostNodes = topLevelNodes.item(i).getChildNodes();
				for (int j = 0; j < toHostNodes.getLength(); j++) {
					if (toHostNodes.item(j).getNodeName().contentEquals(CHANNEL_GROUP_NAME)) {
						NodeList channelGroupNodes = toHostNodes.item(j).getChildNodes();
						// The index restarts at zero in each group: three strings get 0, 1 and 2,
						// and after the middle one is deleted a save gives 0 and 1.
						int index = 0;
						for (int k = 0; k < channelGroupNodes.getLength(); k++) {
							if (channelGroupNodes.item(k).getNodeName().contentEquals(STRING_NAME)) {
								Node hostStringNode = channelGroupNodes.item(k);
								String hostStringValue = hostStringNode.getTextContent();
								// Text nodes report the name "#text", so a node named string is an
								// element and the cast holds.
								Element hostStringElement = (Element) hostStringNode;
								hostStringElement.setAttribute(INDEX_ATTRIBUTE, String.valueOf(index++));
								
								Matcher packingMatcher = packingPattern.matcher(hostStringValue);
								// Only the first placeholder counts; a value without one loses any
								// old packing attribute.
								if (packingMatcher.find()) {
									hostStringElement.setAttribute(PACKING_ATTRIBUTE, packingMatcher.group(1));
								} else {
									hostStringElement.removeAttribute(PACKING_ATTRIBUTE);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false after printing the stack trace for any failure, and true once the tree has
	 * been written. finaliseHostStrings runs first so the written file carries current index and
	 * packing values.
	 */
	boolean saveFile() {
		finaliseHostStrings();
		
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
		StreamResult result = new StreamResult(bufferedWriter);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			transformer = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			try {
				bufferedWriter.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		Source src = new DOMSource(document);
		// Closing the writer at the end of this block flushes the buffered output to the file.
		try (bufferedWriter) {
			transformer.transform(src, result);
		} catch (TransformerException | IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The new element gets no index or packing until the next save. For example, name "temp" and
	 * value "temp 0x%[w]06x" become a string element with name="temp" and that text.
	 */
	Node addHostString(String name, String value) {
		Element stringElement = document.createElement(STRING_NAME);
		stringElement.setTextContent(value);
		stringElement.setAttribute(NAME_ATTRIBUTE, name);

		// TODO Keep packing etc. updated.
		
		Node newNode = channelGroup.appendChild(stringElement);
		// This newline keeps each appended string on its own line in the written file.
		channelGroup.appendChild(document.createTextNode(NEWLINE));
		return newNode;
	}

	/**
	 * The object is a DOM node taken from the viewer's selection.
	 */
	void deleteHostString(Object object) {
		Node node = (Node) object;
		Node parentNode = node.getParentNode();
		// The sibling is captured before removal, because the node is detached afterwards.
		Node nextSiblingNode = node.getNextSibling();
		
		parentNode.removeChild(node);
		// Only a text node that is exactly a newline is removed; indented whitespace such as a
		// newline followed by a tab is left in place.
		if (nextSiblingNode != null && (nextSiblingNode.getNodeType() == Node.TEXT_NODE) && nextSiblingNode.getTextContent().contentEquals(NEWLINE)) {
			parentNode.removeChild(nextSiblingNode);
		}
	}
}
