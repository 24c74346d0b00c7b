package com.ixnotec.dragon.toolkit.recognizer;

/**
 * When a recognition result is completed an RecogResult is passed to the 
 * provided callback. An object of this type will contain the word list from a
 * recognition.  The list of Entry objects this class produces will be in descending order
 * from highest score/confidence to lowest score/confidence.
 *
 */
public class RecogResult {
	
	private NbestList<Entry> nbestList;

	
	@SuppressWarnings("unchecked")
	public RecogResult(NbestList<? extends Entry> nbestList) {
		// Read-only list: viewing the entries of a subtype as Entry is safe.
		this.nbestList = (NbestList<Entry>) nbestList;
	}


    /**
     * Access the most likely recognition result.
     * @return the top result entry as a String, or null if 
     * there are no entries.
     */
    public String getTopResult() {
	    // A null list and an empty list both yield null.
	    if (nbestList != null && nbestList.size() != 0) 
	    	return (nbestList.get(0).toString());
	    else
	        return null;
    }
    
    /**
     * Needs at least one entry; unlike getTopResult, it has no empty or null check.
     */
    public int getTopResultConfidence() {
        return nbestList.get(0).getConfidence();
    }
    
    public NbestList<Entry> getNbestList() {
    	return nbestList;
    }
    
    /**
     * Throws if the list passed to the constructor was null.
     */
    public int getChoiceCount() {
    	return nbestList.size();
    }
}
