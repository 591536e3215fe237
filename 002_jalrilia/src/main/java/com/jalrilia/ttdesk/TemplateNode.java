/*
 * Holds one node of a parsed template list. Each constructor fixes nodeType as plain text,
 * keyword, or keyword with a child list. Only the fields for that kind are filled. The others stay
 * null or 0, so callers should check getNodeType before reading them.
 */
package com.jalrilia.ttdesk;

import java.util.ArrayList;

/**
 * This is a node on the linked list (actually an array list) of 
 * template nodes.
 */
class
TemplateNode {
    
    /**
     * The three values nodeType can take, one for each constructor.
     */
    static final int PLAIN_TEXT_NODE = 1;
    static final int KEYWORD_NODE = 2;
    static final int SUBNODE_NODE = 3;
    
    private int nodeType;
    private int keyword;
    private String keywordName;
    private String plainText;
    /**
     * A raw ArrayList, so its element type is not checked. getSubNode hands out this same list
     * rather than a copy.
     */
    private ArrayList subNode;
    
    TemplateNode(final String plainText) {
        nodeType = PLAIN_TEXT_NODE;
        this.plainText = plainText;
    }
    
    TemplateNode(final int keyword, final String keywordName) {
        nodeType = KEYWORD_NODE;
        this.keyword = keyword;
        this.keywordName = keywordName;
    }
    
    TemplateNode(final int keyword, final String keywordName, final ArrayList subNode) {
        nodeType = SUBNODE_NODE;
        this.keyword = keyword;
        this.keywordName = keywordName;
        this.subNode = subNode;
    }
    
    int
    getNodeType() {
        return nodeType;
    }
    
    int
    getKeyword() {
        return keyword;
    }
    
    String
    getKeywordName() {
        return keywordName;
    }
    
    String
    getPlainText() {
        return plainText;
    }
    
    ArrayList
    getSubNode() {
        return subNode;
    }
}
