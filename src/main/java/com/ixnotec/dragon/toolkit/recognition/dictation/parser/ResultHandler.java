/*
 * Turns dictation-result XML into dictation sentences, interpretations and a property map, fed by
 * SAX events. Each opening tag is pushed on a tag stack, with input tags renamed by their type,
 * and getState walks that stack to get a numeric state. That state decides which sentence or field
 * receives timings, text or confidence. Words are created with timing only and get their text
 * later from characters. Word alternatives are buffered by word id and applied when an
 * alternatives element closes, which also picks the current interpretation's root sentence;
 * closing interpretation builds its elements and stores it.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationSentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.TimedWord;
import com.ixnotec.dragon.toolkit.recognition.interpretation.DefaultInterpretation;
import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation;
import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation.Element;
import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation.Element.ElementKind;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ResultHandler extends DefaultHandler implements ResultParser.ResultContentHandler {
    
    /**
     * Holds one slot per space-separated word of a root token, so that markup word positions can
     * be matched to tokens; only the first slot of a multi-word token holds the token and the rest
     * hold null.
     */
    private final class TokenHolder {
        Token token;
        TokenHolder (Token token) { this.token = token; }
    }
    
    /**
     * Turns the current interpretation's root tokens into elements. With fill markup, it walks the
     * markup words by position against the expanded token list, adding slot results at closing
     * tags. Without markup, it adds each token in order. Either way it then stores the
     * interpretation if it has a root, and resets interpretation and markup for the next one.
     */
    private void finishInterpretation() {
    	if (markup != null && interpretation.getRoot() != null) {
    		// build a list of wrapped tokens
    		Sentence root = interpretation.getRoot();
    		ArrayList<TokenHolder> tokens = new ArrayList<TokenHolder>();
    		for (int index = 0; index < root.size(); index++) {
    			Token current = root.tokenAt(index);
    			int start = 1;
    			// Counts the words in the token text, for example "New York" gives 2, which adds
    			// holders [token, null].
    			int length = current.toString().split(" ").length;
    			for (int count = 0; count < length; count++) {
	    			tokens.add(new TokenHolder(start == 1 ? current : null));
	    			start = 0;
    			}
    		}
    		
	    	String slotName = null;
	    	int index = 0;
    		// Example: markup "[city] New York [/city] please" against tokens "New York" and
    		// "please". "[city]" sets the slot name without moving the index. "New" at index 0
    		// adds the token. "York" at index 1 finds null and adds nothing. "[/city]" adds the
    		// slot result. "please" at index 2 adds the second token.
    		for (String tok: markup.split(" ")) {
    			if (tok.startsWith("[") && tok.endsWith("]") && !tok.startsWith("[/")) {
    				// slot opening tag
    				slotName = tok.substring(1, tok.length()-1);    				
    			} else if (tok.startsWith("[/") && tok.endsWith("]")) {
    				// slot closing tag
    				DictationResultImpl result = new DictationResultImpl(slotValues.get(slotName), null);
    				// The slot's collected sentences come from slotValues, which endElement fills
    				// as each slot element closes; a slot name that was never collected gives a
    				// null list.
    				Element e = new Interpretation.Element(ElementKind.DICTATION_RESULT, slotName, result);
    				interpretation.addElement(e);
    				interpretation.addSegment(slotName, result);
    				slotName = null;
    			} else {
    				// A "*" word takes up a position but adds no element.
    				if (!tok.equals("*")) {
	    				Token t = null;
	    				// Markup words past the end of the expanded token list add nothing.
	    				if (index < tokens.size()) {
	    					TokenHolder holder = tokens.get(index);
	    					t = holder.token;
	    				}
	    				if (t != null) {
		    				Element el = new Interpretation.Element(ElementKind.TOKEN, "", t);
		    				interpretation.addElement(el);
	    				}
    				}
    				// Every non-tag word advances the index, "*" included, so markup positions
    				// stay aligned with token word positions.
    				index++;
    			}
    		}
    	}
    	else {
            // Without markup, each root token becomes a TOKEN element with an empty name, in
            // sentence order.
            Sentence root = interpretation.getRoot();
            if (root != null) {
                for(int i = 0; i < root.size(); i++) {
                    Token tok = root.tokenAt(i);
                    Element el = new Interpretation.Element(ElementKind.TOKEN, "", tok);
                    interpretation.addElement(el);
                }
            }
        }

        // An interpretation whose alternatives block never set a root is dropped.
        if(interpretation.getRoot() != null)
            interpretations.add(interpretation);
        interpretation = null;
        markup = null;
    }

    /**
     * Adds a word with empty text and the parsed start, end and confidence. Its text is filled in
     * later by setLastWord, from characters. The sentence is cast to DictationSentence. Values
     * that do not parse raise NumberFormatException rather than SAXException.
     */
    private static void addTiming(Sentence sentence, Attributes attributes) throws SAXException{
        if(attributes.getLength() < 3)
            throw new SAXException("sentences is empty or attributes is missing in createWord!");
        
        long start = Long.parseLong(attributes.getValue("start"));
        long end = Long.parseLong(attributes.getValue("end"));
        double confidence = Double.parseDouble(attributes.getValue("confidence"));
        
        // add them to sentence for now. Some of the contents of the dictation word is unknown at this time
        TimedWord tw = new TimedWord("", start, end, confidence);
        DictationSentence ds = (DictationSentence) sentence;
        ds.addWord(tw);
    }
    
    /**
     * Sets the text of the most recently added word, which is the one the enclosing word element's
     * startElement created.
     */
    private static void setLastWord(Sentence sentence, String word) throws SAXException {
        if(sentence.size() == 0)
            throw new SAXException("sentence is empty in setWord!");
        ((TimedWord) sentence.tokenAt(sentence.size() - 1)).setText(word);
    }
    
    /**
     * Applies buffered alternatives to the post-ITN sentence. Each key is a word position passed
     * to tokenAt. Type "homophone" goes to addHomophone, and any other type becomes a spoken form
     * under that type name. It fails if alternatives were collected but no post-ITN sentence
     * exists, and it clears the buffer so the next alternatives block starts empty.
     */
    private void applyWordAlternatives() throws SAXException {
        
        // check if something got written on the word alternatives  
        if(wordAlternatives.size() == 0)
            return;
        
        // check if there was any sentence to add word Alternatives to
        if(postItnSentence == null)
            throw new SAXException("There is no Post-ITN sentence in current context for word alternatives");
        
        // iterate through the hashtable and set all the alternatives properly
        for(Map.Entry<Integer, Hashtable<String, List<String>>> entry : wordAlternatives.entrySet()) {
            // The wordId from the XML is used directly as the token position, so it must be within
            // the post-ITN sentence's size.
            Token token = postItnSentence.tokenAt(entry.getKey());
            TimedWord timedToken = (TimedWord) token;
            Hashtable<String, List<String>> alternData = entry.getValue();
            
            // iterate through types (e.g. homophone) and the actual alternatives
            for(Map.Entry<String, List<String>> alternEntry : alternData.entrySet()) {
                String type = alternEntry.getKey();
                List<String> alternatives = alternEntry.getValue();
                
                for(String alternative : alternatives) {
                    if(type.equals("homophone"))
                        timedToken.addHomophone(alternative); 
                    else
                        timedToken.addSpokenForm(type, alternative);
                }
            }
        }
        
        // clear out all the word alternative values once done so they can be used again
        wordAlternatives.clear();
    }  
    
    /* ************************************************ */
    /* Parsing state collected from the SAX events      */
    /* ************************************************ */
    private Stack<String> tags = new Stack<String>();
    /**
     * One root sentence per closed alternatives block; it is handed to DictationResultImpl by
     * getResult, and set to null when a closing tag does not match the stack.
     */
    private ArrayList<DictationSentence> alternatives = new ArrayList<DictationSentence>();
    /**
     * Text of audio statistics elements keyed by tag name; it is passed to both the dictation
     * result and the interpretation list.
     */
    private Map<String, String> properties = new HashMap<String, String>();	
    private DictationSentence literalSentence = null;
    private DictationSentence postItnSentence = null;
    private DictationSentence preItnSentence = null;
    /**
     * Set from an interpretation's confidence attribute and copied into each new sentence; it is
     * reset to 0 when a slot or an alternatives block closes.
     */
    private double confidence = 0;	// confidence score of parse
    /**
     * Slot name to the sentences collected for it, in document order; finishInterpretation reads
     * it at closing markup tags.
     */
    private HashMap<String, ArrayList<DictationSentence>> slotValues = new HashMap<String, ArrayList<DictationSentence>>();
    private List<DefaultInterpretation> interpretations = new ArrayList<DefaultInterpretation>();
    /**
     * Created when an interpretation opens and cleared by finishInterpretation; intermediate steps
     * such as setRoot, setRuleName and addSegment assume it exists.
     */
    private DefaultInterpretation interpretation = null;
    /**
     * Only non-null inside a slot element that has a non-empty name.
     */
    private DictationSentence slotSentence = null;
    private String slotName = null;
    /**
     * Text of a fill element inside details; its presence switches finishInterpretation to markup
     * alignment.
     */
    private String markup = null;
    /**
     * Cleared at every opening and closing tag, so it only holds text since the most recent tag.
     */
    private final StringBuffer textBuffer = new StringBuffer();
    
    // those are to keep track of the tags that we are parsing in a details element
    private String elementName = null;
    /**
     * Name, text and confidence of the current element inside details, turned into a segment when
     * that element closes.
     */
    private String detailsText = null;
    private double slotConfidence = 0;
    
    // variables used in the xml called "word_alternatives"
    private Hashtable<Integer, Hashtable<String, List<String>>> wordAlternatives = new Hashtable<Integer, Hashtable<String, List<String>>>();
    /**
     * Fields of the word_alternative being parsed, reset after it is stored.
     */
    private int wordId = 0;
    private String alternativeType = null;
    private String alternativeText = null;
    
    
    /* ************************************************ */
    /* getState									        */
    /* This method does the state machine of the		*/
    /* ResultHandler Class. It tell us what state the	*/
    /* application is in at the given time in the XML   */
    /* If this code is called when an event is being 	*/
    /* fired by the XML it tells us what type of event 	*/
    /* is based on the open tags of it			        */
    /* ************************************************ */
    private int getState(){
        // States are 0 outside result, 1 in result, 3 in interpretation, 4 in literal timings or
        // alternatives, 5 and 6 in post-ITN and pre-ITN input, 7, 8 and 9 in their words, 16 and
        // 17 in meaning fillers and slot, 18 in a slot word, 19 in SLOT_TYPE, 20 in details, 21 in
        // fill, and 22 in word_alternatives. Example: [result, interpretation, alternatives,
        // input_postItn, word] steps 1, 3, 4, 5, 8. Tags that match no rule leave the state
        // unchanged.
        int state = 0; 
        
        for (int i = 0; i < tags.size(); i++){
   
           if (tags.get(i).equals("result"))  
              state = 1;
           else if (state == 1 && tags.get(i).equals("NSS_Audio_Statistics")) {
              // Audio statistics give state 2 only when the current tag is a direct child of
              // NSS_Audio_Statistics; otherwise the walk continues.
              if (i == tags.size() - 2)
                 return 2;
           }
           else if (state ==  1 && tags.get(i).equals("interpretation"))
              state = 3;
           else if (state == 3 && tags.get(i).equals("SWI_literalTimings"))
              state = 4; 
           else if (state == 3 && tags.get(i).equals("alternatives"))
              state = 4;
           else if (state == 3 && tags.get(i).equals("SWI_meaning_fillers"))
               state = 16;
           else if (state == 16 && tags.get(i).equals("slot"))
               state = 17;
           else if (state == 4 && tags.get(i).equals("word"))
              state = 7;
           else if ((state == 4 || state == 16) && tags.get(i).equals("input_postItn"))
              state = 5;
           else if (state == 5 && tags.get(i).equals("word"))
              state = 8;
           else if (state == 5 && tags.get(i).equals("word_alternatives"))
              state = 22;
           else if ((state == 4 || state == 16) && tags.get(i).equals("input_preItn"))
              state = 6;
           else if (state == 6 && tags.get(i).equals("word"))
              state = 9;
           else if (state == 17 && tags.get(i).equals("word"))
              state = 18;
           else if (state == 3 && tags.get(i).equals("SLOT_TYPE"))
               state = 19;
           else if (state == 3 && tags.get(i).equals("details"))
                state = 20;
           else if (state == 20 && tags.get(i).equals("fill"))
               state = 21;
        }
        
        return state;
    }
    
    /* ************************************************ */
    /* startElement						                */
    /* This method is called every time an open element */
    /* is found										    */
    /* ************************************************ */
    @Override
    public final void startElement(final String uri, final String name, final String qName, final Attributes attrs) throws SAXException{
        String openTag = name;
        // Clears the buffer so characters sees only text inside this element.
        textBuffer.setLength(0);
        
        // Result must be the outermost element, since getState only starts counting from it.
        if (name.equals("result")){
           if (tags.size() != 0)
               throw new SAXException("StartElement> Found result but it is not the first token.");
        }
        else if (name.equals("interpretation")){
            // Without a confidence attribute, the previous value is kept.
            if(attrs.getLength() > 0 && attrs.getValue("confidence") != null)
                confidence = Double.parseDouble(attrs.getValue("confidence"));
            
            interpretation = new DefaultInterpretation(confidence);
        }
        else if (name.equals("SWI_literalTimings")){
            literalSentence = new DictationSentence();
            literalSentence.setConfidence(confidence);
        }
        else if (name.equals("word_alternative")){
            // The state is computed before this tag is pushed, so 22 means the parent chain ends
            // in word_alternatives under post-ITN input.
            if (22 == this.getState()){
                if(tags.isEmpty() || tags.peek().equals("word_alternatives") == false)
                    throw new SAXException("StartElement> The word_alternative token was found without a word_alternatives being opened before.");
                
                // The extra push, together with the usual push at the end of this method, leaves
                // two entries. endElement's first pop removes one, and its word_alternative
                // handling checks and pops the other.
                tags.push("word_alternative");
                
                String strWordId    = attrs.getValue("wordId");
                String strType      = attrs.getValue("type");
                
                if(strWordId == null)
                    throw new SAXException("StartElement> There is no wordId associated with this word_alternative.");
                if(strType == null)
                    throw new SAXException("StartElement> There is no type associated with this word_alternative.");
                
                try{
                    wordId = Integer.parseInt(strWordId);
                    alternativeType = strType;
                }
                catch(NumberFormatException e){
                    throw new SAXException("StartElement> Could not parse the wordId : " + strWordId, e); 
                }
            }
        }
        else if (name.equals("input")){
            // Renaming the tag by type lets getState tell post-ITN from pre-ITN input. Each input
            // starts a new sentence carrying the current interpretation confidence.
            if(attrs.getLength() > 0 && attrs.getValue("type") != null){
	     	    if(attrs.getValue("type").equals("post-itn")){
	     		    openTag = "input_postItn";
	     		    postItnSentence = new DictationSentence();
                    postItnSentence.setConfidence(confidence);
	     		}
	     		else if(attrs.getValue("type").equals("pre-itn")){
	     		    openTag = "input_preItn";
	     		    preItnSentence = new DictationSentence();
                    preItnSentence.setConfidence(confidence);
	     		}
	     		// Inside a slot, the input's own confidence attribute becomes the slot sentence's
	     		// confidence.
	     		if(slotSentence != null) {
	     			double inputConfidence = Double.parseDouble(attrs.getValue("confidence"));
	     			slotSentence.setConfidence(inputConfidence);
	     		}
	     	}
        }
        else if (name.equals("word")){
            // The state reflects the parent, since word is not pushed yet, and it selects the
            // sentence that receives the timed word.
            if (this.getState() == 4)
                addTiming(literalSentence, attrs);
            else if (this.getState() == 5)
                addTiming(postItnSentence, attrs);
            else if (this.getState() == 6)
                addTiming(preItnSentence, attrs);
            else if (this.getState() == 17)
                addTiming(slotSentence, attrs);
        } else if (name.equals("slot")) {
        	int attrsLength = attrs.getLength();
        	String attrSlotName = attrs.getValue("name");
        	
        	// A slot without a non-empty name collects nothing, so its words are ignored in state
        	// 17.
        	if (attrsLength > 0 && attrSlotName != null && !attrSlotName.equals("")) {
        		slotName = attrSlotName;
        		slotSentence = new DictationSentence();
        	}
        }
        
        // parsing the tags of an element with our XML
        if (this.getState() == 20){
            elementName = name;

            if (attrs.getLength() > 0 && attrs.getValue("confidence") != null)
                slotConfidence = Double.parseDouble(attrs.getValue("confidence"));
         }

        // The tag is pushed last, so every state check above sees only the parent chain.
        tags.push(openTag);
    }
    
    /* ************************************************ */
    /* endElement						                */
    /* This method is called every time a closing 	    */
    /* element is found									*/
    /* ************************************************ */
    @Override
    public final void endElement(final String uri, final String name, final String qName) throws SAXException{
    	String openTag;
    	textBuffer.setLength(0);
    	
        // Renamed input tags are mapped back to "input" so they compare equal to the closing tag's
        // name.
        if ((openTag = tags.pop()).equals("input_postItn"))
        	openTag = "input";
        else if (openTag.equals("input_preItn"))
        	openTag = "input";
        
        // check that what we found in the XML corresponds with what is expect give what we parsed before
        if (!openTag.equals(name)){
            // On a mismatch, the collected alternatives and properties are discarded and no
            // closing work is done for this tag.
            alternatives 	= null;
            properties 		= null;
            return;
        }
        else{
        	// Slot sentences are appended under their name, so repeated slots with one name keep
        	// document order.
        	if (name.equals("slot")) {
        		if (slotName != null && slotSentence != null) {
	        		ArrayList<DictationSentence> values;
	        		if(!slotValues.containsKey(slotName)) {
	        			values = new ArrayList<DictationSentence>();
	        			slotValues.put(slotName, values);
	        		} else {
	        			values = slotValues.get(slotName);
	        		}
	        		values.add(slotSentence);
        		}
        		slotName = null;
        		slotSentence = null;
        		confidence = 0;
        	}
        	
            if (name.equals("interpretation"))
                finishInterpretation();

	        // Alternatives are applied before the sentences are cleared, because they index the
	        // post-ITN sentence. The root prefers post-ITN, then literal timings, then pre-ITN, so
	        // a block holding literal timings and post-ITN input uses the post-ITN sentence.
	        if (name.equals("alternatives")){
	            applyWordAlternatives();
	            DictationSentence ds = null;
	            if (postItnSentence != null)
	                ds = postItnSentence;
	            else if (literalSentence != null)
	                ds = literalSentence;
	            else if (preItnSentence != null)
	                ds = preItnSentence;
	            
	            interpretation.setRoot(ds);
	            alternatives.add(ds);
	            
	            literalSentence = null;
	            postItnSentence = null;
	            preItnSentence 	= null;
                confidence		= 0;
	        }
	        
	        // parsing the tags of an element with our XML (collect the parsed string elements in our object)
            if (this.getState() == 20)
	            interpretation.addSegment(elementName, detailsText, slotConfidence);
            
            if (name.equals("word_alternative")){
                // This checks the second entry pushed when the word_alternative opened.
                if (tags.isEmpty() || tags.peek() != "word_alternative")
                    throw new SAXException("End Element> The top of the stack does not contain the token word_alternative");
                
                if (alternativeText == null)
                    throw new SAXException("Did not get any character from word");
                
                // Alternatives are grouped by word id, then by type, keeping document order within
                // each list.
                Hashtable<String, List<String>> alternativeEntry = wordAlternatives.get(wordId);
                List<String> words;
                if(alternativeEntry == null){
                    alternativeEntry = new Hashtable<String, List<String>>();
                    wordAlternatives.put(wordId, alternativeEntry);
                }
                
                // get the list of alternatives for this type, or create one if needed
                if((words = alternativeEntry.get(alternativeType)) == null){
                    words = new LinkedList<String>();
                    alternativeEntry.put(alternativeType, words);
                }
                
                // store the alternative text
                words.add(alternativeText);
                
                // clean
                wordId              = 0;
                alternativeType     = null;
                alternativeText     = null;
                // Removes the second word_alternative entry, so the stack matches the XML again.
                tags.pop();
            }
	    }
    }
    
    /* ************************************************ */
    /* Characters						                */
    /* This method is called every time a word/id is 	*/
    /* found											*/
    /* ************************************************ */
    @Override
    public final void characters(final char[] ch, final int start, final int length) throws SAXException{
        
        // fill in the text for the buffer
        StringBuffer buffer = textBuffer;
        // The parser may split text into several calls; since the buffer accumulates, each setter
        // below receives the full text read so far, and later calls overwrite earlier partial
        // values.
        buffer.append(ch, start, length);
        
        int state = this.getState();
        if (state == 2){
        	String lastTag = tags.peek();
        	
        	// InputAudioLength is stored both under "IAL" and under its own tag name.
        	if (lastTag.equals("InputAudioLength")){
        		properties.put("IAL", new String(buffer));
        	}
        	
        	properties.put(lastTag, new String(buffer));
        }
        else if (state == 7)  // literal timings
            setLastWord(literalSentence, new String(buffer));
        else if (state == 8)  // post-itn timings
            setLastWord(postItnSentence, new String(buffer));
        else if (state == 9)  // pre-itn timings
            setLastWord(preItnSentence, new String(buffer));
        else if (state == 18) // slot fill word timings
        {
        	if (slotSentence != null)
        		setLastWord(slotSentence, new String(buffer));
        }
        else if (state == 19)
            interpretation.setRuleName(new String(buffer));
        else if (state == 21) // text of slot fill
        {
        	// Fill text is kept as markup for finishInterpretation and as details text for the
        	// segment added when fill closes.
        	markup = new String(buffer);
        	detailsText = new String(buffer);
        }
        else if (state == 20) // text of details
            detailsText = new String(buffer);
        else if (state == 22){  // text of word_alternative
            alternativeText = new String(buffer);
        }
    }
    
    // ------------------------------------------------------
    // Implementation of ResultContentHandler
    // ------------------------------------------------------
    /**
     * Get a result holding the current found values of the xml.
     * @return the dictation result based on the content of the parsed xml.
     */
    public final DictationResultImpl getResult() {
        // Wraps the fields as they stand, so it should be called after parsing ends.
        return new DictationResultImpl(this.alternatives, this.properties);
    }
        
    /* ************************************************ */
    /* ResultHandler.getRecognitionResult				*/
    /* This function returns the collected				*/
    /* interpretations, or null if there are none		*/
    /* ************************************************ */
    @Override
    public final InterpretationList getRecognitionResult(){
        
        // Returns null rather than an empty list when no interpretation had a root.
        if (interpretations != null && interpretations.size() > 0)
           return  new InterpretationList(interpretations, this.properties);
        
        return null;
    }
}
