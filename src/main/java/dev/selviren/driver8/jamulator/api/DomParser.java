/*
 * Static helpers that parse XML strings with dom4j and run XPath queries on the result, with one
 * namespace prefix bound per query.
 */
package dev.selviren.driver8.jamulator.api;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.xpath.DefaultXPath;

/**
 * Implements DOM operations.
 */
@SuppressWarnings("unused")
public abstract class DomParser {

  /**
   * Parses an XML string to DOM.
   * @param xmlString
   *          XML as string
   * @return DOM
   */
  public static Document getDomFromXml(String xmlString) {
    // Any failure, whether in setting a feature or in parsing, is rethrown as an unchecked
    // RuntimeException wrapping the cause.
    try {
      SAXReader reader = new SAXReader();
      // do not resolve external entities or DTDs
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return reader.read(new StringReader(xmlString));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static List<Node> selectNodes(Document document, String xpath, String namespacePrefix, String namespaceUri) {
    return getDefaultXpath(xpath, namespacePrefix, namespaceUri).selectNodes(document);
  }

  public static Node selectSingleNode(Document document, String xpath, String namespacePrefix, String namespaceUri) {
    return getDefaultXpath(xpath, namespacePrefix, namespaceUri).selectSingleNode(document);
  }

  /**
   * A new XPath is built on each call. Binding namespacePrefix to namespaceUri lets an expression
   * such as "soap:Body" resolve when its prefix is "soap".
   */
  private static DefaultXPath getDefaultXpath(String xpath, String namespacePrefix, String namespaceUri) {
    DefaultXPath defaultXPath = new DefaultXPath(xpath);
    Map<String, String> namespaces = new TreeMap<>();
    namespaces.put(namespacePrefix, namespaceUri);
    defaultXPath.setNamespaceURIs(namespaces);
    return defaultXPath;
  }

}
