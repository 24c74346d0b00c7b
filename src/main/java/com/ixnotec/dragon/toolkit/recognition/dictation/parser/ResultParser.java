package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationList;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parser for dictation result xml returned by server. SAX errors are not thrown
 * but stored, and can be read with getError().
 * 
 * parse will throw IOException in case the buffer could not be read.
 *
 */
public abstract class ResultParser implements Parser {

    
    // ------------------------------------------------------
    // Interface of ResultParser
    // ------------------------------------------------------  
    /**
     * Parses the buffer with SAX parser.
     */
    public final void parse() throws IOException {
        try {
        	// This system property is process-wide; XMLReaderFactory reads it to choose the driver
        	// class.
        	System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            InputStream stream = new ByteArrayInputStream(data);
            InputSource input = new InputSource(stream);
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // A new handler per call, so state never carries over between parses.
            ResultContentHandler handler = createHandler();
            reader.setContentHandler(handler);
            reader.parse(input);
            // Results are read only after a complete parse. On SAXException the message is stored
            // and both results keep their earlier values. IOException propagates to the caller.
            result = handler.getResult();
            recognition = handler.getRecognitionResult();
        } catch (SAXException e) {
            this.errorMessage = e.getMessage();
            return;
        }
    }
    
    /**
     * @return	dictation result
     */
    public final DictationResultImpl getResult() { return this.result; }
    
    public final InterpretationList getRecognitionResult() { return this.recognition; }
    
    public final String getError() { return this.errorMessage; }
    
    /**
     * False before a successful parse, after a failed first parse, or when the result is empty.
     */
    public final boolean hasResult() { 
    	return (result != null && result.size() > 0);
    }
    
    // ------------------------------------------------------
    // private
    // ------------------------------------------------------
    private byte[] data;
    private DictationResultImpl result;
    private InterpretationList recognition;
    private String errorMessage;
    
    protected abstract ResultContentHandler createHandler();
    
    /**
     * Stores the result buffer.
     * @param resultsBuffer Input unprocessed data.
     */
    public ResultParser(byte[] resultsBuffer) {
    	// getError stays non-null until a parse fails.
    	this.errorMessage = "";
        if(resultsBuffer == null)
            throw new IllegalArgumentException("Buffer cannot be null");
        // The array is stored as given, not copied.
        this.data = resultsBuffer;
    }
    
    /**
     * After parsing, the parser reads both results from the handler.
     */
    public interface ResultContentHandler extends ContentHandler {
        public abstract DictationResultImpl getResult();
        public abstract InterpretationList getRecognitionResult();
    }
}
