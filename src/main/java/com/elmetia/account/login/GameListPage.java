/*
 * Second step of a secure login: it fetches the games tied to an account's platform login code,
 * shows up to eight in a grid, and logs in with the chosen one. onShow starts the fetch while not
 * logged in. The network callback posts the model to the UI handler, and handleMessage stores it
 * and calls showGames. Tapping a cell marks it selected and enables the login button, which calls
 * LoginManager.loginWithPlatformCode. Success or error code 150110 pushes a LoginFailedPage, and
 * code 150109 redirects to the login page.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ToolbarFactory;
import com.elmetia.core.ui.ToolbarFactory.ToolbarOptions;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.cell.GameGridItemImpl;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRedirector;
import com.elmetia.model.AccountModel;
import com.elmetia.model.GameBrief;
import com.elmetia.model.GameListModel;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.PageController;
import com.elmetia.res.ResourceIds;
import com.elmetia.tools.StringFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class GameListPage extends PageController {
    /**
     * Assigned only in handleMessage; the login click reads its selected id, so the fetch must
     * have succeeded first.
     */
    GameListModel gameListModel;

    GridView gameGrid;

    TextView loginButton;

    com.elmetia.login.LoginSettings settings;

    /**
     * Stays -1 until a grid cell is tapped; the login button is disabled by updateGlobalClose and
     * re-enabled by a tap.
     */
    int selectedIndex = -1;

    private AccountModel userModel;

    private String accountId;

    /**
     * Set on successful login so that later onShow calls do not fetch the list again.
     */
    private boolean loggedIn = false;

    public GameListPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);

        // When params are given they must hold a non-null "login_usermodel", because its
        // platformLoginCode is read straight away as the account id.
        if (params != null) {
            userModel = (AccountModel) params.get("login_usermodel");
            accountId = userModel.user.platformLoginCode;
            settings = (com.elmetia.login.LoginSettings) params.get("login_settings");
        }

    }

    @Override
    protected void configure(PageOptions options) {
        super.configure(options);

        options.layoutRes = ResourceIds.LayoutIds.login_game_list;
    }

    @Override
    protected String[] getNotificationNames() {
        return new String[] {
                "kt.loginregister.finish", "kt.sso.failure"
        };
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);

        // Both notifications return this page to view without animation.
        if (notification.matches("kt.loginregister.finish") || notification.matches("kt.sso.failure")) {
            showWithoutAnimation(getAppContext());
        }
    }

    @Override
    public void onShow(Context mActivity) {
        super.onShow(mActivity);

        if (!loggedIn) {
            updateGlobalClose();
        }
    }

    @Override
    public void onClick2(View v) {
        int id = v.getId();
        if (id == ResourceIds.ViewIds.game_list_login) {
            blockInput();
            // Sends the account id, the model's selected id and the tapped grid position together.
            int tag = LoginManager.loginWithPlatformCode(accountId, gameListModel.getSelectedId(), selectedIndex, new KTAccountManager.KTLoginListener() {

                @Override
                public void onLoginResult(boolean success, KTUser mUser, KTError error) {
                    unblockInput();

                    Intent intent = new Intent();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("login_settings", settings);

                    if (!success) {
                        switch (error.code) {
                            // Code 150109 redirects through LoginRedirector with the model id and
                            // reopens the login page with the current settings.
                            case 150109:
                                LoginRedirector.redirect(getAppContext(), userModel.getId());
                                PageUtils.openLoginPage(GameListPage.this, settings);
                                break;

                            case 150110:

                                // The extra holds the count from before recordFailure, while
                                // LoginFailedPage reads getFailCount from the same model after the
                                // call.
                                intent.putExtra("faile_numbers", userModel.getFailCount());
                                userModel.recordFailure(getAppContext());
                                intent.putExtra("secure_result", success);
                                params.put("login_usermodel", userModel);
                                LoginFailedPage controller = new LoginFailedPage(getAppContext(), intent,
                                        params);
                                pushController(getAppContext(), controller);

                                break;

                            default:
                                StringFormatter.showToast(error.description);
                                break;
                        }
                    } else {
                        // Success marks the model logged in and pushes LoginFailedPage with
                        // secure_result true, which selects its success layout.
                        loggedIn = true;

                        userModel.markLoggedIn(getAppContext());
                        intent.putExtra("secure_result", success);

                        params.put("login_usermodel", userModel);
                        LoginFailedPage controller = new LoginFailedPage(getAppContext(), intent, params);
                        pushController(getAppContext(), controller);
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    @Override
    protected int[] getClickableIds() {
        return new int[] {
                ResourceIds.ViewIds.game_list_login
        };
    }

    @Override
    protected View createTitlebar(Context context) {
        ToolbarOptions option = new ToolbarOptions();
        option.titleText = getAppContext().getResources().getString(ResourceIds.StringIds.secure_login_title);

        return ToolbarFactory.inflateToolbar(context, this, option);
    }

    @Override
    protected void onViewAttached(Context context, View targetView) {
        super.onViewAttached(context, targetView);

        gameGrid = (GridView) targetView.findViewById(ResourceIds.ViewIds.game_list_grid);
        gameGrid.setSelector(new ColorDrawable(Color.TRANSPARENT)); // no highlight on pressed items

        loginButton = (TextView) targetView.findViewById(ResourceIds.ViewIds.game_list_login);

    }

    /**
     * Disables login and blocks input while the game list loads. On success the model is posted to
     * the UI handler and the container is shown. On failure the error is shown as a toast, code
     * 150109 redirects to the login page, and showContainerNow runs. Input is unblocked in both
     * cases.
     */
    public void updateGlobalClose() {
        loginButton.setEnabled(false);
        blockInput();
        int tag = AccountApi.fetchGameList(accountId, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object obj1, Object obj2) {
                if (success) {
                    GameListModel games = (GameListModel) obj1;
                    // A new Message has what 0, which is the case handleMessage handles, so the
                    // grid is built on the UI thread.
                    Message message = new Message();
                    message.obj = games;
                    getUiHandler().sendMessage(message);
                    showContainer();
                } else {
                    KTError error = (KTError) obj2;
                    StringFormatter.showToast(error.description);

                    if (error.code == 150109) {
                        LoginRedirector.redirect(getAppContext(), userModel.getId());
                        PageUtils.openLoginPage(GameListPage.this, settings);
                    }
                    showContainerNow();
                }
                unblockInput();
            }
        });

        addRequestTag(tag);
    }

    /**
     * At most the first 8 games get cells; a null or empty list gives an empty adapter.
     */
    public void showGames(GameListModel gameListModel) {
        ArrayList<GameBrief> games = gameListModel.getGames();

        ArrayList<ListItem> array = new ArrayList<ListItem>();
        if (games != null) {
            if (!games.isEmpty()) {
                for (int i = 0; i < Math.min(games.size(), 8); i++) {
                    GameGridItemImpl itemImpl = new GameGridItemImpl(games.get(i));
                    array.add(itemImpl);
                }
            }
        }

        ItemAdapter adapter = new ItemAdapter(getAppContext(), gameGrid, array);
        gameGrid.setAdapter(adapter);

        gameGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemAdapter adapter = (ItemAdapter) gameGrid.getAdapter();
                // Gives each item 1 if it is the tapped position and 0 otherwise, then refreshes,
                // so only one cell shows as selected.
                for (int i = 0; i < adapter.getCount(); i++) {
                    ((ListItem) adapter.getItem(i)).onEvent(1,
                            position == i ? 1 : 0, null);
                }
                adapter.notifyDataSetChanged();
                selectedIndex = position;
                loginButton.setEnabled(true);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                gameListModel = (GameListModel) msg.obj;
                showGames(gameListModel);
                break;

            default:
                break;
        }

        // The base handler still runs after the case is handled.
        return super.handleMessage(msg);
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[] {
                ResourceIds.ViewIds.game_list_grid
        };
    }

}
