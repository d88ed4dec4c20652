/*
 * Reads a book's table of contents. loadToc decrypts the TOC file, parses it as XML, and builds
 * one TocNode per toc element in document order. Each node holds a type string, a decoded title
 * and start and end positions, and getLevel turns the type into a heading depth.
 * newDocumentBuilder supplies the parser with external entity and DTD loading turned off.
 */
package com.valrovo.reader.engine.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.valrovo.reader.engine.crypto.AesDecryptor;

public final class TocNode {
    public String title;

    public String type;

    public int startPos;
    public int endPos;

    /**
     * Scans only direct element children and matches them by tag name. Unknown tags are ignored, a
     * missing tag leaves its field null or 0, and a repeated tag keeps the last value. A start or
     * end that is not an integer makes parseInt throw NumberFormatException.
     */
    private TocNode(Node tocNode) {
        NodeList list = tocNode.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                if ("type".equals(e.getTagName())) {
                    type = e.getTextContent();
                } else if ("title".equals(e.getTagName())) {
                    title = TextDecoder.decode(e.getTextContent());
                } else if ("start".equals(e.getTagName())) {
                    startPos = Integer.parseInt(e.getTextContent());
                } else if ("end".equals(e.getTagName())) {
                    endPos = Integer.parseInt(e.getTextContent());
                }
            }
        }
    }

    public static ArrayList loadToc(String tocFilePath)
            throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException,
            ParserConfigurationException, SAXException {
        // The whole file is decrypted into memory before parsing. The key is the bytes of a fixed
        // string in the platform default charset.
        AesDecryptor decryptor = new AesDecryptor("TOC_KEY_PLACEHOLDER".getBytes());
        byte[] tocBytes = decryptor.decrypt(tocFilePath);
        InputStream is = new ByteArrayInputStream(tocBytes);
        DocumentBuilder dBuilder = newDocumentBuilder();

        Document doc = dBuilder.parse(is);
        // normalize merges adjacent text nodes and drops empty ones before the scan.
        doc.getDocumentElement().normalize();
        ArrayList<TocNode> tocs = new ArrayList<TocNode>();
        // getElementsByTagName searches the whole tree, so toc elements at any depth are included,
        // in document order.
        NodeList tocList = doc.getElementsByTagName("toc");
        for (int i = 0; i < tocList.getLength(); i++) {
            Node tocNode = tocList.item(i);
            tocs.add(new TocNode(tocNode));
        }
        return tocs;
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        // Each feature is set on its own, and a ParserConfigurationException for an unsupported
        // one is swallowed so the remaining features are still applied.
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException ignored) {
            }
        }
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public final int getLevel() {
        int lvl = 0;
        try {
            // Removes every h or H from type and parses the rest: "h2" gives 2 and "H10" gives 10.
            // A null type, or text that is not a number after removal such as "part", throws
            // inside the try and yields 0.
            lvl = Integer.parseInt(type.replaceAll("[hH]", ""));
        } catch (Exception ignored) {
        }
        return lvl;
    }

    @Override
    public final String toString() {
        String info = "[TocNode] type: " + type;
        info += " title: " + title;
        info += " start: " + startPos;
        info += " end: " + endPos;
        return info;
    }
}
