/*
 * Word-set handle whose native object edr.createWordSetContact creates, and which adds contacts
 * with name parts. It adds finalize so that an undeleted owned set is freed at garbage collection.
 * ContactWordSetBuilder fills it with the names it reads from a contact list.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class WordSetContact extends WordSet {
    @Override
    protected void finalize() {
        delete();
    }

    @Override
    public synchronized void delete() {
        super.delete();
    }

    public WordSetContact() {
        this.javaCMemOwn = false;
        this.javaCPtr = 0;
        edr.createWordSetContact(this);
    }

    /**
     * Releases any owned set through the base delete before taking the new address as owned.
     */
    protected synchronized void setCPtr(long objectAddress) {
        super.delete();
        if (objectAddress != 0) {
            this.javaCPtr = objectAddress;
            this.javaCMemOwn = true;
        }
    }

    /**
     * Releases any owned set, then stores the new address without ownership.
     */
    protected synchronized void setCPtrNotOwn(long objectAddress) {
        super.delete();
        if (objectAddress != 0) {
            this.javaCPtr = objectAddress;
            this.javaCMemOwn = false;
        }
    }

    /**
     * The full name and its parts are passed separately, so callers decide how the full name is
     * formatted.
     */
    public EDRReturnCode addContact(String fullName, String firstName, String lastName, String middleName, String additionalInfo) {
        return EDRReturnCode.intToEnum(edrJNI.WordSetContact_addContact(this.javaCPtr, this, fullName, firstName, lastName, middleName, additionalInfo));
    }
}
