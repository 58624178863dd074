/*
 * Edits one text field of the user's profile and sends it to the server. The integer extra "edit"
 * picks the field and the title (0 realName, 1 nickName, 2 dormitory, 3 description). The "data"
 * extra seeds the text box, which is then focused with its text selected and the keyboard shown.
 * The save menu item builds a one-key JSON object and sends it with the stored UserId and token.
 * It saves the returned UserInfo to preferences and closes the screen on completion, and leaving
 * the screen hides the keyboard.
 */
package com.pelnolix.activitys.user;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEditActivity extends BaseActivity {
    /**
     * Taken from the "edit" extra, defaulting to 0. Values outside 0 to 3 set no title and send an
     * empty JSON object.
     */
    private int editType;
    private EditText editText;
    private UserService userService = null;

    private UserId currentUserId;

    /**
     * For example, edit=1 with text "Tom" sends {"nickName":"Tom"}. The loading dialog stays up
     * until the request ends.
     */
    private void saveEdit() {
        JSONObject json = new JSONObject();
        try {
            String result = editText.getText().toString();
            if (editType == 0) json.put("realName", result);
            else if (editType == 1) json.put("nickName", result);
            else if (editType == 2) json.put("dormitory", result);
            else if (editType == 3) json.put("description", result);
        } catch (JSONException e) {
        }
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        userService.updateUserInfo(currentUserId.userId, currentUserId.token, json.toString())
                .map(new Function<UserInfo, UserInfo>() {
                    @Override
                    public UserInfo apply(UserInfo user) {
                        // Storing the returned UserInfo here lets screens that read
                        // UserPreferences, such as UserActivity's cached path, show the edited
                        // value.
                        UserPreferences.saveObject(UserEditActivity.this, user);
                        return user;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<UserInfo>() {
                    @Override
                    public void onComplete() {
                        // The screen closes only on completion; on error it stays open with the
                        // typed text, so the user can press save again.
                        finish();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        ErrorHandler.handle(UserEditActivity.this, e);
                    }

                    @Override
                    public void onNext(UserInfo user) {
                    }
                });
    }

    public void initViews(){
        editText = (EditText) findViewById(R.id.editText);
        // A missing "data" extra leaves the box empty.
        editText.setText(getIntent().getStringExtra("data"));

        // Relies on editType having been set in onCreate before this call.
        if (editType == 0)
            setTitle(R.string.user_edit_name);
        else if (editType == 1)
            setTitle(R.string.user_edit_nickname);
        else if (editType == 2)
            setTitle(R.string.user_edit_address);
        else if (editType == 3)
            setTitle(R.string.user_edit_sign);

        // Posted so focus and the keyboard request happen once the view is attached. selectAll
        // means the first keystroke replaces the old value.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                editText.selectAll();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Read before initViews because initViews picks the title from it.
        editType = getIntent().getIntExtra("edit", 0);
        initViews();

        // Read after initViews; only saveEdit uses it, and that runs from the menu after onCreate.
        currentUserId = UserPreferences.getObject(this, UserId.class);

        if (userService == null)
            userService = BaseRequest.retrofit.create(UserService.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveEdit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard from whichever view has focus so it does not stay open over the next
        // screen.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
