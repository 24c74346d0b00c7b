package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

/**
 * Parser for dictation result xml returned by server, using a SimpleContentHandler.
 */
public final class SimpleResultParser extends ResultParser {
    

    public SimpleResultParser(byte[] resultsBuffer) {
        super(resultsBuffer);
    }

    /**
     * Every parse gets a new SimpleContentHandler.
     */
    @Override
    protected final ResultContentHandler createHandler(){
        return new SimpleContentHandler(); 
    }
    
}
