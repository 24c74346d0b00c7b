package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * The last part of a value sent in pieces.
 */
public class SeqEndParam extends DictionaryParam {
	public SeqEndParam(String name, Data.Dictionary data) {
		super(name, "seq_end", data);
	}
}
