package net.jalvovia.error;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a well-formed XML fragment as a tree of simple elements.
 * Each element has a name, attributes, and either a single text value
 * or a list of child elements.
 * <p>Only a subset of possible XML data can be represented with this
 * structure: entity references other than &amp;quot;, &amp;apos; and
 * hexadecimal character references are not decoded, and whitespace
 * between tags is dropped.
 */

public class XMLObject {
    
    //---------------------------------------------------------------------------------
    //--------------------------------- instance variables ----------------------------
    //---------------------------------------------------------------------------------
    
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final char PATH_SEPARATOR    = '/';
    
    private String name;
    private String content;
    private Hashtable attributes;
    private Vector children;
    
    //---------------------------------------------------------------------------------
    //--------------------------------- constructors ----------------------------------
    //---------------------------------------------------------------------------------
    
    /**
     * Creates an XMLObject according to the parameters supplied.
     * @param name the name of the object as it would appear in the tag.
     * @param content the text content of the object, or null.
     * @throws IllegalArgumentException if name arg is not a valid XML tag name.
     */

    public XMLObject(String name, String content) {
        this.name = validateName(name);
        this.content = content;
        attributes = new Hashtable();
    }
    
    /**
     * Creates an XMLObject by parsing the XML supplied.
     * @param xml the XML to represent the object as.
     * @throws HttpClientException if xml arg cannot be parsed or represented by this class.
     * @throws IllegalArgumentException if a tag name in the xml arg is not valid.
     */
    public XMLObject(String xml) throws HttpClientException {
        initFromNodes(nodesFromString(xml));
    }
    
    /**
     * Builds an element from a list of nodes whose first node is the element's
     * open tag and whose last node is its close tag.
     */
    private XMLObject(Vector nodes) throws HttpClientException {
        initFromNodes(nodes);
    }
    
    // Shared initialization used by the parsing constructors.
    private void initFromNodes(Vector nodes) throws HttpClientException {
        
        if (nodes == null || nodes.size() == 0)
            throw new HttpClientException("Null or empty nodeArray arg supplied to XMLObject constructor.");
        
        // remove whitespace value nodes that we can safely ignore
        pruneIgnorableNodes(nodes);
        
        // get the root element name out
        XMLNode root = (XMLNode)nodes.elementAt(0);
        name = root.getName();
        attributes = root.getAttributes();
        nodes.removeElementAt(0);
        
        // remove the last node, taken to be the root's close tag
        int size = nodes.size();
        if (size > 0) nodes.removeElementAt(size - 1);
        
        // a single value node becomes the content; otherwise the nodes are parsed into children
        int nodesLeft = nodes.size();
        if (nodesLeft == 1 && ((XMLNode)nodes.elementAt(0)).isValue())
            this.content = ((XMLNode)nodes.elementAt(0)).getValueText();
        else if (nodesLeft > 0)
            populateChildren(nodes);
    }
    
    //---------------------------------------------------------------------------------
    //------------------------------- class methods -----------------------------------
    //---------------------------------------------------------------------------------
    
    /**
     * Checks a proposed tag name.  The first char must be a letter or '_',
     * the following chars must be letters or one of [-_.0123456789:].
     * The name "?xml" is also accepted.
     * @param name the name to check.
     * @return true if the value is legal, false if it is not.
    */

    public boolean isValidName(String name) {
        try {
            validateName(name);
            return true;
        } catch (Exception x) {
            return false;
        }
    }
    
    // static name validating method; returns the trimmed name
    private static String validateName(String name) {
        if (name == null || name.trim().length() == 0)
            throw new IllegalArgumentException("Null or empty name arg supplied to validateName method.");
        
        String temp  = name.trim();
        if (temp == null || temp.length() == 0)
            throw new IllegalArgumentException("Invalid tag name: " + temp);
        
        // the XML declaration name is accepted as is
        if (temp.equalsIgnoreCase("?xml"))
            return temp;
        
        // is first char a letter?
        if (!Character.isLetter(temp.charAt(0))) {
            if (temp.charAt(0) != '_') {
                throw new IllegalArgumentException("Invalid tag name: " + temp);
            }
        }
        
        // are the following chars legal?
        if (temp.length() > 1) {
            String legalChars = "-_.0123456789:";
            for (int i=1; i < temp.length(); i++) {
                // is it letter?
                if (!Character.isLetter(temp.charAt(i)))
                    // is it one of the other legal characters?
                    if (legalChars.indexOf(temp.charAt(i)) < 0)
                        throw new IllegalArgumentException("Invalid tag name: " + temp);
            }
        }
        
        return temp;
    }
    
    // gets the number of nodes making up the next child, starting at the top-most element.
    private static int sizeOfNextChild(Vector nodes) throws HttpClientException {

        // clean args
        if (nodes == null)
            throw new HttpClientException("Null nodeArray arg supplied to sizeOfNextChild method.");
        int size = nodes.size();
        if (size == 0)
            throw new HttpClientException("Empty nodeArray arg supplied to sizeOfNextChild method.");
        
        XMLNode root = (XMLNode)nodes.elementAt(0);
        if (!root.isOpenTag())
            throw new HttpClientException("First node in sizeOfNextChild method is not an open tag: " + root.toString());
        if (root.getName() == null)
            throw new HttpClientException("Encountered unexpected node without name: " + root.toString());
        
        // search for end tag
        int openTags = 0;
        for (int i=0; i < size; i++) {
            XMLNode node = (XMLNode)nodes.elementAt(i);
            String name = node.getName();
            if (name != null) {
                if (name.equals(root.getName()) && node.isOpenTag())
                    openTags++;
                if (name.equals(root.getName()) && node.isCloseTag())
                    openTags--;
                if (openTags == 0)
                    return i+1;
            }
        }
        throw new HttpClientException("method sizeOfNextChild could not determine the next child.");
    }
    
    /**
     * Prepares element content for output.  The characters &amp;, &lt; and &gt;
     * are replaced by hexadecimal character references.
     * @param content the text content to escape if necessary.
     * @return the escaped content text.
     */

    public static String escapeContent(String content) {
        return escapeTokens(content, new String[] {"&", "&#x26;", "<", "&#x3C;", ">", "&#x3E;"});
    }
    
    /**
     * Decodes a parsed text value: &amp;quot; and &amp;apos; become " and ',
     * hexadecimal character references (&amp;#x..;) are decoded, and any other
     * entity reference is dropped.
     * @param text the text to decode.
     * @return the decoded text.
     */

    
    public static String escapeText(String text) {
        return unescapeTokens(text, new String[]  {"<", "", "&", "", "\"", "&quot;", "'", "&apos;"});
    }
    
    /**
     * Prepares an attribute value for output.  The character " is replaced
     * by &amp;quot; and the characters &amp;, &lt; and &gt; are replaced by
     * hexadecimal character references.
     * @param text the attribute value.
     * @return the escaped attribute value text.
     */

    public static String escapeAttribute(String text) {
        return escapeTokens(text, new String[] {"&", "&#x26;", "<", "&#x3C;", ">", "&#x3E;", "\"", "&quot;"});
    }
    
    // decodes &quot; in a parsed attribute value; other entity references are dropped
    public static String escapeQuotes(String text) {
        return unescapeTokens(text, new String[]  {"\"", "&quot;"});
    }
    
    // common escaping method; except holds pairs of (character, replacement)
    private static String escapeTokens(String text, String[] except) {
        if (except == null || except.length % 2 != 0)
            throw new IllegalArgumentException("Bad escape value array arg supplied to escapeText method.");
        for (int i=0; i<except.length; i++) {
            if (except[i] == null)
                throw new IllegalArgumentException("Null escape arg supplied to escapeText method.");
        }
        
        // nothing to do for empty text or an empty replacement list
        if (text == null || text.length() == 0 || except.length == 0)
            return text;
        
        StringBuffer buff = new StringBuffer();
        int numChars = text.length();
        for (int i=0; i < numChars; i++) {
            // look at the current character
            String charToTest = text.substring(i, i+1);
            
            boolean notFound = true;
            // check whether it has a replacement
            for (int j=0; j < except.length; j+=2) {
                if (charToTest.equals(except[j])) {
                    buff.append(except[j+1]);
                    notFound = false;
                    break;
                }
            }
            if (notFound)  // no replacement, add it unchanged
                buff.append(charToTest);
        }
        
        return buff.toString();
    }
    
    /** 
     * Replaces escaped sequences in text with their unescaped characters.
     * Hexadecimal character references (&amp;#x..;) are decoded; any other
     * &amp;...; sequence is replaced by the character paired with it in the
     * <i>escapes</i> arg, or dropped if it has no pair.
     * @param text the text on which to perform the unescape.
     * @param escapes pairs of (character, escape sequence).
     * @return the text with escape sequences replaced.
     * @throws IllegalArgumentException if escapes arg is null, has an odd length or contains null.
    */

    private static String unescapeTokens(String text, String[] escapes) {
        if (escapes == null || escapes.length % 2 != 0)
            throw new IllegalArgumentException("Bad escape value array arg supplied to unescapeText method.");
        for (int i=0; i<escapes.length; i++) {
            if (escapes[i] == null)
                throw new IllegalArgumentException("Null escape supplied to unescapeText method.");
        }
        
        // nothing to do for empty text or an empty escape list
        if (text == null || text.length() == 0 || escapes.length == 0)
            return text;
        
        StringBuffer buff = new StringBuffer();
        
        for (int i=0; i < text.length(); i++) {
            String testValue = text.substring(i, i+1);
            if (testValue.equals("&")) {
                // parse and extract the value text
                StringBuffer temp = new StringBuffer();
                for (i++; i < text.length() && text.charAt(i) != ';'; i++) {
                    temp.append(text.charAt(i));
                }
                
                if (temp.length() > 1 && temp.charAt(0) == '#' && (temp.charAt(1) == 'X' || temp.charAt(1) == 'x')) {
                    // this is an escaped character
                    try {
                        buff.append( (char)Integer.parseInt(temp.toString().substring(2, temp.length()), 16) );
                    } catch (Exception x) {
                        // a malformed character reference is dropped
                    }
                }
                else if (temp.length() > 0) {
                    // this is an escape text
                    String escapeSequence = new String("&" + temp.toString() + ";");
                    for (int j=0; j < escapes.length; j+=2) {
                        if (escapeSequence.equals(escapes[j+1])) {
                            buff.append(escapes[j]);
                            break;
                        }
                    }
                }
            }
            else
                buff.append(testValue);
        }
        
        return buff.toString();
    }
    
    //---------------------------------------------------------------------------------
    //------------------------------- instance methods ------------------------------
    //---------------------------------------------------------------------------------
    
    // splits the xml into tag and value nodes
    private Vector nodesFromString(String xml) throws HttpClientException {
        
        // trim xml if it happens to contain whitespaces before first tag
        if (xml != null)
            xml = xml.trim();
        if (xml == null || xml.length() == 0)
            throw new HttpClientException("Null or empty xml arg supplied to nodeArrayFromString method.");
        
        StringTokenizer tok = new StringTokenizer(xml, "<>", true);
        boolean inTag = false, inAttrValue = false;
        StringBuffer currBuff = new StringBuffer();

        // build and populate each node object as necessary from xml
        Vector nodes = new Vector();
        while (tok.hasMoreElements()) {
            String nextToken = (String)tok.nextElement();
            if (!nextToken.equals("<") || !inTag || inAttrValue) {
                if (!nextToken.equals(">") || !inTag || inAttrValue) {
                    if (!nextToken.equals("<") || inTag) {
                        if (!nextToken.equals("\"") || !inTag) {
                            currBuff.append(nextToken);
                        } else {
                            inAttrValue = (inAttrValue) ? false : true;
                        }
                    } else {
                        
                        // pop whatever string value was there before opening a tag
                        if (currBuff.length() > 0) {
                            nodes.addElement(new XMLNode(currBuff.toString(), true));
                            currBuff = new StringBuffer();
                        }
                        inTag = true;
                    }
                } else {
                    nodes.addElement(new XMLNode(currBuff.toString(), false));
                    currBuff = new StringBuffer();
                    inTag = false;
                }
            }
            else {
                throw new HttpClientException("Encountered '<' while expecting '>' in nodeArrayFromString method.");
            }
        }
        
        if (currBuff.length() > 0) {
            throw new HttpClientException("Unterminated element found at end of xml in nodeArrayFromString method.");
        }
        
        // remove any XML declaration tags if necessary
        XMLNode first = (XMLNode)nodes.elementAt(0);
        if (first.getName() != null && first.isDeclaration()) {
            nodes.removeElementAt(0);
        }
        
        int size = nodes.size();
        if (size > 0) {
            XMLNode last = (XMLNode)nodes.elementAt(size - 1);
            if (last.getName() != null && last.isDeclaration()) {
                nodes.removeElementAt(size - 1);
            }
        }
        
        return nodes;
    }
    
    // builds the child elements from the nodes, consuming them
    private void populateChildren(Vector nodes) throws HttpClientException {
        if (nodes == null)
            throw new HttpClientException("Null nodes arg supplied to populateChildrenArrayFromNodeArray method.");
        
        while (nodes.size() > 0) {
            // find the node's child node end point index
            int childSize = sizeOfNextChild(nodes);
            Vector childNodes = new Vector();
            
            // grab <childSize> nodes from the master, and create child elements.
            for (int i=0; i < childSize; i++) {
                childNodes.addElement(nodes.elementAt(i));
            }
            
            XMLObject newKid = new XMLObject(childNodes);
            this.getChildren().addElement(newKid);        // autocreates children vector if necessary
            
            // remove known nodes from the master
            for (int i=0; i < childSize; i++) {
                nodes.removeElementAt(0);
            }
        }
    }
    
    // remove all whitespace nodes that are not contained within enclosed tags
    private void pruneIgnorableNodes(Vector nodes) {
        if (nodes == null || nodes.size() == 0) return;
        int nodeCount = nodes.size();
        Vector removes = new Vector();
        
        // collect all the superfluous whitespace nodes to remove.
        for (int i=0; i<nodeCount; i++) {
            
            XMLNode xn = (XMLNode)nodes.elementAt(i);
            
            // special treatment for first and last indices; just remove if whitespace value
            if (i == 0 || i == nodeCount - 1) {
                if (xn.isWhitespaceValue())
                    removes.addElement(xn);
                continue;
            }
            
            if (xn.isWhitespaceValue()) {
                XMLNode before = (XMLNode)nodes.elementAt(i - 1);
                XMLNode after = (XMLNode)nodes.elementAt(i + 1);
                String bName = before.getName(), aName = after.getName();
                
                if (before.isOpenTag() && before.isCloseTag()) {
                    removes.addElement(xn);         // before is <element/>
                }
                else if (after.isOpenTag() && after.isCloseTag()) {
                    removes.addElement(xn);         // after is <element/>
                }
                else if (before.isOpenTag() && after.isCloseTag() && bName.equals(aName)) {
                    // whitespace is the element's own value; don't remove
                }
                else {
                    removes.addElement(xn);          // some other superfluous case; remove
                }
            }
        }
        
        // remove superfluous whitespace value nodes
        if (removes.size() > 0) {
            Enumeration removeEnum = removes.elements();
            while (removeEnum.hasMoreElements()) {
                nodes.removeElement(removeEnum.nextElement());
            }
        }
    }
    
    /**
     * Returns the name of the receivers tag as it would appear in xml.
     * @return the name of the tag, as it would appear in xml, exluding enclosing &lt; and &gt; clauses.
     */

    public String getName() {
        return name;
    }
    
    /**
     * Returns text of receiving element.  To retrieve the content of
     * an <em>arbitrary</em> path, see the getChildContent method.
     * @return the raw content of the tag.
     */
    public String getContent() {
        return content;
    }
    
    /**
     * Sets the raw text of the receiving element.  To set the content
     * of an <em>arbitrary</em> child, see the setChildContent method.
     * @param value the text value to set as the content of the receiver.
     */

    public void setContent(String value) {
        this.content = value;
    }
    
    /**
     * Retrieves the text of a sub-element in the receiving object,
     * located at the end of the unix-like keyPath argument.
     * @param keyPath the unix-like full path to the child to read.
     */

    public String getChildContent(String keyPath) {
        XMLObject child = getChildByPath(keyPath);
        return (child != null) ? child.getContent() : null;
    }
    
    /**
     * Sets the text value of the first child found at the end of the
     * unix-like keyPath argument.  Will create the child hierarchy if
     * it doesn't exist and the <i>makeIfNoneExists</i> arg is set to
     * <b>true.</b>
     * @param keyPath a unix-like path that will be parsed as a hierarchy of children.
     * @param value the value to set only on the last child in the keyPath.
     * @param makeIfNoneExists if set to true, will create any elements that aren't
     *        currently found in the receiver, with null content.
     */

    public void setChildContent(String keyPath, String value, boolean makeIfNoneExists) {
        XMLObject child = findChild(keyPath, makeIfNoneExists);
        if (child != null)
            child.setContent(value);
    }
    
    /**
     * Retrieves the attributes Hashtable of the receiver.
     * @return a Hashtable containing all String values of attributes names and values.
     */

    public Hashtable getAttributes() {
        return attributes;
    }
    
    /**
     * Returns the String value of an attribute in the receiver.
     * @param name the attribute name to retrieve.
     */

    public String getAttribute(String name) {
        String result = (name != null && getAttributes() != null) ? (String)getAttributes().get(name) : null;
        return result;
    }
    
    /**
     * Sets a name/value pair attribute within the receiving tag.
     * @param name the name of the attribute to set.
     * @param value the value of the named attribute to set.
     */

    
    public void setAttribute(String name, String value) {
        if (name != null && value != null && getAttributes() != null)
            getAttributes().put(name, value);
    }
    
    /**
     * Returns an attribute value of the child found at the <i>childPath</i> arg.
     * @param childPath unix-like path from receiver to a sub-child in receiver.
     * @param name the attribute name to look for.
     * @return a String value of the child attribute found.
     */

    public String getChildAttribute(String childPath, String name) {
        XMLObject child = getChildByPath(childPath);
        return (child != null) ? child.getAttribute(name) : null;
    }
    
    /**
     * Sets the value of an attribute within an arbitrary child of the
     * receiver, found using the <i>keyPath</i> arg.
     * @param keyPath unix-like path from receiver to the target child in receiver.
     * @param name the attribute name to set.
     * @param value the target attribute value.
     * @param makeIfNoneExists if set to true, will create any missing elements along the path.
     */

    public void setChildAttribute(String keyPath, String name, String value, boolean makeIfNoneExists) {
        XMLObject child = findChild(keyPath, makeIfNoneExists);
        if (child != null)
            child.setAttribute(name, value);
    }
    
    /**
     * Removes an attribute name/value from the receiving object completely.
     * @param name the name of the attribute to remove, if it already exists.
     */

    public void removeAttribute(String name) {
        if (getAttributes() != null)
            getAttributes().remove(name);
    }
    
    /**
     * Removes an attribute name/value from an arbitrary sub-child in the receiver,
     * found using the <i>keyPath</i> arg.
     * @param keyPath the unix-like path to the target child of the removal.
     * @param name the name of the attribute to remove, if it already exists.
     */

    public void removeChildAttribute(String keyPath, String name) {
        XMLObject child = getChildByPath(keyPath);
        if (child != null)
            child.removeAttribute(name);
    }
    
    /**
     * Returns the children Vector of the receiver, creating it on first use.
     * @return a java.util.Vector instance containing all children of the receiver in order.
     */

    public Vector getChildren() {
        if (children == null)
            children = new Vector();
        return children;
    }
    
    /**
     * Returns a vector of the direct children of the receiving object
     * which have the name specified in the <i>name</i> argument.
     * @return a vector of children of the receiver having the given name.
     */

    public Vector getChildrenNamed(String name) {
        Vector result = new Vector();
        if (getChildren().size() == 0 || name == null) return result;
        
        Enumeration elements = getChildren().elements();
        while (elements.hasMoreElements()) {
            XMLObject child = (XMLObject)elements.nextElement();
            if (name.equals(child.getName()))
                result.addElement(child);
        }
        
        return result;
    }
    
    /**
     * Returns the receiver's first direct child named as given in the
     * <i>name</i> argument, or null if there is none.
     * @param name the name of the target to return, if it exists.
     */

    public XMLObject getChild(String name) {
        Vector children = getChildrenNamed(name);
        return (children.size() > 0) ? (XMLObject)children.elementAt(0) : null;
    }
    
    /**
     * Returns the receiver's children named according to the <i>name</i>
     * argument that have an attribute <i>attributeName</i> whose value
     * equals <i>attributeValue</i>.
     * @param name the name of the tag you wish to retrieve.
     * @param attributeName the attribute name to test for.
     * @param attributeValue the attribute value to test for.
     * @return the matching children, or an empty Vector.
     */

    public Vector getChildrenByAttribute(String name, String attributeName, String attributeValue) {
        Vector allChildren = getChildrenNamed(name);
        Vector results = new Vector();
        if (allChildren.size() == 0 || attributeName == null || attributeValue == null)
            return results;
        
        Enumeration elements = allChildren.elements();
        while (elements.hasMoreElements()) {
            XMLObject child = (XMLObject)elements.nextElement();
            String tryValue = child.getAttribute(attributeName);
            if (tryValue == attributeValue || (tryValue != null && tryValue.equals(attributeValue)))
                results.addElement(child);
        }
        
        return results;
    }
    
    /**
     * Returns the first child in the receiver having the name supplied
     * in parameter 1 and an attribute name and equivalent value as
     * given in parameters 2 and 3.
     * @param name the name of the child in the receiver to return.
     * @param attributeName the attribute name to test for equivalency.
     * @param attributeValue the attribute value to test for equivalency.
     * @return the first matching child, or null if no equivalent item exists.
     */

    public XMLObject getChildByAttribute(String name, String attributeName, String attributeValue) {
        Vector equivChildren = getChildrenByAttribute(name, attributeName, attributeValue);
        return (equivChildren.size() > 0) ? (XMLObject)equivChildren.elementAt(0) : null;
    }
    
    /**
     * Appends a child to the receiver.  Null is ignored.
     * @param child the child to add to the receiver.
     */

    public void addChild(XMLObject child) {
        if (child == null) return;
        getChildren().addElement(child);
    }
    
    /**
     * Inserts the <i>child</i> either before the first or after the last child
     * having the same name as <i>child</i>.  If no such child exists in the
     * receiver, the child will be given to the addChild method.
     */

    public void insertChild(XMLObject child, boolean before) {
        if (child == null) return;
        
        Vector childrenSiblings = getChildrenNamed(child.getName());
        if (childrenSiblings == null || childrenSiblings.size() == 0) {
            addChild(child);
            return;
        }
        
        // get the position at which to place the child
        Object parent = null, target = null;
        int index = 0;
        if (childrenSiblings.size() == 1 || before) {
            target = childrenSiblings.elementAt(0);
            index = children.indexOf(target);
            if (!before) index++;
        } else {
            int last = childrenSiblings.size() - 1;
            target = childrenSiblings.elementAt(last);
            index  = children.indexOf(target) + 1;
        }
        
        // perform the insert
        if (index == children.size())
            children.addElement(child);
        else
            children.insertElementAt(child, index);
            
    }
    
    /**
     * Returns the children found at the end of the unix-like keyPath argument.
     * Equivalent to findChildren(keyPath, false).
     * If no child is found at the keyPath location, an empty Vector is returned.
     * @return a vector of the children found at the path.
     */

    public Vector getChildrenByPath(String keyPath) {
        return findChildren(keyPath, false);
    }

    /**
     * Returns the first child found at the end of the unix-like keyPath argument,
     * or null.  No wildcard expressions are supported.
     * Equivalent to findChild(keyPath, false).
     * @param keyPath the path leading to the child.
     */

    public XMLObject getChildByPath(String keyPath) {
        return findChild(keyPath, false);
    }

    /**
     * Returns an ordered list of children found at the end of the unix-like
     * keyPath argument.  All earlier tokens of the path select the first child
     * of that name at each level.  Leading and trailing separators are ignored.
     * If <i>makeIfInexistent</i> is true, missing elements along the path are
     * created.
     * @return a vector of the children found at the path.
     */

    public Vector findChildren(String keyPath, boolean makeIfInexistent) {
        return findChildrenFromList(splitPath(keyPath), makeIfInexistent);
    }

    // returns the children at the end of the path given as a list of names
    private Vector findChildrenFromList(Vector names, boolean makeIfInexistent) {
        if (names.size() == 1) {
            String childName = (String)names.elementAt(0);
            if (getChildrenNamed(childName).size() > 0)
                return getChildrenNamed(childName);
            else if (makeIfInexistent) {
                addChild(new XMLObject(childName, null));
                return getChildrenNamed(childName);
            } else
                return new Vector();
        }

        String childName = (String)names.elementAt(0);
        names.removeElementAt(0);
        XMLObject child = getChild(childName);
        if (child == null && makeIfInexistent) {
            child = new XMLObject(childName, null);
            addChild(child);
        }
        if (child == null)
            return new Vector();
        else
            return child.findChildrenFromList(names, makeIfInexistent);
    }

    /**
     * Returns the first entry in the list returned by
     * findChildren(keyPath, makeIfInexistent), or null.
     * @param keyPath the keyPath from which to grab a child.
     */

    public XMLObject findChild(String keyPath, boolean makeIfInexistent) {
        Vector result = findChildren(keyPath, makeIfInexistent);
        return (result.size() > 0) ? (XMLObject)result.elementAt(0) : null;
    }

    /**
     * Selects the children found at the <i>path</i> arg and returns those having
     * an attribute <i>attributeName</i> with value <i>attributeValue</i>.
     * @param path the unix-like path to the children to test.
     * @param attributeName the name of the attribute to test.
     * @param attributeValue the value of the attribute to test.
     * @return a list of matches, or an empty Vector, if no matches are found.
     */

    public Vector findChildrenByAttribute(String path, String attributeName, String attributeValue) {
        Vector allChildren = getChildrenByPath(path);
        Vector results = new Vector();
        if (allChildren.size() == 0 || attributeName == null || attributeValue == null)
            return results;

        Enumeration elements = allChildren.elements();
        while (elements.hasMoreElements()) {
            XMLObject child = (XMLObject)elements.nextElement();
            String tryValue = child.getAttribute(attributeName);
            if (tryValue == attributeValue || (tryValue != null && tryValue.equals(attributeValue)))
                results.addElement(child);
        }

        return results;
    }

    /**
     * Returns the first entry of findChildrenByAttribute(path, attributeName, attributeValue),
     * or null if there is none.
     * @param path the unix-like path to the children to test.
     * @param attributeName the name of the attribute to test.
     * @param attributeValue the value of the attribute to test.
     */

    public XMLObject findChildByAttribute(String path, String attributeName, String attributeValue) {
        Vector matches = findChildrenByAttribute(path, attributeName, attributeValue);
        int matchCount = matches.size();
        return (matchCount == 0) ? null : (XMLObject)matches.elementAt(0);
    }

    /**
     * Adds a child to the element found at the unix-like <i>keyPath</i> arg.
     * @param keyPath the unix-like path to the target parent to insert into.
     * @param child the child to add.
     * @param makeIfInexistent if set to true, missing elements along the path are created.
     */

    public void addChildAt(String keyPath, XMLObject child, boolean makeIfInexistent) {
        XMLObject theChild = findChild(keyPath, makeIfInexistent);
        if (theChild == null)
            return;

        // we have a parent to insert the child into.
        theChild.addChild(child);
    }
    
    /**
     * Removes the first occurrence of <i>child</i> from the receiver's direct children.
     */

    
    public void removeChild(XMLObject child) {
        getChildren().removeElement(child);
    }
    
    /**
     * Removes all children of the receiver.
     */

    public void removeAllChildren() {
        getChildren().removeAllElements();
    }
    
    /**
     * Removes all direct children of the receiver having a name equal to <i>name</i>.
     */

    public void removeChildrenNamed(String name) {
        if (getChildren().size() == 0 || name == null) return;

        // iterate over a separate list, since removal changes the children vector
        Enumeration elements = getChildrenNamed(name).elements();
        while (elements.hasMoreElements()) {
            XMLObject child = (XMLObject)elements.nextElement();
            if (name.equals(child.getName()))
                removeChild(child);
        }
    }

    // returns a list of string names, each denoting a separate child level in a
    // parameter string denoting a unix-like file path.
    private Vector splitPath(String path) {
        String p = path;
        Vector result = new Vector();
        if (p ==  null) return result;

        // trim trailing and preceding slashes
        p = p.trim();
        int len = p.length();
        if (len == 0) return result;

        if (p.charAt(0) == PATH_SEPARATOR) {
            p = p.substring(1, len);
            len = p.length();
            if (len == 0) return result;
        }
        if (p.charAt(len - 1) == PATH_SEPARATOR) {
            p = p.substring(0, len - 1);
            if (p.length() == 0) return result;
        }

        StringTokenizer st = new StringTokenizer(p, String.valueOf(PATH_SEPARATOR), false);
        while (st.hasMoreTokens()) {
            result.addElement(validateName(st.nextToken()));
        }

        return result;
    }
    
    /**
     * Serializes the receiving object and <b>ALL</b> sub-elements as XML,
     * preceded by the XML declaration.
     * @return the XML text.
     */

    public String toXmlString() {
        StringBuffer buff = new StringBuffer();
        buff.append(XML_DECLARATION);
        buff.append(serializeElement());
        return buff.toString();
    }
    
    /**
     * Returns a copy of the receiver, made by parsing its XML representation.
     */
    public XMLObject copy() throws Exception {
        XMLObject val = null;
        String exceptionMessage = null;
        try {
            val = new XMLObject(this.toXmlString());
            return val;
        } catch (Exception x) {
            exceptionMessage =  "Exception while trying to create clone XMLObject.";
            exceptionMessage += "\nNested Exception: " + x;
        }
        throw new Exception(exceptionMessage);
    }

    /**
     * Returns the same text as toXmlString.
     */
    public String toString() {
        return toXmlString();
    }

    // call this method on any element for which it needs an xml representation
    private String serializeElement() {
        StringBuffer result = new StringBuffer();
        result.append(openTag());
        
        // set the content, if necessary
        if (hasText())
            result.append(escapeContent(getContent()));
        
        // add all children
        if (hasChildren()) {
            Enumeration elements = getChildren().elements();
            while (elements.hasMoreElements()) {
                result.append(((XMLObject)elements.nextElement()).serializeElement());
            }
        }
        
        // if this is not an empty object, then do a close tag
        if (!isEmptyElement())
            result.append(closeTag());
        
        return result.toString();
    }
    
    // utilitary method; if the element has a non-null, nonzerolength content value
    private boolean hasText() {
        if (content != null && content.length() > 0)
            return true;
        return false;
    }
    
    // utilitary method; if the element has at least 1 child
    private boolean hasChildren() {
        if (getChildren().size() > 0)
            return true;
        return false;
    }
    
    // utilitary method; if the element contains NO content
    private boolean isEmptyElement() {
        if (!hasText() && !hasChildren())
            return true;
        return false;
    }
    
    // utilitary method; returns the close tag as a String.
    private String closeTag() {
        StringBuffer buff = new StringBuffer();
        buff.append("</");
        buff.append(getName());
        buff.append(">");
        
        return buff.toString();
    }
    
    // utilitary method; returns the open tag as a String
    private String openTag() {
        StringBuffer buff = new StringBuffer();
        buff.append("<");
        buff.append(getName());

        // add the attributes
        Hashtable attrs = getAttributes();
        Enumeration keys = attrs.keys();
        while (keys != null && keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            
            try {
                validateName(key);
            } catch (Exception x) {
                throw new IllegalArgumentException("Illegal attribute name set in attribute dictionary: " + key);
            }
            
            String value = (String)getAttributes().get(key);
            buff.append(" ").append(key).append("=\"");
            if (value != null)
                buff.append(escapeAttribute(value));
            buff.append("\"");
        }
        
        // is this an empty element?  if so, close the tag
        if (isEmptyElement())
            buff.append("/");
        
        buff.append(">");
        return buff.toString();
    }
    
    //---------------------------------------------------------------------------------
    //------------------------------ inner class implementation -----------------------
    //---------------------------------------------------------------------------------
    
    /**
     * Represents a single tag or text value of a parsed XML document.  Contains the
     * information needed by the outer class(XMLObject) to build the element tree.
     */

    public class XMLNode {
        
        //----------------------------- instance variables --------------------------------
        
        private String name;
        private Hashtable attributes;
        private boolean isValue;
        private String valueText;
        private boolean isOpenTag;
        private boolean isCloseTag;
        private boolean isDeclaration = false;
        
        //----------------------------- constructors and init ------------------------------
        
        /**
         * Creates a node either from the text between two tags or from the text
         * inside a tag's brackets.
         * @param data the tag text without its enclosing brackets, or the value text.
         * @param isValueNode true if <i>data</i> is a text value rather than a tag.
         * @throws HttpClientException if the tag data cannot be parsed.
         */

        public XMLNode(String data, boolean isValueNode) throws HttpClientException {
            if (data == null)
                throw new HttpClientException("Null data value supplied to XMLNode constructor.");
            
            isValue = isValueNode;
            
            if (isValue) {
                // valueNode entries: closeTag and open Tag flags set to false.
                valueText = escapeText(data);
                isOpenTag = false;
                isCloseTag = false;
            } else {
                // cleanup args
                String tag = data.trim();
                int len = tag.length();
                if (len == 0)
                    throw new HttpClientException("Empty data value supplied to XMLNode constructor.");
                
                // set openTag and close tag flags
                if (tag.charAt(0) == '/')
                    isOpenTag = false;
                else
                    isOpenTag = true;            // default: entry has begin tag
                if (tag.charAt(len - 1) == '/' || tag.charAt(0) == '/')
                    isCloseTag = true;
                else
                    isCloseTag = false;            // default: entry has no close tag
                
                if (tag.charAt(0) == '/')
                    tag = tag.substring(1, len);
                len = tag.length();
                if (len == 0)
                    throw new HttpClientException("Invalid data value supplied to XMLNode constructor: " + data);
                if (tag.charAt(len - 1) == '/')
                    tag = tag.substring(0, len - 1);
                
                Vector attrParsings = tokenize(tag);
                if (attrParsings.size() == 0)
                    throw new HttpClientException("Invalid data value supplied to XMLNode constructor: " + data);
                
                // set the name
                name = validateName((String)attrParsings.elementAt(0));
                
                // check for declaration name only
                if (name.equalsIgnoreCase("?xml")) {
                    isDeclaration = true;
                    return;
                }
                
                attrParsings.removeElementAt(0);
                
                // check for legal attributes and set attributes now.
                try {
                    parseAttributes(attrParsings);
                } catch (Exception x) {
                    throw new HttpClientException("Invalid data value supplied to XMLNode constructor: "
                                                  + data + "\nNested exception: " + x);
                }

            }
        }

        // initializes the element's Hashtable field with any existing attributes in the element tag.
        private void parseAttributes(Vector vct) throws Exception {
            attributes = new Hashtable();
            Enumeration tokens = vct.elements();
            while (tokens.hasMoreElements()) {
                String nextToken = (String)tokens.nextElement();

                // the attribute name ends at the first equals sign
                int eqIndex = nextToken.indexOf('=');
                int len = nextToken.length();
                if (eqIndex < 1)
                    throw new Exception("Invalid attribute token: " + nextToken);
                String attrName = nextToken.substring(0, eqIndex);
                String value = new String("");

                if (eqIndex < len - 1) {
                    value = nextToken.substring(eqIndex + 1, len);
                    len = value.length();

                    // value must be enclosed in quotes (")
                    if (len < 2)
                        throw new Exception("Invalid attribute token: " + nextToken);
                    if (!value.substring(0, 1).equals("\""))
                        throw new Exception("Invalid attribute token; Expected: \" "  + nextToken);
                    if (!value.substring(len - 1, len).equals("\""))
                        throw new Exception("Invalid attribute token; Expected: \" " + nextToken);

                    value = value.substring(1, len - 1);
                    value = escapeQuotes(value);
                }

                // if same attr name, throw exception
                if (attributes.containsKey(attrName))
                    throw new Exception("Duplicate attribute name: " + attrName);
                attributes.put(attrName, value);
            }
        }

        // splits the tag text at whitespace outside quotes
        private Vector tokenize(String data) throws HttpClientException {
            Vector result = new Vector();
            if (data == null) return result;

            data = data.trim();
            if (data.length() == 0) return result;

            boolean inQuotes = false;

            // lexer loop; find chars by chars, and isolate tokens.
            StringBuffer currToken = new StringBuffer();
            for (int i=0; i < data.length(); i++) {
                char currChar = data.charAt(i);

                // first check for split/token queueing
                if (Character.isWhitespace(currChar) && !inQuotes) {
                    // this is significant of a token object to enqueue, or simply redundant whitespace
                     if (currToken.length() > 0) {
                        result.addElement(currToken.toString().trim());
                        currToken = new StringBuffer();
                     }
                } else {
                    currToken.append(currChar);
                }

                // adjust the inquotes flag
                if (String.valueOf(currChar).equals("\""))
                    inQuotes = (inQuotes) ? false : true;
            }

            if (inQuotes)
                throw new HttpClientException("Expected \" char within attribute data: " + data);

            // enqueue the very last token, if necessary
            if (currToken.length() > 0)
                result.addElement(currToken.toString().trim());

            return result;
        }
        
        //--------------------------------- non-init methods --------------------------------
        
        /**
         * Returns the name of the node.
         */
        public String getName() {
            return name;
        }
        
        /**
         * Returns the attribute collection attached to this node.
         */
        public Hashtable getAttributes() {
            return attributes;
        }
        
        /**
         * Returns true if this node is a text value rather than a tag.
         */
        public boolean isValue() {
            return isValue;
        }
        
        /**
         * Returns the value text of this node, if it is a value node.
         */
        public String getValueText() {
            return valueText;
        }
        
        /**
         * Returns true if this node is an open tag.  For an empty element tag
         * (&lt;element/&gt;), isCloseTag is also true.
         */
        public boolean isOpenTag() {
            return isOpenTag;
        }
        
        /**
         * Returns true if this node is a close tag ('/' followed by name) or an
         * empty element tag (&lt;element/&gt;), in which case isOpenTag is also true.
         */
        public boolean isCloseTag() {
            return isCloseTag;
        }
        
        /**
         * Returns true if this node is the XML declaration (?xml).
         */
        public boolean isDeclaration() {
            return isDeclaration;
        }
        
        /**
         * Returns true if this is a value node whose text is null or only whitespace.
         */
        public boolean isWhitespaceValue() {
            if (!isValue())
                return false;
            if (getValueText() == null)
                return true;
            
            // filter out the characters listed in legalWS (currently none), then trim
            String legalWS = "";
            String raw = getValueText();
            int len = raw.length();
            char currChar;
            StringBuffer temp = new StringBuffer();
            for (int i=0; i<len; i++) {
                currChar = raw.charAt(i);
                if (legalWS.indexOf(currChar) < 0)
                    temp.append(currChar);
            }
            raw = temp.toString();
            if (raw.trim().length() == 0) return true;
            return false;
        }
        
        /**
         * Returns a brief description of the receiver.
         */
        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("");
            buff.append("name: " + name + "\n");
            buff.append("valueNode: " + isValue + "\n");
            buff.append("openTag: " + isOpenTag + "\n");
            buff.append("closeTag: " + isCloseTag + "\n");
            buff.append("isWhiteSpaceValue: " + isWhitespaceValue() + "\n");
            buff.append("<beginValue>" + valueText + "<endValue>\n");
            if (attributes != null)
                buff.append(attributes.toString());
            else
                buff.append("no attributes");
            return buff.toString();
        }
        
    }
    
}
