package com.ixnotec.dragon.toolkit.oem.platform;

/**
 * Read-only description of a request: name, label, summary, detail and language code.
 */
public interface RequestInfo {

    /**
     * Returns the name of the request.
     * 
     * @return the name of the request.
     */
    String getName();

    /**
     * Returns the label of the request.
     * 
     * @return the label of the request.
     */
    String getLabel();

    /**
     * Returns a description of this request.
     * 
     * @return the summary of the request.
     */
    String getSummary();

    /**
     * Returns a more detailed description of this request.
     * 
     * @return the detail of the request.
     */
    String getDetail();

    /**
     * Returns the language code of the request.
     * 
     * @return the language code for the request.
     */
    String getCode();

}
