package com.ixnotec.dragon.toolkit.recognizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;

import java.util.List;

/**
 * An interface for all recognizer types.
 *
 */
public interface IRecognizer {
    
    /**
     * Receives the outcome of startLocalRecognition through onResult or onError.
     */
    public interface ResultListener {
        
        void onResult(RecogResult result);
        
        void onError(RecogError error);
    }
    
    public interface InitializeListener {
        
        /**
         * The recognizer is passed back so one listener can serve several recognizers; success
         * reports whether loading worked.
         */
        public void onLoaded(IRecognizer recognizer, boolean success);
        
    }
    
    public interface ReleaseListener {
        
        public void onReleased(IRecognizer recognizer);
        
    }
    
    /**
     * buffer supplies the audio; evtListener gets speech detection events; listener gets the
     * result or error.
     */
    public void startLocalRecognition(AudioSource<AudioChunk> buffer,  SpeechDetectionListener evtListener, ResultListener listener);
    
    public void stopLocalRecognition();
    
    public void cancelLocalRecognition();
       
    /**
     * Variant whose listener's onReleased receives the recognizer being released.
     */
    public void release(ReleaseListener listener);
    
    public void release();

    /**
     * Retrieves a List of the NMT models this recognizer can support.
     * 
     * @return a List of the available language models
     */
    public List<LangModelInfo> getAvailableModels();

    /**
     * Retrieves a List of the NMT models this recognizer can support for the indicated NMTLanguage.
     * 
     * @param language the language of the requested models
     * @return a List of the available language models
     */
    public List<LangModelInfo> getAvailableModels(NMTLanguage language);

    /**
     * Retrieves a List of the NMT models this recognizer can support for the indicated sample frequency.
     * 
     * @param frequencyHz the sample frequency (in Hz) of the requested models
     * @return a List of the available language models
     */
    public List<LangModelInfo> getAvailableModels(int frequencyHz);

    
}
