/*
 * Holds one fixed fragment of editor text together with its item type. For WHITE_SPACE items the
 * stored text is always a single space, whatever text was passed in, so length() reports 1. Null
 * text is rejected only when the type is WORD.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer;

import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;

final class SimpleEditorItem implements EditorItem {
    private String text;
    private EditorItem.Type type;

    public SimpleEditorItem(String text, EditorItem.Type type) throws IllegalArgumentException {
        if ((text == null) && (type == EditorItem.Type.WORD)) {
            throw new IllegalArgumentException("Text cannot be null!");
        }

        this.type = type;
        if (this.type == EditorItem.Type.WHITE_SPACE) {
            this.text = " ";
        } else {
            this.text = text;
        }
    }

    @Override
    public final int length() {
        return text.length();
    }

    @Override
    public final EditorItem.Type getType() {
        return type;
    }

    @Override
    public final String toString() {
        return text;
    }
}
