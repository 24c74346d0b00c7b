package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * The first part of a value sent in pieces, up to the {@link SeqEndParam}.
 */
public class SeqStartParam extends DictionaryParam {
	public SeqStartParam(String name, Data.Dictionary data) {
		super(name, "seq_start", data);
	}
}
