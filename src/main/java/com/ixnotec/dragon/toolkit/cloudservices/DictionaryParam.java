package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A whole dictionary value; its subclasses send one value in parts.
 */
public class DictionaryParam extends DataParam {
	public DictionaryParam(String name, Data.Dictionary data) {
		super(name, "dict", data);
	}

	DictionaryParam(String name, String kind, Data.Dictionary data) {
		super(name, kind, data);
	}
}
