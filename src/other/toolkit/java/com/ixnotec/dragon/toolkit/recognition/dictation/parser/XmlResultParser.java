/*
 * Parses a byte buffer of recognition XML through SAX and leaves building the results to a handler
 * supplied by the subclass. The constructor only stores the buffer. parse runs an XMLReader with a
 * handler from createHandler, then copies that handler's results and metadata into fields, which
 * the getters simply return. Until parse completes, results and metadata are null and hasResults
 * is false. On a SAX error those fields keep their earlier values and the message is stored
 * instead.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import com.ixnotec.dragon.toolkit.recognition.info.RecognitionInfo;
import com.ixnotec.dragon.toolkit.recognition.dictation.result.DictationResults;

/** 
 * Base class for XML-based recognition result parsers. Handles the XML parsing 
 * and SAX interface.  
 * Subclasses are responsible for creating the ContentHandler to use with the 
 * XMLReader, and for returning the results at the end of parsing.
 */
abstract public class XmlResultParser implements ResultParser {

    /**
     * Called on every parse, so each run gets a fresh handler.
     */
    abstract protected ResultHandler createHandler();

    /** Interface for handlers used with parsing recognition result XML.
     */
    public interface ResultHandler extends ContentHandler {
        public DictationResults getResults();
        public RecognitionInfo getMetadata();
    }

    private byte[] xmlData;
    private DictationResults results;
    private RecognitionInfo metadata;
    private String errorMessage;

    public XmlResultParser(byte[] xmlBuffer) {
        // An empty message means no error has been recorded.
        errorMessage = "";
        if (xmlBuffer == null)
            throw new IllegalArgumentException("Buffer cannot be null");

        xmlData = xmlBuffer;
    }

    @Override
    public final void parse() throws IOException {
        try {
            // Sets a JVM-wide property that makes XMLReaderFactory load the xmlpull SAX2 driver,
            // which also affects other factory readers in the process.
            System.setProperty("org.xml.sax.driver", 
                               "org.xmlpull.v1.sax2.Driver");

            InputSource is = new InputSource(new ByteArrayInputStream(xmlData));            
            XMLReader reader = XMLReaderFactory.createXMLReader();
            ResultHandler handler = createHandler();
            reader.setContentHandler(handler);
            reader.parse(is);
            // Reached only when reader.parse returns normally, so a failed parse never overwrites
            // earlier results.
            results = handler.getResults();
            metadata = handler.getMetadata();
        } catch (SAXException e) {
            // Only SAX errors are caught here; an IOException from reading passes out of parse.
            errorMessage = e.getMessage();
        }                
    }

    @Override
    public final DictationResults getResults() {
        return results;
    }

    public final RecognitionInfo getMetadata() {
        return metadata;
    }
    
    @Override
    public final String getErrorMessage() {
        return errorMessage; 
    }

    @Override
    public final boolean hasResults() {
        // A result list with no entries counts as no results.
        return (results!=null) && (results.size() > 0);
    }
}
