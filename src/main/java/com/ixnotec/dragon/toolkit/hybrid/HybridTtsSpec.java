package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * Hybrid version of the TtsSpec class for performing calls to the hybrid TTS APIs.
 *
 */
public class HybridTtsSpec {
    /**
     * Both specs are kept as given, with no copying or null checks.
     */
    private final TtsSpec cloudSpec;
    private final Data.Dictionary localSpec;
    
    /**
     * Constructs a new HybridTtsSpec from a cloud spec and a local spec.
     */
    public HybridTtsSpec(final TtsSpec cloudSpec, final Data.Dictionary localSpec) {
        this.cloudSpec = cloudSpec;
        this.localSpec = localSpec;
    }
    
    /**
     * Gets the cloudSpec argument.
     * 
     * @return the cloudSpec instance.
     */
    public TtsSpec getCloudSpec() {
        return this.cloudSpec;
    }

    /**
     * Gets the local version of the TTS spec.
     * 
     * @return the localSpec instance.
     */
    public Data.Dictionary getLocalSpec() {
        return this.localSpec;
    }
}
