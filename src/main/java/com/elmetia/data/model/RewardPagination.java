package com.elmetia.data.model;

import com.elmetia.model.Pagination;

/**
 * The reward items granted by reading or claiming inbox messages (game/msgbox/read, game/rewards/request).
 */
public class RewardPagination extends Pagination {

	public RewardPagination(String listKey, Class<?> itemClass) {
		super(listKey, itemClass);
	}
}
