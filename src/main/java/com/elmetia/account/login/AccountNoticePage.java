/*
 * Shows a notice page whose body text names the user passed in the params map under "userName",
 * wrapped in double quotes and inserted into one of two format strings chosen by
 * EnvConfig.getRegion(). configure sets the layout, and createTitlebar builds a toolbar with a
 * back button and the setPasswordTitle text. onViewAttached fills the text and then calls
 * showContainer.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.EnvConfig;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

import java.util.HashMap;

public class AccountNoticePage extends  PageController{
    /**
     * Read once in the constructor. It stays null when params is null or lacks the key, and then
     * the quoted argument becomes the text "null" in quotes.
     */
    String userName;
    public AccountNoticePage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        if(params != null) {
            userName = (String) params.get("userName");
        }
    }

    @Override
    protected void configure(PageOptions pageOptions) {
        super.configure(pageOptions);
        pageOptions.layoutRes = ResourceIds.LayoutIds.accountNotice;
    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarFactory.ToolbarOptions options = new ToolbarFactory.ToolbarOptions();
        options.showBackButton = true;
        options.titleText = context.getString(ResourceIds.StringIds.setPasswordTitle);
        return ToolbarFactory.inflateToolbar(context, this, options);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    protected void onViewAttached(Context context, View parentView) {
        super.onViewAttached(context, parentView);
        TextView describe = (TextView)parentView.findViewById(ResourceIds.ViewIds.accountNoticeText);
        boolean isInShContext;
        // A region of 0 picks the accountNoticeChina string and any other value picks
        // accountNotice. Both get the same argument, e.g. userName abc is passed as "abc" with the
        // quotes.
        if(EnvConfig.getRegion() == 0) {
            isInShContext = true;
        }else {
            isInShContext = false;
        }
        if(isInShContext) {
            describe.setText(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.accountNoticeChina), "\""+ userName + "\""));
        }else {
            describe.setText(StringFormatter.format(AppContext.getContext().getString(ResourceIds.StringIds.accountNotice), "\""+ userName + "\""));
        }
        // Called only after the text is set, so the notice is already filled when the container is
        // shown.
        showContainer();
    }
}
