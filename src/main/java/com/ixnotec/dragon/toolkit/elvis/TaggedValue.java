/*
 * Pairs a text with an int weight; lists of these go to setWordGroups.
 */
package com.ixnotec.dragon.toolkit.elvis;

final class TaggedValue {

    final String text;
    final int weight;

    TaggedValue(final String text, final int weight) {
        this.text = text;
        this.weight = weight;
    }
}
