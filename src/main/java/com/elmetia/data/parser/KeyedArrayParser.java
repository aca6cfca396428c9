package com.elmetia.data.parser;

import com.elmetia.model.Pagination;

/**
 * A keyed array answer ({"&lt;key&gt;":[items]}) whose paging the caller keeps itself (cursor/count lists such as replies).
 */
public class KeyedArrayParser extends Pagination {

	public KeyedArrayParser(String listKey, Class<?> itemClass) {
		super(listKey, itemClass);
	}
}
