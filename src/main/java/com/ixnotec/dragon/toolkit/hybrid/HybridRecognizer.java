package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;

/**
 * The HybridRecognizer performs recognition with a local engine (ElvisRecognizer or VoconRecognizer)
 * together with CloudServices.
 * <p>
 * To use the HybridRecognizer class, an application must first create an instance using one of the static
 * <em>createHybridRecognizer</em> methods, and then call one of the <em>startRecognition</em> methods.
 * @see com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer
 * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer
 * @see com.ixnotec.dragon.toolkit.hybrid.HybridRecognitionResult
 * 
 */
public abstract class HybridRecognizer {
	/**
	 * Applications implement this listener in order to be notified of the outcome of the
	 * recognition.
	 */
	public interface Listener extends SpeechDetectionListener {
		/**
		 * Indicates that the recognition has been completed successfully.
		 * 
		 * @param result An instance of a HybridRecognitionResult.
		 * @see HybridRecognitionResult
		 */
		public void onResult(HybridRecognitionResult result);

		/**
		 * Indicates that an error occurred during recognition.
		 * @param error An instance of the HybridRecognitionError. 
		 * @see HybridRecognitionError
		 */
		public void onError(HybridRecognitionError error);
	}

	/**
     * Starts a recognition using the default interpreters.
     *
     * @param audioSource the audio source used by the recognition
     * @param scenario the scenario to be used by both the local and remote recognition engines.
     * @param listener the listener object you want called for the returning results.
     */	
	public abstract void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, HybridRecognizer.Listener listener);

	/**
	 * Starts a recognition, specifying the interpreter for the local recognition engine.
	 *
	 * @param audioSource the audio source used by the recognition
	 * @param scenario the scenario to be used by the local and remote recognition engines.
	 * @param interpreter the interpreter to use.
	 * @param listener the listener object you want called for the returning result.
	 */
	public abstract void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, RecognitionInterpreter<LocalRecognitionResult> interpreter, HybridRecognizer.Listener listener);

	/**
	 * Starts a recognition, specifying the interpreter for both local and remote recognition engines, specifying the
	 * combiner used for the hybrid aspect.
	 * 
	 * @param audioSource the audio source used by the recognition
	 * @param scenario the scenario to be used by the local and remote recognition engines.
	 * @param localInterpreter the local interpreter to use.
	 * @param cloudServicesInterpreter the remote interpreter to use.
	 * @param combiner the combiner to use.
	 * @param listener the listener object you want called for the returning result.
	 */
	public abstract void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, RecognitionInterpreter<LocalRecognitionResult> localInterpreter, RecognitionInterpreter<CloudRecognitionResult> cloudServicesInterpreter, InterpretedRecognitionCombiner combiner, HybridRecognizer.Listener listener);

	/**
	 * Stops the recognition.
	 *
	 */
	public abstract void stopRecognition();
	
	/**
	 * Cancels the recognition.
	 *
	 */
	public abstract void cancel();
	
	/**
	 * Static factory method to create a HybridRecognizer object for both ELVIS and CloudServices.
	 * @param local     ELVIS recognition engine to use in the HybridRecognizer object.
	 * @param cloud     CloudServices instance to use in the HybridRecognizer object.
	 * @param localinterp ELVIS interpreter used to decode ASR results from ELVIS engine.
	 * @param cloudinterp CloudServices interpreter used to decode ASR results from the cloud.
	 * @param combiner  combiner of the results from the ELVIS and Cloud engines.
	 * @return a HybridRecognizer object.
	 */
	@Deprecated
	public static HybridRecognizer createHybridRecognizer(final ElvisRecognizer local, final CloudServices cloud, RecognitionInterpreter<LocalRecognitionResult> localinterp, RecognitionInterpreter<CloudRecognitionResult> cloudinterp, InterpretedRecognitionCombiner combiner) {
        // The interpreters and combiner are fixed when the recognizer is created.
        return new HybridRecognizerImpl(local, cloud, localinterp, cloudinterp, combiner);
    }

    /**
     * Static factory method to create a HybridRecognizer object for both ELVIS and CloudServices.
     * @param local     ELVIS recognition engine to use in the HybridRecognizer object.
     * @param cloud     CloudServices instance to use in the HybridRecognizer object.
     * @return a HybridRecognizer object.
     */
    public static HybridRecognizer createHybridRecognizer(final ElvisRecognizer local, final CloudServices cloud) {
        // No interpreters or combiner are passed here.
        return new HybridRecognizerImpl(local, cloud);
    }

    /**
     * Static factory method to create a HybridRecognizer object for both Vocon and CloudServices.
     * @param local     Vocon recognition engine to use in the HybridRecognizer object.
     * @param cloud     CloudServices instance to use in the HybridRecognizer object.
     * @return a HybridRecognizer object.
     */
    public static HybridRecognizer createHybridRecognizer(final VoconRecognizer local, final CloudServices cloud) {
        // Vocon uses its own implementation class, while both Elvis overloads use
        // HybridRecognizerImpl.
        return new VoconHybridRecognizer(local, cloud);
    }
    
}
