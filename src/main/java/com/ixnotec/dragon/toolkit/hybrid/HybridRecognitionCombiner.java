package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;

/**
 * Combines local and remote recognition results.
 *
 */
public class HybridRecognitionCombiner implements InterpretedRecognitionCombiner {
	/**
	 * Constructor
	 */
	public HybridRecognitionCombiner() {
	}

    @Override
	public InterpretedRecognition combine(InterpretedRecognition local, InterpretedRecognition remote) throws InterpretException {
	    if ((local == null || local.getChoiceCount() == 0) && (remote == null || remote.getChoiceCount() == 0)) {
	        throw new InterpretException("No results to combine");
	    } else if (local == null || local.getChoiceCount() == 0) {
	        // If there's no local results, just return the remote ones
	        return remote;
	    } else if (remote == null || remote.getChoiceCount() == 0) {
	        // If there's no remote results, just return the local ones
	        return local;
	    } else {
    		final InterpretedRecognition combined = new InterpretedRecognition();

    		// Keeps at most 10 combined choices, taking local choices in order. Choices that
    		// resolve to null are skipped.
    		for( int i=0; i<local.getChoiceCount() && combined.getChoiceCount() < 10; i++ ) {
    			final InterpretedRecognition.Choice localChoice = local.getChoice( i );

    			final InterpretedRecognition.Choice combinedChoice = localChoice.resolveUnrecognizedPhrases( remote, true );

           		if( combinedChoice != null ) {
           			combined.addChoice( combinedChoice.toString(), combinedChoice.getRecognitionType(), combinedChoice.getScore(), combinedChoice.getPhrases(), combinedChoice.getExtra() );
           		}
    		}
    		
    		if (combined.getChoiceCount() == 0) {
    		    //Just return local if there's nothing to combine
    		    return local;
    		} else {
        		return combined;    		    
    		}
	    }
	}
}
