/*
 * Wraps a list of alternatives for indexed access, holding the given list by reference.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer;

import com.ixnotec.dragon.toolkit.recognition.dictation.Alternative;
import com.ixnotec.dragon.toolkit.recognition.dictation.Alternatives;

import java.util.ArrayList;

final class AlternativesImpl implements Alternatives {
	private ArrayList<Alternative> alternatives;
	
	public AlternativesImpl(ArrayList<Alternative> sentences) {
		this.alternatives = sentences;
	}

	@Override
	public final Alternative getAlternativeAt(int i) {
		// The index is not checked here, so an out-of-range value throws IndexOutOfBoundsException
		// from the list.
		return this.alternatives.get(i);
	}

	@Override
	public final int size() {
		return this.alternatives.size();
	}
}
