package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

/**
 * Parser for dictation result xml returned by server, using a ResultHandler.
 */
public final class SimpleResultParser extends ResultParser {
    

    public SimpleResultParser(byte[] resultsBuffer) {
        super(resultsBuffer);
    }

    /**
     * Every parse gets a new ResultHandler.
     */
    @Override
    protected final ResultContentHandler createHandler(){
        return new ResultHandler(); 
    }
    
}
