/*
 * Three-way value stored by Transaction.Options.setDetection under "detectionType".
 */
package com.ixnotec.nmdp.speechkit;

public enum DetectionType {
    None,
    Short,
    Long
}
