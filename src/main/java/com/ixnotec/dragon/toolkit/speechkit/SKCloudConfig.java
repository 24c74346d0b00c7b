package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CalllogConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.NMTConfig;
import com.ixnotec.dragon.toolkit.cloudservices.SSLConfig;

import java.util.ArrayList;

/**
 * SpeechKit configuration parameters class.
 *
 * @see SpeechKit
 */
public final class SKCloudConfig extends CloudConfig {
	/**
	 * Constructor of SpeechKit cloud configuration object.
	 *
	 * @param host              The server host.
	 * @param port              The server port.
	 * @param id                The application identification string.
	 * @param key               The application key.
	 * @param includeSslHandshake Whether to include SSL En/Decryption.
	 */
	public SKCloudConfig(final String host, final int port, final String id, final byte[] key,
			final boolean includeSslHandshake) {
		// Statements cannot come before super(), so the list is filled in an instance initializer
		// of an anonymous ArrayList subclass. It can read includeSslHandshake because the
		// parameter is final.
		super(null,
				host,
				port,
				new ArrayList<NMTConfig>() {
					{
						// A CalllogConfig is always present. An SSLConfig is added only when
						// includeSslHandshake is true.
						add(new CalllogConfig(true));
						if(includeSslHandshake) {
							add(new SSLConfig(true, null, null));
						}
					}
				},
				id,
				key,
				null,
				AudioType.SPEEX_WB,
				AudioType.SPEEX_WB);
	}
}
