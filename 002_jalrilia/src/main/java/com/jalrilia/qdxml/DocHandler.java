package com.jalrilia.qdxml;

import java.util.Hashtable;

/** Interface for the handlers of the push-style parser.<p>
 * 
 * The specs of this class's methods may vary depending on the 
 * implementation of the parser used.
 * 
 */
public interface DocHandler{
    /** document-starting cue.<p> 
     * Called before the parser starts reading an xml
     * document.
     */
    void startDocument() throws Exception;
    /** document-end cue.<p> 
     * Called after the parser finishes the last element of an
     * xml document.
     */
    void endDocument() throws Exception;
    /** element-starting cue.<p> 
     * Called right before the parser starts a new element
     * inside a document.
     * @param element the name of the element that the parser is starting to read
     * @param attrList a hashtable containing the key-value pairs of attributes inside the element's
     *        starting tag.
     */
    void startElement(String element, Hashtable attrList) throws Exception;
    /** element-end cue.<p>
     * Called right after the parser finishes a 
     * new element within the document.
     */
    void endElement(String element) throws Exception;
	/** Called every time any text inside the document is read.<p>   
     * The parser does not guarantee that the text is sent in one swoop, so
     * the handler may receive this cue more than once before the end of an element.
     */
    void text(String text) throws Exception;
}
