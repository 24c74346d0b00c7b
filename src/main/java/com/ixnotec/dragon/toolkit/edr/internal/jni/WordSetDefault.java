/*
 * Word-set handle whose native object edr.createWordSetDefault creates, and which holds plain
 * string items. Its lifecycle matches WordSetContact. DefaultWordSetBuilder adds one item per
 * surface form.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class WordSetDefault extends WordSet {
    @Override
    protected void finalize() {
        delete();
    }

    @Override
    public synchronized void delete() {
        super.delete();
    }

    public WordSetDefault() {
        this.javaCMemOwn = false;
        this.javaCPtr = 0;
        edr.createWordSetDefault(this);
    }

    /**
     * Frees any owned set before adopting the new address as owned.
     */
    protected synchronized void setCPtr(long objectAddress) {
        super.delete();
        if (objectAddress != 0) {
            this.javaCPtr = objectAddress;
            this.javaCMemOwn = true;
        }
    }

    /**
     * Frees any owned set, then keeps the new address unowned.
     */
    protected synchronized void setCPtrNotOwn(long objectAddress) {
        super.delete();
        if (objectAddress != 0) {
            this.javaCPtr = objectAddress;
            this.javaCMemOwn = false;
        }
    }

    public EDRReturnCode addItem(String item) {
        return EDRReturnCode.intToEnum(edrJNI.WordSetDefault_addItem(this.javaCPtr, this, item));
    }
}
