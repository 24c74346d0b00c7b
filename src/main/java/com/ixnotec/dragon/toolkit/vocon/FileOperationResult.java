/*
 * Pairs a file name with a SUCCESS or FAILURE outcome, offered through read-only getters.
 */
package com.ixnotec.dragon.toolkit.vocon;

public class FileOperationResult {
    private String fileName;
    private OperationResult operationResult;

    public String getFileName() {
        return this.fileName;
    }

    public OperationResult getOperationResult() {
        return this.operationResult;
    }

    public static enum OperationResult {
        SUCCESS,
        FAILURE;

    }
}
