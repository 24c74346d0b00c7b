package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A middle part of a value sent in pieces.
 */
public class SeqChunkParam extends DictionaryParam {
	public SeqChunkParam(String name, Data.Dictionary data) {
		super(name, "seq_chunk", data);
	}
}
