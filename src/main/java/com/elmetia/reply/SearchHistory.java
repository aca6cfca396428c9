/*
 * Keeps a keyword search history in a SearchHistoryStore, adding a keyword only if no stored entry
 * matches it ignoring case, and dropping the first stored row once the count reaches maxCount.
 * Each public method opens a new store in a shared static field, reads through Cursors, and closes
 * the cursor and then the store before returning.
 */
package com.elmetia.reply;

import android.content.Context;
import android.database.Cursor;

import com.elmetia.model.HistoryModel;

import java.util.ArrayList;

public class SearchHistory {

	/**
	 * Replaced on each public call; trimHistory gets it as a parameter instead of reading the
	 * field.
	 */
	private static SearchHistoryStore manager;

	/**
	 * With 10 rows stored, saving a new keyword first removes one row and then adds one, so the
	 * count stays at 10.
	 */
	private static int maxCount = 10;

	public static void saveSearch(Context context,
			HistoryModel searchItem) {

		manager = new SearchHistoryStore(context);
		manager.open();

		// 检测是否已存在该keyword的历史信息
		Cursor searchHistoryCursor = manager.getHistory();
		searchHistoryCursor.moveToFirst();
		boolean isEquals = false;

		while (!searchHistoryCursor.isAfterLast()) {

			String searchInfo = searchHistoryCursor
					.getString(searchHistoryCursor
							.getColumnIndex("search_info"));

			// Case is ignored, so saving "Java" when "java" is stored adds nothing; a null
			// search_info value would throw here.
			if (searchInfo.equalsIgnoreCase(searchItem.keyword)) {
				isEquals = true;
				break;
			}
			searchHistoryCursor.moveToNext();
		}

		if (!isEquals) {
			// The count comes from the cursor opened before any insert, so it reflects the rows as
			// they were before this save.
			int count = searchHistoryCursor.getCount();
			if (count >= maxCount) {
				trimHistory(manager, context);
			}
			manager.addHistory(searchItem);
		}

		searchHistoryCursor.close();
		manager.close();
	}

	public static ArrayList<HistoryModel> loadSearches(Context context) {
		manager = new SearchHistoryStore(context);
		manager.open();

		ArrayList<HistoryModel> searchHistories = new ArrayList<HistoryModel>();

		Cursor searchHistoryCursor = manager.getHistory();
		if (searchHistoryCursor.getCount() > 0) {
			searchHistories = readSearches(searchHistories, searchHistoryCursor);
		}

		searchHistoryCursor.close();
		manager.close();

		return searchHistories;
	}

	private static ArrayList<HistoryModel> readSearches(
			ArrayList<HistoryModel> searchHistories, Cursor searchHistoryCursor) {
		searchHistoryCursor.moveToFirst();

		while (!searchHistoryCursor.isAfterLast()) {
			HistoryModel searchItem = new HistoryModel();

			searchItem.keyword = searchHistoryCursor
					.getString(searchHistoryCursor
							.getColumnIndex("search_info"));
			searchHistories.add(searchItem);
			searchHistoryCursor.moveToNext();
		}
		return searchHistories;
	}

	private static void trimHistory(SearchHistoryStore manager,
			Context context) {

		// 移除最先添加的记录：第一条
		Cursor searchHistoryCursor = manager.getHistory();
		// moveToFirst returns false on an empty cursor, so nothing is removed; otherwise the _id
		// of the first row returned by getHistory is deleted.
		if (searchHistoryCursor.moveToFirst()) {
			int itemId = searchHistoryCursor.getInt(searchHistoryCursor
					.getColumnIndex("_id"));
			manager.removeHistory(itemId);
		}
		searchHistoryCursor.close();
	}

	public static void clearSearches(Context context) {
		manager = new SearchHistoryStore(context);
		manager.open();
		manager.clearHistory();
		manager.close();
	}
}
