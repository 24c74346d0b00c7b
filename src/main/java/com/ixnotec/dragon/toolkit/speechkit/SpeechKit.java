package com.ixnotec.dragon.toolkit.speechkit;

import android.content.Context;

import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerConfig;

/**
 * Owns cloud services, a local vocalizer, or both, depending on which configs were given. After
 * release(), every factory method fails its state check.
 */
public final class SpeechKit {
	private final CloudConfig cloudConfig;
	private final CloudServices cloudServices;
	private final Vocalizer vocalizer;
	private boolean released;

	public SpeechKit(CloudConfig cloudConfig, VocalizerConfig vocalizerConfig, Context context) {
		Checker.checkArgForNull("context", context);
		// At least one config must be non-null. Passing null for one disables the factory methods
		// that need it.
		Checker.checkAnyArgNotNull("cloudConfig and vocalizerConfig", cloudConfig, vocalizerConfig);

		// The application context is handed on instead of the caller's, which may be
		// shorter-lived, such as an Activity.
		Context applicationContext = context.getApplicationContext();

		if (cloudConfig != null) {
			this.cloudConfig = cloudConfig;
			cloudServices = CloudServices.createCloudServices(applicationContext, cloudConfig);
		} else {
			this.cloudConfig = null;
			cloudServices = null;
		}

		if (vocalizerConfig != null) {
			vocalizer = Vocalizer.createVocalizer(Vocalizer.Engine.VOCALIZER_EXPRESSIVE,
					new FileManager(applicationContext, ".jpg", "vexpressive", "vexpressive"));
			// Loaded once here. Every SKVocalizer and prompt created later uses this same
			// instance.
			vocalizer.load(vocalizerConfig);
		} else {
			vocalizer = null;
		}
	}

	/**
	 * This method creates a SKRecognizer.
	 * 
	 * @param recoSpec
	 *            RecogSpec to use to send requests.
	 * @param recoType
	 *            Reco recognition type.
	 * @param listener
	 *            An Listener to get callbacks.
	 * @return returns a recognizer.
	 */
	public final SKCloudRecognizer createCloudRecognizer(RecogSpec recoSpec, int recoType,
			SKCloudRecognizer.Listener listener) {
		// State is checked before arguments, so a released instance fails on state even when the
		// arguments are null.
		Checker.checkState(this, !released);
		Checker.checkState(this, cloudServices != null);
		Checker.checkArgForNull("recogSpec", recoSpec);
		Checker.checkArgForNull("listener", listener);
		// This overload passes no file path and never saves audio.
		return new SKCloudRecognizer(cloudServices, recoSpec, recoType, null, false, listener);
	}

	/**
	 * This method creates a SpeechKit Recognizer.
	 * 
	 * @param recoSpec
	 *            RecogSpec to use to send requests.
	 * @param recoType
	 *            Reco recognition type.
	 * @param filePath
	 *            a valid filepath.
	 * @param listener
	 *            An Listener to get callbacks.
	 * @return returns a recognizer.
	 */
	public final SKCloudRecognizer createCloudRecognizer(RecogSpec recoSpec, int recoType, String filePath,
			boolean saveAudio, SKCloudRecognizer.Listener listener) {
		Checker.checkState(this, !released);
		Checker.checkState(this, cloudServices != null);
		Checker.checkArgForNull("recogSpec", recoSpec);
		Checker.checkArgForNull("fileName", filePath);
		Checker.checkArgForNull("listener", listener);
		return new SKCloudRecognizer(cloudServices, recoSpec, recoType, filePath, saveAudio, listener);
	}

	/**
	 * This method creates a SKCloudVocalizer.
	 * 
	 * @param listener
	 *            An Listener to get callbacks.
	 * @return returns a cloud vocalizer.
	 */
	public final SKCloudVocalizer createCloudVocalizer(SKCloudVocalizer.Listener listener) {
		Checker.checkState(this, !released);
		Checker.checkState(this, cloudServices != null);
		// Unlike the recognizer factories, the listener is not checked for null here.
		return new SKCloudVocalizer(cloudServices, cloudConfig, listener);
	}

	/**
	 * This method creates a SKVocalizer.
	 * 
	 * @param listener
	 *            An Listener to get callbacks.
	 * @return returns a vocalizer.
	 */

	public final SKVocalizer createVocalizer(SKVocalizer.Listener listener) {
		Checker.checkState(this, !released);
		Checker.checkState(this, vocalizer != null);
		return new SKVocalizer(vocalizer, listener);
	}

	/**
	 * This method creates a SKVocalizerPrompt.
	 * 
	 * @param text
	 *            text to prompt.
	 * @return returns an objet for {@code SKVocalizerPrompt }.
	 */
	public final SKPrompt createVocalizerPrompt(String text) {
		Checker.checkState(this, !released);
		Checker.checkState(this, vocalizer != null);
		Checker.checkArgForNull("text", text);

		return new SKPrompt.VocalizerPrompt(vocalizer, text);

	}

	/**
	 * This method gets Session ID for the current SpeechKit.
	 * 
	 * @return returns a SessionID.
	 */
	public final String getSessionID() {
		// Returns null when only a vocalizer config was given. There is no released check, so this
		// still answers after release().
		if (cloudServices != null) {
			return cloudServices.getSessionID();
		} else {
			return null;
		}
	}

	/**
	 * This method will release internals of the SpeechKit if it is needed.
	 */
	public final void release() {
		// Release may run only once; a second call fails this check. The flag is set last, so it
		// stays false if a release call throws.
		Checker.checkState(this, !released);

		if (cloudServices != null)
			cloudServices.release();

		if (vocalizer != null) {
			vocalizer.release();
		}

		released = true;
	}
}
