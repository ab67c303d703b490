package com.torrazo.ibolt.commons.xml;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.handlers.IBBaseErrorHandler;
import com.sun.org.apache.xpath.internal.XPathAPI;

import java.util.List;

import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Provides methods to walk in XML document and select nodes, attributes or node values according to
 * XPath expressions.
 * <p>
 */

public final class IBXPathUtils {

    /**
     * Default constructor that does nothing.
     */
    private IBXPathUtils() {
    }

    // ---------------- Node iterator selections -------------------

    /**
     * Selection of a NodeIterator of all accessible nodes given a contextNode. Compatibility
     * property of this expression is that the node set passed to the iterator must be sorted in
     * document order.
     * <p>
     * 
     * @param contextNode
     *            the node to start searching from.
     * @param str
     *            XPath expression as String.
     * 
     * @return NodeIterator
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.traversal.NodeIterator
     */
    public static NodeIterator selectNodeIterator(final Node contextNode,
            final String str) {

        // The iterator methods use XPathAPI. The list, single node and string methods use Jaxen
        // DOMXPath. Any failure is logged first and then rethrown as IBRTException.
        try {
            // Retrieve iterator for node list
            return XPathAPI.selectNodeIterator(contextNode, str);
        } catch (final Exception e) {

            // Log exception on error and throw RT exception on error
            IBBaseErrorHandler.logException(e);
            throw new IBRTException(e);
        }
    }

    /**
     * Selection of a NodeIterator of all accessible nodes given a contextNode to evaluate the XPath
     * expression in order to get the correct prefix resolver. The prefixResolver, if not the
     * contextNode, can be any Node that can resolve prefixes, like the "principal document element"
     * of the XPath Data Model. Compatibility property of this expression is that the node set
     * passed to the iterator must be sorted in document order.
     * <p>
     * 
     * @param contextNode
     *            the node to start searching from.
     * @param str
     *            XPath expression as String.
     * @param namespaceNode
     *            Node to be used to pass namespaces namespace.
     * @return NodeIterator
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.traversal.NodeIterator
     */
    public static NodeIterator selectNodeIterator(final Node contextNode,
            final String str, final Node namespaceNode) {

        // Prefixes in the expression are resolved against namespaceNode, not against the context
        // node.
        try {
            // Retrieve iterator for node list
            return XPathAPI
                    .selectNodeIterator(contextNode, str, namespaceNode);
        } catch (final Exception e) {

            // Log exception on error and throw RT exception on error
            IBBaseErrorHandler.logException(e);
            throw new IBRTException(e);
        }
    }

    // ---------------- NodeList selections -------------------

    /**
     * Selection of a node list relative to current <b>context node </b>.
     *
     * @param contextNode
     *            The context node.
     * @param expr
     *            The XPath expression, relative to context node.
     * @return List Node list found.
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.Node
     * @see org.w3c.dom.NodeList
     */
    public static List selectNodeList(final Node contextNode, final String expr) {

        // A null node becomes a single {null, null} row, which setNamespaces skips. The expression
        // is then evaluated with no prefix bindings.
        return selectNodeList(contextNode, expr, (Node) null);
    }

    /**
     * Selection of a node list relative to current <b>context node </b>.
     *
     * @param contextNode
     *            the node to start searching from.
     * @param str
     *            Full XPath expression as String.
     * @param namespaceNode
     *            Node to be used to pass namespaces namespace.
     * @return List Node list found.
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.Node
     * @see org.w3c.dom.NodeList
     */
    public static List selectNodeList(final Node contextNode, final String str,
            final Node namespaceNode) {

        // Only the node's own prefix and namespace URI are bound, not other declarations in scope
        // on it. For example, an element a:x in namespace "u" binds a to "u" and nothing else.
        return selectNodeList(contextNode, str, getNamespacesFromNode(namespaceNode));
    }

    /**
     * Selection of a node list relative to current <b>context node </b>.
     *
     * @param contextNode
     *            the node to start searching from.
     * @param str
     *            Full XPath expression as String.
     * @param namespace
     *            2-dim Strings namespaces array, where 0-prefix,1-namespace
     * @return List Node list found.
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.Node
     * @see org.w3c.dom.NodeList
     */
    public static List selectNodeList(final Node contextNode, final String str,
            final String[][] namespace) {

        try {
            // Compile XPath expression
            final XPath xpath = new DOMXPath(str);

            // Bindings must be added before evaluation, or prefixed names in the expression cannot
            // be resolved.
            setNamespaces(xpath, namespace);

            return xpath.selectNodes(contextNode);

        } catch (final Exception e) {

            // Log exception on error and throw RT exception on error
            IBBaseErrorHandler.logException(e);
            throw new IBRTException(e);
        }
    }

    // ----------------- Single node retrieval ----------

    /**
     * Selection of a node relative to current <b>context node </b>.
     *
     * @param contextNode
     *            The context node.
     * @param expr
     *            The XPath expression, relative to context node.
     * 
     * @return Node node found.
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.Node
     */
    public static Node selectSingleNode(final Node contextNode, final String expr) {

        return selectSingleNode(contextNode, expr, (Node) null);
    }

    /**
     * Selection of a node relative to current <b>context node </b>.
     *
     * @param contextNode
     *            the node to start searching from.
     * @param str
     *            Full XPath expression as String.
     * @param namespaceNode
     *            Node to be used to pass namespaces namespace.
     * 
     * @return Node node found.
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.Node
     */
    public static Node selectSingleNode(final Node contextNode, final String str,
            final Node namespaceNode) {

        return selectSingleNode(contextNode, str,
                getNamespacesFromNode(namespaceNode));
    }

    /**
     * Selection of a node relative to current <b>context node </b>.
     *
     * @param contextNode
     *            the node to start searching from.
     * @param expr
     *            Full XPath expression as String.
     * @param namespace
     *            2-dim String namespaces array, where 0-prefix,1-namespace
     * 
     * @return Node node found.
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.Node
     */
    public static Node selectSingleNode(final Node contextNode, final String expr,
            final String[][] namespace) {

        try {
            // Compile XPath expression
            final XPath xpath = new DOMXPath(expr);

            setNamespaces(xpath, namespace);

            // A null result means no match. A result that is not a DOM Node, for example from a
            // numeric expression, fails the cast and leaves as IBRTException.
            return (Node) xpath.selectSingleNode(contextNode);
        } catch (final Exception e) {

            // Log exception on error and throw RT exception on error
            IBBaseErrorHandler.logException(e);
            throw new IBRTException(e);
        }
    }

    // ----------------- Retrieving value of a node ----------------

    /**
     * Selection of a string value of the node by a node's expression relative to current
     * <b>context node </b>.
     *
     * @param contextNode
     *            The context node.
     * @param expr
     *            The XPath expression, relative to context node.
     * @return String node string value
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.Node
     */
    public static String selectStringValue(final Node contextNode, final String expr) {

        return selectStringValue(contextNode, expr, (Node) null);
    }

    /**
     * Selection of a string value of the node by a node's expression relative to current
     * <b>context node </b>.
     *
     * @param contextNode
     *            the node to start searching from.
     * @param str
     *            Full XPath expression as String.
     * @param namespaceNode
     *            Node to be used to pass namespaces namespace.
     * @return String node string value
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.Node
     */
    public static String selectStringValue(final Node contextNode, final String str,
            final Node namespaceNode) {

        return selectStringValue(contextNode, str,
                getNamespacesFromNode(namespaceNode));
    }

    /**
     * Selection of a string value of the node by a node's expression relative to current
     * <b>context node </b>.
     *
     * @param contextNode
     *            the node to start searching from.
     * @param str
     *            Full XPath expression as String.
     * @param namespace
     *            2-dim Strings namespaces array, where 0-prefix,1-namespace
     * 
     * @return String node string value
     * @throws IBRTException
     *             on error.
     * 
     * @see org.w3c.dom.Node
     */
    public static String selectStringValue(final Node contextNode, final String str,
            final String[][] namespace) {

        try {
            // Compile XPath expression
            final XPath xpath = new DOMXPath(str);

            // Evaluates with XPath string() semantics. For a node set this is the string value of
            // the first node in document order, and "" when nothing matches.
            setNamespaces(xpath, namespace);

            // return node value
            return xpath.stringValueOf(contextNode);

        } catch (final Exception e) {

            // Log exception on error and throw RT exception on error
            IBBaseErrorHandler.logException(e);
            throw new IBRTException(e);
        }
    }

    // ----------------- Generating XPath ---------------

    /**
     * Generate XPath expression to a node with specified value.
     *
     * @param pathToNode
     *            A path segment to the node.
     * @param attr
     *            Attribute name of the node.
     * @param value
     *            Attributes value.
     * @return String XPath expression.
     * 
     */
    public static String generateNodeAttrXPath(final String pathToNode,
            final String attr, final String value) {

        // The value is quoted as an XPath string literal.
        return generateNodeAttrXPath(pathToNode, attr, value, true);
    }

    /**
     * Generate XPAth expression to a node with specified value. value treated as integer.
     *
     * @param pathToNode
     *            Path segment to the node.
     * @param attr
     *            Attribute name of the node.
     * @param value
     *            Attribute integer value.
     * @return String XPath expression.
     */
    public static String generateNodeAttrXPath(final String pathToNode,
            final String attr, final int value) {

        // The integer is inserted without quotes, so the predicate compares numerically. For
        // example, ("item", "id", 7) gives item[@id=7].
        return generateNodeAttrXPath(pathToNode, attr, String.valueOf(value), false);
    }

    /**
     * Common method for generation XPath expression to a node with specified value. Function
     * generates XPath in form
     *
     * <pre>
     *     $segToAttr[@someattr='somevalue']
     * </pre>
     * 
     * @param pathToNode
     *            Path segment to the node. This path should be unambiguous XPath expression to a
     *            node.
     * @param attr
     *            Attribute name of the node.
     * @param value
     *            Attribute value.
     * @param fQuote
     *            Flag to force adding quotation to the generated XPath segment.
     * @return String Resulting xpath expression.
     * 
     */
    private static String generateNodeAttrXPath(final String pathToNode,
            final String attr, final String value, final boolean fQuote) {

        StringBuffer sbXPath;
        sbXPath = new StringBuffer();
        // pathToNode and attr are inserted verbatim, with no escaping.
        sbXPath.append(pathToNode).append("[@").append(attr).append("=");

        if (fQuote) {
            // A null value becomes the text "null". For example, ("/a/b", "name", "x") gives
            // /a/b[@name='x'].
            sbXPath.append(toXPathLiteral(String.valueOf(value)));
        } else {
            sbXPath.append(value);
        }
        sbXPath.append("]");

        return sbXPath.toString();
        // generateNodeAttrXPath
    };

    // ----- Common helpers section ( internal ) -----

    private static String toXPathLiteral(final String value) {

        // XPath 1.0 string literals have no escape sequence, so the quote character is chosen to
        // be one the value does not contain. "" becomes ''.
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // When both quote kinds occur, the value is split around each apostrophe. For example,
        // a'b"c becomes concat('a', "'", 'b"c').
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }

    private static void setNamespaces(final XPath xpath,
            final String[][] namespaceDefs) throws Exception {

        // Rows with an empty URI are skipped, so a node without a namespace adds no binding. Every
        // row needs at least two entries.
        if (!IBUtils.isEmpty(namespaceDefs)) {
            final int l = namespaceDefs.length;
            for (int i = 0; i < l; ++i) {
                if (!IBUtils.isEmpty(namespaceDefs[i][1])) {
                    xpath.addNamespace(namespaceDefs[i][0], namespaceDefs[i][1]);
                }
            }
        }
    }

    /*
     ^ nameSpaceNode | namespaces
     . Null          | Prefix=null, URI=null
     Node          | Prefix=node.getPrefix(), URI=node.getNamespaceURI() - may be null
     */
    private static String[][] getNamespacesFromNode(final Node nameSpaceNode) {

        String prefix = null;
        String uri = null;
        if (null != nameSpaceNode) {
            prefix = nameSpaceNode.getPrefix();
            uri = nameSpaceNode.getNamespaceURI();
        }
        // Always exactly one row, even for a null node. Callers can rely on it being non-empty.
        return new String[][] { { prefix, uri } };
    }
} // class
