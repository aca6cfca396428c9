/*
 * Inflates the given layout into a focusable popup and drives three ListView columns from one
 * shared Calendar, chosen, which starts at the current date and time. Each Column adapter shows a
 * range of one Calendar field and writes taps into chosen. Taps in the year or month column also
 * recompute the day column's length and reset it to day 1. Because chosen belongs to the picker, a
 * later show on the same instance starts from the date left by the previous one.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvotec.foundation.res.ResourceIds;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A popup with year, month and day columns. OK sends Message(what = 1, obj = the chosen java.util.Date) to the
 * handler; Cancel only closes.
 */
public class DatePicker {

	private static final int MSG_DATE_PICKED = 1;

	public static class Options {
		public int startYear;
		public int layoutResId;
		public int itemResId;
		public int itemHeight;
		public int offsetY;
		public View anchor;
		public SimpleDateFormat yearFormat;
		public SimpleDateFormat monthFormat;
		public SimpleDateFormat dayFormat;
		public Rect popupBounds;
	}

	private final Calendar chosen = Calendar.getInstance();

	public void show(Context context, final Options options, final Handler handler) {
		View root = LayoutInflater.from(context).inflate(options.layoutResId, null);
		int w = options.popupBounds != null ? options.popupBounds.width() : ViewGroup.LayoutParams.MATCH_PARENT;
		int h = options.popupBounds != null ? options.popupBounds.height() : ViewGroup.LayoutParams.WRAP_CONTENT;
		final PopupWindow popup = new PopupWindow(root, w, h, true);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);

		final int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// A start year of 0 or less, or one after the current year, falls back to a hundred years
		// back, which gives the year column 101 rows.
		final int startYear = options.startYear > 0 && options.startYear <= thisYear ? options.startYear : thisYear - 100;
		final Column days = new Column(context, options, Calendar.DAY_OF_MONTH, options.dayFormat);
		final Column months = new Column(context, options, Calendar.MONTH, options.monthFormat);
		final Column years = new Column(context, options, Calendar.YEAR, options.yearFormat);
		years.first = startYear;
		years.count = thisYear - startYear + 1;
		// first stays 0 because Calendar.MONTH is zero-based, so the rows hold 0 to 11.
		months.count = 12;
		days.first = 1;
		// Uses the length of chosen's current month, so the column has 28 to 31 rows.
		days.count = chosen.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The day column is the dependent of both year and month. bind returns without doing
		// anything when the layout lacks that ListView.
		years.bind((ListView) root.findViewById(ResourceIds.IdRes.datepickerYear), days);
		months.bind((ListView) root.findViewById(ResourceIds.IdRes.datepickerMonth), days);
		days.bind((ListView) root.findViewById(ResourceIds.IdRes.datepickerDay), null);

		View confirm = root.findViewById(ResourceIds.IdRes.datepickerConfirm);
		if (confirm != null) {
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					if (handler != null) {
						// The Date carries chosen's time of day as well, not just the picked day.
						handler.obtainMessage(MSG_DATE_PICKED, chosen.getTime()).sendToTarget();
					}
				}
			});
		}
		View cancel = root.findViewById(ResourceIds.IdRes.datepickerCancel);
		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
				}
			});
		}
		// With no anchor, the popup is shown relative to its own inflated root.
		View parent = options.anchor != null ? options.anchor.getRootView() : root;
		popup.showAtLocation(parent, Gravity.CENTER, 0, options.offsetY);
	}

	/** One column: values first .. first + count - 1 of a Calendar field. */
	private class Column extends BaseAdapter {
		private final Context context;
		private final Options options;
		private final int field;
		private final SimpleDateFormat format;
		int first;
		int count;
		private ListView list;

		Column(Context context, Options options, int field, SimpleDateFormat format) {
			this.context = context;
			this.options = options;
			this.field = field;
			this.format = format;
		}

		void bind(ListView list, final Column dependent) {
			if (list == null) {
				return;
			}
			this.list = list;
			list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			list.setAdapter(this);
			// The starting row is the field value minus first, e.g. day 15 with first 1 gives row
			// 14, and month index 2 with first 0 gives row 2.
			select(chosen.get(field) - first);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Moving to day 1 first keeps the lenient Calendar from rolling over. For
					// example, setting February while the day is 31 would otherwise end up in
					// March.
					chosen.set(Calendar.DAY_OF_MONTH, 1);
					chosen.set(field, first + position);
					if (dependent != null) {
						// After a year or month change, the day count is recomputed, and select(0)
						// moves both the list and chosen to day 1.
						dependent.count = chosen.getActualMaximum(Calendar.DAY_OF_MONTH);
						dependent.notifyDataSetChanged();
						dependent.select(0);
					}
				}
			});
		}

		void select(int position) {
			if (list != null) {
				list.setItemChecked(position, true);
				list.setSelection(position);
			}
			// Only the day column writes chosen here. Year and month rows read their initial
			// position from chosen and change it only through taps.
			if (field == Calendar.DAY_OF_MONTH) {
				chosen.set(field, first + position);
			}
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return first + position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(options.itemResId, parent, false);
			TextView text = (TextView) (v instanceof TextView ? v : v.findViewById(ResourceIds.IdRes.datepickerItemText));
			Calendar c = Calendar.getInstance();
			c.setTime(chosen.getTime());
			// A separate Calendar on day 1 with this row's value gives the formatter a valid date.
			// Without a format, months show position + 1 (1 to 12) and the other fields show their
			// raw value.
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(field, first + position);
			Date d = c.getTime();
			text.setText(format != null ? format.format(d) : String.valueOf(field == Calendar.MONTH ? position + 1 : first + position));
			// An itemHeight of 0 or less leaves the row height to the item layout.
			if (options.itemHeight > 0) {
				v.setMinimumHeight(options.itemHeight);
			}
			return v;
		}
	}
}
