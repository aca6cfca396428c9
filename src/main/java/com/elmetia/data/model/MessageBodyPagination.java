package com.elmetia.data.model;

import com.elmetia.model.Pagination;

/**
 * A page of inbox messages (game/msgbox/list, game/msgbox/latest).
 */
public class MessageBodyPagination extends Pagination {

	public MessageBodyPagination(String listKey, Class<?> itemClass) {
		super(listKey, itemClass);
	}
}
