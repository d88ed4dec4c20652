/*
 * Parses an XML byte array into one BookInfoNode per bookinfo element, copying recognised child
 * tags into public fields. parseBookInfos gets a parser from newDocumentBuilder, which first turns
 * off external entity and external DTD loading. It then passes each matched node to the private
 * constructor. The constructor reads only direct element children of that node.
 */
package com.valrovo.reader.engine.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class BookInfoNode {
    public String title;
    public String author;
    public String year;
    public String description;
    public String language;
    public int buildVersion;
    public String version;
    public int bookNumber;

    /**
     * Tag names not listed are ignored, and a repeated tag overwrites the earlier value. Fields
     * with no matching child stay null, or 0 for the two ints.
     */
    private BookInfoNode(Node bookinfoNode) {
        NodeList list = bookinfoNode.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                if ("title".equals(element.getTagName())) {
                    title = element.getTextContent();
                } else if ("author".equals(element.getTagName())) {
                    author = element.getTextContent();
                } else if ("year".equals(element.getTagName())) {
                    year = element.getTextContent();
                } else if ("description".equals(element.getTagName())) {
                    description = element.getTextContent();
                } else if ("version".equals(element.getTagName())) {
                    version = element.getTextContent();
                } else if ("buildVersion".equals(element.getTagName())) {
                    // parseInt throws NumberFormatException on non-numeric or padded text such as
                    // " 3", and that exception propagates out of parseBookInfos unchecked.
                    buildVersion = Integer.parseInt(element.getTextContent());
                } else if ("language".equals(element.getTagName())) {
                    language = element.getTextContent();
                } else if ("booknumber".equals(element.getTagName())) {
                    bookNumber = Integer.parseInt(element.getTextContent());
                }
            }
        }
    }

    /**
     * Returns a raw ArrayList of BookInfoNode in document order. getElementsByTagName matches
     * bookinfo elements at any depth, including the root, and input with none yields an empty
     * list.
     */
    public static ArrayList parseBookInfos(byte[] content) throws IOException,
            ParserConfigurationException, SAXException {
        InputStream is = new ByteArrayInputStream(content);
        DocumentBuilder dBuilder = newDocumentBuilder();
        Document doc = dBuilder.parse(is);
        doc.getDocumentElement().normalize();
        ArrayList<BookInfoNode> bookInfos = new ArrayList<BookInfoNode>();
        NodeList bookinfoList = doc.getElementsByTagName("bookinfo");
        for (int bookinfoIndex = 0; bookinfoIndex < bookinfoList.getLength(); bookinfoIndex++) {
            Node bookinfoNode = bookinfoList.item(bookinfoIndex);
            bookInfos.add(new BookInfoNode(bookinfoNode));
        }
        return bookInfos;
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        // Each feature is set on its own, and a parser that rejects a name throws
        // ParserConfigurationException, which is swallowed so the remaining features and the build
        // still proceed.
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException ignored) {
            }
        }
        // Entity references stay as reference nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    @Override
    public final String toString() {
        String info;
        // Null fields print as the text "null".
        info = "[BookInfoNode] title: " + title + " author: " + author + " year: " + year;
        info += " bookNumber: " + bookNumber;
        info += " version: " + version;
        info += " language: " + language;
        return info;
    }
}
