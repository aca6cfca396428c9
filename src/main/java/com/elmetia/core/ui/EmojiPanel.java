/*
 * Builds a paged emoji keyboard that edits a given EditText. When its view attaches, the emoji
 * keys are split into pages that each end in a delete key, with an empty page added at each end.
 * Every page becomes a grid row in a ViewPager, and a page indicator tracks only the real pages.
 * Taps on emoji cells come back through onItemAction, which inserts the emoji at the cursor,
 * deletes one symbol before it, or ignores filler keys.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.util.DensityUtil;
import com.elmetia.cell.EmojiItem;
import com.elmetia.cell.EmojiRow;
import com.elmetia.core.CarouselAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.model.EmojiModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import android.support.v4.view.ViewPager;
import com.elmetia.tools.EmojiTools;
import com.elmetia.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EmojiPanel extends PageController implements ItemActionListener {
    /**
     * Zero-based index of the real page on screen, which is the pager position minus one because
     * of the leading empty page.
     */
    private int currentPage = 0;

    //for emoji panel
    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    /**
     * Key lists, one per pager position. When any emoji exists, the first and last entries are
     * empty padding pages.
     */
    private List<ArrayList<String>> pages;
    /**
     * Grid size defaults, which the constructor always replaces.
     */
    private int rows = 2;
    private int cols = 8;

    private EditText editText;

    /**
     * Rows times columns sets the cells per page, and one of those cells is always the delete key.
     */
    public EmojiPanel(Context context, EditText editText, int rows, int columns) {
        super(context);

        this.editText = editText;
        this.rows = rows;
        this.cols = columns;
    }

    /**
     * Swaps the target field without rebuilding the pages, so later taps edit the new field.
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    @Override
    protected void configure(PageController.PageOptions out) {
        super.configure(out);
        // The emoji panel layout must contain the pager and indicator ids that initPages looks up.
        out.layoutRes = ResourceIds.LayoutIds.emojiPanel;
    }

    @Override
    protected void onViewAttached(Context context, View parent) {
        super.onViewAttached(context, parent);
        // Order matters here: initPages finds the pager and fills pages, and updateGlobalClose
        // reads both.
        initPages(parent);

        updateGlobalClose();
    }

    private void initPages(View pageView) {
        // get emoji pannel view
        viewPager = (ViewPager) pageView.findViewById(ResourceIds.ViewIds.emojiPager);
        pageIndicator = (PageIndicator) pageView.findViewById(ResourceIds.ViewIds.emojiPageIndicator);
        pageIndicator.setNormalDrawable(ResourceIds.DrawableIds.pageIndicatorNormal);
        pageIndicator.setSelectedDrawable(ResourceIds.DrawableIds.pageIndicatorSelected);

        // put emoji pannel in; an empty page at each end lets the pager bounce back
        pages = new ArrayList<ArrayList<String>>();
        // Example: 2 rows by 8 columns give 16 cells, so each page holds 15 emoji plus the delete
        // key.
        final int emojiPerPage = rows * cols;

        ArrayList<String> keys = null;
        final int size = EmojiTools.keys.size();
        if (size > 0) {
            pages.add(new ArrayList<String>());
        }
        // The loop steps by one less than the cell count. With 20 keys and 16 cells, the first
        // page takes keys 0 to 14. The second takes keys 15 to 19 plus 10 dummy fillers. With the
        // padding, that gives four pages.
        for (int i = 0; i < size; i += emojiPerPage - 1) {
            keys = new ArrayList<String>();
            for (int j = 0; j < emojiPerPage - 1; j++) {
                if (i + j < size) {
                    keys.add(EmojiTools.keys.get(i + j));
                } else {
                    keys.add("dummy");
                }
            }
            keys.add("delete");
            pages.add(keys);
        }
        if (size > 0) {
            pages.add(new ArrayList<String>());
        }

        // Padding pages are left out of the dot count, so the 20-key example shows two dots. A
        // single real page hides the indicator.
        pageIndicator.setPageCount(pages.size() - 2);
        pageIndicator.setDotSpacing(getAppContext().getResources().getDimensionPixelSize(ResourceIds.DimenIds.pageIndicatorSpacing));
        if (pages.size() - 2 <= 1) {
            pageIndicator.setVisibility(View.GONE);
        }
    }

    private void updateGlobalClose() {
        showContainer();
        // Holds one list item per pager position, including the padding pages as rows with no
        // cells.
        final ArrayList<ListItem> topicItemList = new ArrayList<ListItem>();

        ArrayList<String> emojies = null;
        final int size = pages.size();
        for (int i = 0; i < size; ++i) {
            emojies = pages.get(i);
            final int emojiSize = emojies == null ? 0 : emojies.size();
            ArrayList<ListItem> itemList = new ArrayList<ListItem>();
            if (emojiSize > 0) {
                for (int j = 0; j < emojiSize; ++j) {
                    EmojiModel cell = new EmojiModel(emojies.get(j));
                    EmojiItem rowItem = new EmojiItem(getAppContext(), cell, this);
                    itemList.add(rowItem);
                }
            }

            // EmojiRow lays out each page's cells using cols, so the row count is only implied by
            // the page length.
            EmojiRow emojiRowItem = new EmojiRow(new ItemAdapter(getAppContext(), null, itemList), cols);
            topicItemList.add(emojiRowItem);
        }

        CarouselAdapter ktViewPagerAdapter = new CarouselAdapter(getAppContext(), topicItemList);
        viewPager.setAdapter(ktViewPagerAdapter);
        // Starts on the first real page, just past the leading padding, which is why currentPage
        // is 0.
        viewPager.setCurrentItem(1);
        currentPage = 0;

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position - 1;
                // Landing on a padding page jumps back to its neighbour, which bounces the user to
                // the first or last real page.
                if (position == pages.size() - 1 || position == 0) {
                    if (position == 0) {
                        viewPager.setCurrentItem(position + 1);
                    } else {
                        viewPager.setCurrentItem(position - 1);
                    }
                }
                pageIndicator.setCurrentPage(currentPage);
            }
        });
    }

    private void applyEmojiKey(EmojiModel key) {
        DensityUtil.hideKeyboard(editText);
        // The cursor position is read before any edit, and both insert and delete use it.
        int position = editText.getSelectionStart();
        String emojiTxt = key.key;
        if ("delete".equals(emojiTxt)) {

            String editTextStr = editText.getText().toString();
            if (position > 0) {
                String subStr = null;
                // Takes the two chars before the cursor, because an emoji outside the basic plane
                // is stored as a surrogate pair.
                if (editTextStr.length() >= 2 && position >= 2) {
                    subStr = editTextStr.substring(position - 2, position);
                }
                Pattern pattern = Pattern.compile(
                        "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                // A matching pair is removed as one symbol. Otherwise, including when only one
                // char precedes the cursor, a single char is deleted. Example: in the text ab with
                // the cursor at 2, only b is deleted.
                if (subStr != null && pattern.matcher(subStr).matches()) {
                    editText.getText().delete(position - 2, position);
                } else {
                    editText.getText().delete(position - 1, position);
                }
            }
        } else if ("dummy".equals(emojiTxt)) {
        } else if (!TextUtils.isEmpty(emojiTxt)) {
            // Any other key is turned into display text by EmojiTools and inserted at the cursor.
            CharSequence smile = EmojiTools.getEmoji(getAppContext(), (CharSequence) emojiTxt);
            editText.getText().insert(position, smile);
        }
    }

    @Override
    public void onItemAction(ListItem item, int action, Object extra) {
        switch (action) {
            // an emoji key was tapped
            case 1000: {
                // For this action, extra carries the tapped cell's EmojiModel. Other action codes
                // are ignored.
                EmojiModel emoji = (EmojiModel) extra;
                applyEmojiKey(emoji);
            }
            break;
        }
    }

}
