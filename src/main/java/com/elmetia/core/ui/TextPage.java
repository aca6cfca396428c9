/*
 * Shows a fixed piece of text in its own page under a toolbar that carries the given title and a
 * back button. The base controller calls configure to pick the layout, createTitlebar to build the
 * toolbar and onViewAttached to put the text into the layout's text view and reveal it. Showing
 * the page turns ControllerManager's global visibility on, and hiding or destroying it turns it
 * off.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;

public class TextPage extends PageController {
    private String content;
    private String title;
    
    public TextPage(Context context, String content, String title) {
        super(context, null);
        this.content = content;
        this.title = title;
    }
    
    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        // This layout must contain the textContent view, since onViewAttached looks it up and
        // casts it to TextView.
        options.layoutRes = ResourceIds.LayoutIds.textPage;
    }
    
    @Override
    protected View createTitlebar(Context context) {
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.titleText = title;
        options.showBackButton = true;
        return ToolbarFactory.inflateToolbar(context, this, options);
    }

    @Override
    protected void onViewAttached(Context context, View parentView) {
        super.onViewAttached(context, parentView);
        TextView tv = (TextView) parentView.findViewById(ResourceIds.ViewIds.textContent);
        // content is only pushed into the view here, so assigning the field later has no visible
        // effect.
        tv.setText(content);
        showContainer();
    }

    @Override
    public void onHide(Context context) {
        // Global visibility is switched off before the base hide runs, and in onShow it is
        // switched on only after the base show.
        ControllerManager.setGlobalVisible(context, false);
        super.onHide(context);
    }
    
    @Override
    public void onShow(Context context) {
        super.onShow(context);
        ControllerManager.setGlobalVisible(context, true);
    }
    
    @Override
    public void onDestroy(Context context) {
        // The text is dropped on destroy, so a page attached again after this would show null
        // text.
        content = null;
        ControllerManager.setGlobalVisible(context, false);
        super.onDestroy(context);
    }

    @Override
    public int[] getClickableIds() {
        // Returning null registers no clickable ids, which is why onClick2 is empty.
        return null;
    }

    @Override
    public void onClick2(View view) {
        
    }
}
