/*
 * Loads an XML configuration file once into a dom4j document and answers lookups by turning a
 * dotted property name into a path under the config root. The scalar getters all go through
 * getString, and a missing node gives null there and 0 from the number getters. getList and getMap
 * select child elements below the resolved path instead, and return empty collections when nothing
 * matches.
 */
package com.torvator.smpp.gate.util.conf.impl;

import com.torvator.smpp.gate.util.conf.XmlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlConfigImpl implements XmlConfig {

    /**
     * The trailing slash lets a name such as "mt.tx-ttl" become the path "/config/mt/tx-ttl" by
     * plain concatenation.
     */
    private static final String ROOT = "/config/";

    private final Document document;

    public XmlConfigImpl(String pathToConfig) {
        try {
            SAXReader reader = new SAXReader();
            try {
                // External entity and external DTD loading are switched off before read is called,
                // since the features only affect parsing that happens afterwards.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                // parser does not support these features; keep its defaults
            }
            // A read failure is rethrown as IllegalArgumentException, so no instance ever exists
            // with an unloaded document.
            document = reader.read(pathToConfig);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Application configuration read error", e);
        }
    }

    @Override public String getString(String propName) {
        String search = propName.replace('.', '/');
        // Only the first matching node is used; any later duplicates are ignored.
        Node node = document.selectSingleNode(ROOT + search);
        if (node != null) {
            return node.getText();
        }
        return null;
    }

    @Override public int getInt(String propName) {
        // An absent property yields 0, which callers cannot tell apart from an explicit 0.
        int result = 0;
        String intValue = getString(propName);
        if (intValue != null) {
            try {
                // Text "30" gives 30, but text with surrounding whitespace or a decimal point
                // makes parseInt throw.
                result = Integer.parseInt(intValue);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Application configuration value " + propName + " is not a number", e);
            }
        }
        return result;
    }

    @Override public long getLong(String propName) {
        long result = 0;
        String longValue = getString(propName);
        if (longValue != null) {
            try {
                result = Long.parseLong(longValue);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Application configuration value " + propName + " is not a number", e);
            }
        }
        return result;
    }

    @Override public List<String> getList(String listName, String value) {
        List<String> result = new ArrayList<String>();
        String search = listName.replace('.', '/');
        // The second argument is a child element name, so getList("a.b", "item") selects every
        // /config/a/b/item and returns their texts in document order.
        List nodes = document.selectNodes(ROOT + search + "/" + value);
        for (Object element : nodes) {
            result.add(((Element) element).getText());
        }
        return result;
    }

    @Override public Map<String, String> getMap(String mapName, String key, String value) {
        Map<String, String> result = new HashMap<String, String>();
        String search = mapName.replace('.', '/');
        Node node = document.selectSingleNode(ROOT + search);
        // The instanceof test also rejects null and non-element nodes, leaving an empty map.
        if (node != null && node instanceof Element) {
            Element map = (Element) node;
            int size = map.nodeCount();
            for (int i = 0; i < size; i++) {
                Node item = map.node(i);
                if (item instanceof Element) {
                    Element element = (Element) item;
                    String keyVal = element.elementText(key);
                    if (keyVal != null) {
                        // Children without the key element are skipped, a missing value element
                        // stores null, and a repeated key keeps the later entry.
                        result.put(keyVal, element.elementText(value));
                    }
                }
            }
        }
        return result;
    }

}
