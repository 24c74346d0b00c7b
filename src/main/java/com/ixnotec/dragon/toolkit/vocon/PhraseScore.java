/*
 * Immutable pair of a phrase and its integer score, fixed at construction.
 */
package com.ixnotec.dragon.toolkit.vocon;

final class PhraseScore {
    final String phrase;
    final int score;
    PhraseScore(String phrase, int score){
        this.phrase = phrase;
        this.score = score;
    }
}
