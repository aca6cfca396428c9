/*
 * Shows the page where the player types a redeem code, and keeps the redeem button enabled only
 * while the field is not empty. Pressing the button blocks input and sends a check request. On
 * success the callback stores the code in the shared params map and posts message 0; handleMessage
 * then adds the reward page to the map and presents a RedemptionResultController built from that
 * map. On failure the error description is shown as a toast.
 */
package com.elmetia.t.redemption;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.model.Pagination;
import com.elmetia.open.KTError;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.t.redeem.RedemptionApi;
import com.elmetia.tools.StringFormatter;
import com.elmetia.validation.NotEmptyRule;
import com.elmetia.validation.TextViewValidator;
import com.elmetia.validation.ViewEnabler;

import java.util.HashMap;

/**
 * 礼包兑换码输入框页面
 */
public class RedemptionController extends PageController {

    private EditText codeInput;
    /**
     * Map supplied by RedemptionDialogManager that carries the close listener; this page adds
     * "code" and "models", and the next page reads all three by these exact keys.
     */
    private HashMap<String, Object> params;

    public RedemptionController(Context context, Intent data, HashMap<String, Object> params) {
        super(context);
        this.params = params;
    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);
        options.layoutRes = ResourceIds.LayoutIds.redemptionPage;
    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarOptions options = new ToolbarOptions();
        options.titleText = getAppContext().getResources().getString(ResourceIds.StringIds.redemptionTitle);
        View titlebar = ToolbarFactory.inflateToolbar(context, this, options);
        return titlebar;
    }

    @Override
    protected void onViewAttached(Context context, View view) {
        super.onViewAttached(context, view);
        setupViews(view);
        showContainer();
    }

    private void setupViews(View view) {
        // The input must be bound first, because setupVerifyCode builds its validator on
        // codeInput.
        bindCodeInput(view);
        setupVerifyCode(view);
    }

    /**
     * 兑换码触发按钮验证
     */
    private ViewEnabler verifyPresenter;

    private void setupVerifyCode(View view) {
        verifyPresenter = new ViewEnabler(view.findViewById(ResourceIds.ViewIds.redeemButton));
        TextViewValidator mVerifyCodeCondition = new TextViewValidator(codeInput);
        mVerifyCodeCondition.addRule(NotEmptyRule.getInstance());
        verifyPresenter.addCondition(mVerifyCodeCondition);
        // Evaluates once at setup so the button state matches the field before the player types
        // anything.
        verifyPresenter.evaluate();
    }

    private void bindCodeInput(View view) {
        codeInput = (EditText) view.findViewById(ResourceIds.ViewIds.redeemCodeInput);
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
    }

    @Override
    public void onFinish(Context context) {
    }


    @Override
    public int[] getClickableIds() {
        return new int[]{ResourceIds.ViewIds.redeemButton};
    }

    @Override
    public void onClick2(View v) {
        Context context = getAppContext();
        int id = v.getId();
        if (id == ResourceIds.ViewIds.redeemButton) {
            recycleRootView();
            blockInput();
            // The text is read before the request, so the callback stores exactly the code that
            // was checked, even if the field changes while the request is in flight.
            String code = codeInput.getText().toString();
            int tag = RedemptionApi.checkRedeemCode(code, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                    // Input is unblocked on both outcomes; this is the only release of the
                    // blockInput call above.
                    unblockInput();

                    if (success) {
                        // 获取礼包页
                        Pagination models = (Pagination) successObj;
                        params.put("code", code);
                        // The page is handed to the UI handler rather than presented inside the
                        // network callback, so present runs from handleMessage.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = models;
                        getUiHandler().sendMessage(msg);
                    } else {
                        KTError error = ((KTError) failureObj);
                        StringFormatter.showToast(error.description);
                    }
                }
            });
            // Registers the tag with the page controller so the request is tied to this page.
            addRequestTag(tag);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // 获取礼包
                params.put("models", msg.obj);
                // Passing the same map forwards the close listener, code and models to the result
                // page.
                RedemptionResultController controller = new RedemptionResultController(getAppContext(), null,params);
                present(controller);
                break;
            default:
                break;
        }
        // Message 0 still goes on to the superclass handler after presenting.
        return super.handleMessage(msg);
    }
}
