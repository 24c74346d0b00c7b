/*
 * Holds one recognition result. The constructor that takes a native StringArray copies every
 * choice string into a Java list, while the no-argument constructor builds an end-of-recognition
 * marker with no choices. getChoiceAtIndex throws IndexOutOfBoundsException outside 0 to
 * getChoiceCount() - 1, as ArrayList.get does.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrResult;
import com.ixnotec.dragon.toolkit.edr.internal.jni.MutableInteger;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringArray;

import java.util.ArrayList;

public final class RecognitionResultImpl extends EdrResult {
    private ArrayList<String> choices = new ArrayList<String>();
    private final boolean endOfRecognition;

    public RecognitionResultImpl(StringArray choicesArray) {
        MutableInteger numItems = new MutableInteger();
        choicesArray.getSize(numItems);
        for (int i = 0; i < numItems.getValue(); i++) {
            StringBuffer item = new StringBuffer();
            choicesArray.getStringAtIndex(i, item);
            this.choices.add(item.toString());
        }
        this.endOfRecognition = false;
    }

    public RecognitionResultImpl() {
        this.endOfRecognition = true;
    }

    @Override
    public final int getChoiceCount() {
        return this.choices.size();
    }

    @Override
    public final String getChoiceAtIndex(int index) throws IndexOutOfBoundsException {
        return this.choices.get(index);
    }

    @Override
    public final boolean isAtEndOfRecognition() {
        return this.endOfRecognition;
    }
}
