/*
 * Shows a grid of the draft's images, ending in an add cell, and keeps that grid in step with
 * `draft.images`. New images are added to the draft first and then posted to the UI handler as
 * message 3, which inserts them into the grid. Tapping a cell whose model has no url posts message
 * 2, which opens the picker limited to the slots left. When sharing a screenshot, message 4 asks
 * the picker for the latest image and repeats every 200 ms until one arrives or the retries run
 * out; the found image comes back as message 1. Removing a cell drops it from both the adapter and
 * the draft and restores the add cell.
 */
package com.elmetia.reply;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DensityUtil;
import com.elmetia.cell.ImageCell;
import com.elmetia.core.FeatureSupport;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.model.ImageModel;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.ImagePicker;
import com.elmetia.community.Draft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImagePickerController extends PageController implements ItemActionListener {
    /**
     * Static and shared by every instance: `onViewAttached` sets it to 6 in landscape and 4
     * otherwise.
     */
    public static int columnCount;

    private GridView gridView;

    /**
     * Read once from `ImageConfig.maxImages`; the add cell takes an extra grid slot only while the
     * image count is below this limit.
     */
    private static final int maxImageCount;

    private ImageCell addButtonItem;

    private ItemAdapter adapter;

    private boolean showPreviewAnimation = true;

    private boolean isShareScreenshot;

    private Draft draft;

    /**
     * Counts re-sends of message 4 during screenshot polling; polling stops after 6 re-sends.
     */
    private int retryCount;

    static {
        maxImageCount = ImageConfig.maxImages;
    }
    
    /**
     * Reads optional flags and the draft from `extras`, and makes `draft.images` non-null so later
     * code can add to it without a check.
     */
    public ImagePickerController(Context context, HashMap<String, Object> extras) {
        super(context);
        if (extras != null) {
            if (extras.containsKey("isShareScreenshot")) {
                isShareScreenshot = (Boolean) extras
                        .get("isShareScreenshot");
            }
            if (extras.containsKey("hasPreviewImageAnimation")) {
                showPreviewAnimation = (Boolean) extras.get(
                        "hasPreviewImageAnimation");
            }
            draft = (Draft) extras.get("draft");
        }
        if (draft.images == null) {
            draft.images = new ArrayList<ImageModel>();
        }
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.image_picker;
    }

    @Override
    protected void onViewAttached(Context context, View view) {
        super.onViewAttached(context, view);
        gridView = (GridView) view.findViewById(ResourceIds.ViewIds.image_grid);

        if (getAppContext().getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 6;
        } else {
            columnCount = 4;
        }
        gridView.setNumColumns(columnCount);
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        if (!FeatureSupport.isSupported(4096L) && !FeatureSupport.isSupported(2048L)) {
            // the add button is shown either way
        }
        // The add cell is an ordinary `ImageCell` whose model holds only the add drawable; the
        // reference is kept so `onItemAction` can find it by identity and put it back.
        ImageModel model = new ImageModel();
        model.bitmap = BitmapFactory.decodeResource(getAppContext().getResources(),
                ResourceIds.DrawableIds.add_image);
        addButtonItem = new ImageCell(this, model);
        items.add(addButtonItem);

        adapter = new ItemAdapter(getAppContext(), gridView,
                items);
        gridView.setAdapter(adapter);
        // Images already in the draft go through message 3 rather than straight into the adapter,
        // so they take the same insert path as newly picked ones without being added to the draft
        // again.
        if (!draft.images.isEmpty()) {
            getUiHandler().obtainMessage(3, draft.images).sendToTarget();
        }
        showContainer();
        updateGlobalClose();
    }

    /**
     * Images without a bitmap are ignored and never reach the draft.
     */
    private void addImage(ImageModel image) {
        if (image.bitmap != null) {
            ArrayList<ImageModel> list = new ArrayList<ImageModel>();
            list.add(image);
            saveImagesToDraft(list);
        }
    }

    /**
     * Inserts new cells into the grid, capped at `maxImageCount` images. With a limit of 9 and a
     * grid of 6 images plus the add cell (7), adding 2 gives 9 < 10, so they go in at index 6,
     * before the add cell. Adding 3 gives 10 == 10, so the add cell is removed and the 3 are
     * appended, leaving 9 images. A larger total leaves the grid unchanged.
     */
    private void addImagesToGrid(List<ImageModel> list) {
        int size = list == null ? 0 : list.size();
        ImageCell item;
        ArrayList<ListItem> items = null;
        if (size > 0) {
            items = new ArrayList<ListItem>();
            for (int i = 0; i < size; i++) {
                ImageModel model = list.get(i);
                if (model != null) {
                    item = new ImageCell(this, model);
                    items.add(item);
                }
            }
        }
        if (adapter.getCount() + items.size() < maxImageCount + 1) {
            adapter.insertItems(items, adapter.getCount() - 1);
            adapter.notifyDataSetChanged();
        } else if (adapter.getCount() + items.size() == maxImageCount + 1) {
            adapter.removeItem((ListItem) adapter.getItem(adapter.getCount() - 1));
            adapter.addItems(items);
            adapter.notifyDataSetChanged();
        }
        showContainer();
    }

    private void updateGlobalClose() {
        if (isShareScreenshot) {
            // 4: try to pick the latest screenshot
            getUiHandler().sendEmptyMessageDelayed(4, 200L);
        }
    }

    /**
     * The draft is updated at once, but the grid changes only when the handler later processes
     * message 3.
     */
    private void saveImagesToDraft(ArrayList<ImageModel> list) {
        draft.images.addAll(list);
        // 3: show the stored images in the grid
        getUiHandler().obtainMessage(3, list).sendToTarget();
    }

    /**
     * Every case except 1 also passes the message on to `super.handleMessage`; case 1 returns true
     * without doing so.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case 3:
                // Tells listeners the selection changed, then inserts the images and calls
                // `unblockInput` to release the block set when the message-2 picker returned.
                Notification notification = new Notification("kt.selectedimage");
                NotificationCenter.post(notification);
                ArrayList<ImageModel> list = (ArrayList<ImageModel>) msg.obj;
                if (list.size() > 0) {
                    addImagesToGrid(list);
                }
                unblockInput();
                break;
            case 4:
                // Message 4 runs the picker without its UI (`false`) to fetch the newest image;
                // the callback returns early if the page has already been destroyed.
                ImagePicker.pickImages((Activity) getAppContext(), false, new ImagePicker.PickCallback() {
                    @Override
                    public void onImagesPicked(byte fromType, ArrayList<ImageModel> list) {
                        if (isDestroyed()) {
                            return;
                        }
                        ImageModel model = list != null && !list.isEmpty() ? list.get(0) : null;
                        if (model != null && model.uri != null) {
                            Handler handler = ImagePickerController.this.getUiHandler();
                            // Removes any queued message 4 so polling stops once an image is
                            // found.
                            handler.removeMessages(4);
                            if (showPreviewAnimation) {
                                PageUtils.previewImageSource(getAppContext().getContentResolver(),
                                        model.uri);
                            }
                            model.selected = true;
                            handler.sendMessage(
                                    handler.obtainMessage(1, model));
                        } else {
                            // With 6 retries at 200 ms each plus the first 200 ms delay, polling
                            // lasts about 1.4 seconds before giving up.
                            if (retryCount < 6) {
                                getUiHandler().sendEmptyMessageDelayed(
                                        4, 200L);
                                retryCount++;
                            }
                        }
                    }
                });
                break;
            case 1:
                addImage((ImageModel) msg.obj);
                return result;
            case 2:
                // For example, with a limit of 9 and 4 images in the draft, the picker lets the
                // user choose up to 5. At 0 nothing opens.
                int availCount = maxImageCount - draft.images.size();
                if (availCount > 0) {
                    PopupMenuHelper.MenuOptions options = new PopupMenuHelper.MenuOptions();
                    options.bounds = new Rect();
                    // The popup bounds come from the visible rectangle of the container's
                    // grandparent view; the tapped cell's view is passed to the picker as the
                    // anchor.
                    View parent = (View) container.getParent().getParent();
                    parent.getGlobalVisibleRect(options.bounds);

                    DensityUtil.hideKeyboard(container);

                    ImagePicker.pickImages(this, (Activity) getAppContext(),
                            PageUtils.findViewForItem(gridView, msg.obj),
                            true, true, availCount, new ImagePicker.PickCallback() {

                                @Override
                                public void onImagesPicked(byte fromType, ArrayList<ImageModel> list) {
                                    if (list != null) {
                                        // Input stays blocked until message 3 has added these
                                        // images to the grid.
                                        blockInput();
                                        saveImagesToDraft(list);
                                    }
                                }
                            }, options);
                }
                break;
            default:
                break;
        }
        result = super.handleMessage(msg);
        return result;
    }

    @Override
    public void onItemAction(ListItem item, int actionId, Object model) {
        ImageModel image = (ImageModel) model;
        switch (actionId) {
            case 0:
                adapter.removeItem(item);
                draft.images.remove(image);
                // The add cell is missing only if reaching the limit removed it, so removing any
                // image frees a slot and brings it back.
                if (adapter.getItem(adapter.getCount() - 1) != addButtonItem) {
                    adapter.addItem(addButtonItem);
                }
                adapter.notifyDataSetChanged();

                Notification notification1 = new Notification("kt.selectedimage");
                NotificationCenter.post(notification1);
                break;
            case 1:
                // A model with no url, such as the add cell's, sends message 2 with the tapped
                // cell as `obj`, so the picker can be anchored to that cell.
                if (image.url == null) {
                    Message msg = Message.obtain();
                    msg.obj = item;
                    // 2: open the picker for this cell
                    msg.what = 2;
                    getUiHandler().sendMessage(msg);
                } else {
                    Intent intent = new Intent();
                    HashMap<String, Object> extras = new HashMap<String, Object>();
                    intent.putExtra("image_isPreview", true);
                    intent.putExtra("image_from_own_topic", true);
                    // The preview gets this image's index in the draft and the number of slots
                    // left, with the draft list passed as both the selected list and the full
                    // list.
                    intent.putExtra("image_postion", draft.images.indexOf(image));
                    intent.putExtra("image_select_max_count", maxImageCount - draft.images.size());
                    extras.put("selected_image_urls", draft.images);
                    extras.put("image_urls", draft.images);
                    PageUtils.showImagePreview(intent, extras, this);
                }
                break;
            default:
                break;
        }
    }



}
