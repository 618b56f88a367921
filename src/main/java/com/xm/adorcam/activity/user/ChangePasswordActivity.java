/*
 * Lets the user change the account password from three masked fields: current, new and confirm.
 * Focusing a field shows only that field's eye icon, and tapping an eye flips that field between
 * masked and plain text; both paths meet in onPasswordViewActivated. The title bar's right text
 * runs checkPassword and, if it passes, shows a loading dialog and sends the current and confirm
 * values through XMAccountController. The reply opens a dialog, and pressing OK after a success
 * closes the screen. A separate handler opens ForgotPasswordActivity with the stored user id.
 */
package com.xm.adorcam.activity.user;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.optimus.edittextfield.EditTextField;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.DialogClickType;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;

import okhttp3.Call;

public class ChangePasswordActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private EditTextField currentEt;
    private EditTextField newEt;
    private EditTextField confirmEt;
    private ImageView currentIv;
    private ImageView newIv;
    private ImageView confirmIv;
    /**
     * Shared error line for both checkPassword failures; it is hidden again when the new or
     * confirm field gains focus or when both checks pass.
     */
    private TextView confirmErrTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The class never sets a content view itself, so the ids looked up in initView depend on
        // the layout from initLayout and must be looked up after super.onCreate.
        initView();
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_change_password;
    }

    @Override
    protected void onResume() {
        super.onResume();



    }


    /**
     * Public with one View argument, the signature Android needs for an onClick handler named in
     * layout XML; it is not wired up in this class. The email extra is filled from the user id
     * that DBUtils has stored.
     */
    public void onChangePasswordForgot(View view) {

        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        intent.putExtra("email",DBUtils.getInstance().getUserId());
        startActivity(intent);
    }

    private void initView() {
        titleBar = findViewById(R.id.account_change_password_title_bar);
        // Bolds the centered title by drawing it with fake bold rather than switching to a bold
        // typeface.
        TextPaint textPaint = titleBar.getCenterTextView().getPaint();
        textPaint.setFakeBoldText( true );
        currentIv = findViewById( R.id.account_change_password_current_eye );
        setOnClickListener( currentIv );
        currentEt = findViewById( R.id.account_change_password_current_et );
        currentEt.setTypeface( Typeface.DEFAULT );
        // Starts masked; togglePasswordVisibility switches between this and plain display.
        currentEt.setTransformationMethod( new PasswordTransformationMethod() );
        // Each field gets a focus listener so that gaining focus changes which eye icon is shown;
        // the eye's own click listener is set just above.
        focusChangeListener( currentEt );
        newIv = findViewById( R.id.account_change_password_new_eye );
        setOnClickListener( newIv );
        newEt = findViewById( R.id.account_change_password_new_et );
        newEt.setTypeface( Typeface.DEFAULT );
        newEt.setTransformationMethod( new PasswordTransformationMethod() );
        focusChangeListener( newEt );
        confirmIv = findViewById( R.id.account_change_password_confirm_eye );
        setOnClickListener( confirmIv );
        confirmEt = findViewById( R.id.account_change_password_confirm_et );
        confirmEt.setTypeface( Typeface.DEFAULT );
        confirmEt.setTransformationMethod( new PasswordTransformationMethod() );
        focusChangeListener( confirmEt );
        confirmErrTv = findViewById( R.id.account_change_password_confirm_err );
        titleBar.setListener( new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {

                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                } else if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    // 发送服务器修改密码
                    if (checkPassword()) {
                        LoadingDialog.showDialog( ChangePasswordActivity.this );
                        // The confirm text is sent as the new password; checkPassword has just
                        // made sure it equals the new field.
                        XMAccountController.changeUserPassowrd( currentEt.getText().toString(), confirmEt.getText().toString(), new OkHttpUtil.NetCall() {
                            @Override
                            public void success(final Result result, Call call, String response) {
                                AppLog.log( response );
                                // On success, only the dialog's OK press finishes the activity; a
                                // press of any other type leaves the screen open with the fields
                                // as typed.
                                if (result.isResult()) {
                                    IosDialog.defaultPositive( getString( R.string.account_change_password_successfully ),
                                            ChangePasswordActivity.this, new IosDialog.DialogClickListener() {
                                                @Override
                                                public void listener(DialogClickType type) {
                                                    if (type == DialogClickType.CLICK_TYPE_OK) {
                                                        finish();
                                                    }
                                                }
                                            } );
                                } else {
                                    // A rejected change passes the result code to IosDialog, not a
                                    // resolved message string.
                                    IosDialog.defaultPositive( result.getCode(),ChangePasswordActivity.this);
                                }
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                // A transport failure only removes the loading dialog; the user
                                // gets no message.
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void error(HttpErrorInfo httpErrorInfo) {
                                LoadingDialog.dismissDialog();
                                // The snackbar appears only when the error reports no network;
                                // other HTTP errors just end the loading state.
                                if (httpErrorInfo != null && !httpErrorInfo.isNetworkAvailable()) {
                                SnackBarUtils.topErrorMessage( ChangePasswordActivity.this,ChangePasswordActivity.this.titleBar, getString( R.string.network_loading_error_string ) );
                               }
                            }
                        } );

                    }
                }

            }


        } );
    }

    /**
     * Validates only the new and confirm fields. The new password must be 8 to 20 characters
     * inclusive, so 7 fails, 8 and 20 pass, and 21 fails, and the confirm text must match it
     * exactly. Both failures show the same error string; the current field is not checked here.
     */
    private boolean checkPassword() {
        String newPassword = newEt.getText().toString();
        if (newPassword.length() < 8 || newPassword.length() > 20) {
            confirmErrTv.setText( getString( R.string.account_change_error_password ) );
            confirmErrTv.setVisibility( View.VISIBLE );
            return false;
        }
        if (!newPassword.equals( confirmEt.getText().toString() )) {
            confirmErrTv.setText( getString( R.string.account_change_error_password ) );
            confirmErrTv.setVisibility( View.VISIBLE );
            return false;
        }

        confirmErrTv.setVisibility( View.GONE );
        return true;
    }

    /**
     * Losing focus does nothing, so the last focused field's eye stays visible until another field
     * takes focus.
     */
    private void focusChangeListener(final EditTextField editTextField) {
        editTextField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onPasswordViewActivated( v );
                }
            }
        } );
    }

    /**
     * A tap on an eye icon goes through onPasswordViewActivated, where eye ids toggle masking.
     */
    private void setOnClickListener(ImageView imageView) {
        imageView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasswordViewActivated( v );
            }
        } );
    }

    /**
     * One dispatcher for two kinds of events. Eye ids come from clicks and toggle masking, while
     * field ids come from focus gains and decide which single eye icon is visible. Focusing the
     * new or confirm field also hides the error line; focusing the current field leaves it as it
     * is.
     */
    private void onPasswordViewActivated(View view) {
        switch (view.getId()) {
            case R.id.account_change_password_current_eye:
                togglePasswordVisibility( currentEt, currentIv );
                break;
            case R.id.account_change_password_new_eye:
                togglePasswordVisibility( newEt, newIv );
                break;
            case R.id.account_change_password_confirm_eye:
                togglePasswordVisibility( confirmEt, confirmIv );
                break;
            case R.id.account_change_password_current_et:
                currentIv.setVisibility( View.VISIBLE );
                newIv.setVisibility( View.GONE );
                confirmIv.setVisibility( View.GONE );
                break;
            case R.id.account_change_password_new_et:
                currentIv.setVisibility( View.GONE );
                newIv.setVisibility( View.VISIBLE );
                confirmIv.setVisibility( View.GONE );
                confirmErrTv.setVisibility( View.GONE );
                break;
            case R.id.account_change_password_confirm_et:
                currentIv.setVisibility( View.GONE );
                newIv.setVisibility( View.GONE );
                confirmIv.setVisibility( View.VISIBLE );
                confirmErrTv.setVisibility( View.GONE );
                break;
            default:
                break;
        }
    }

    /**
     * An identity check against the shared HideReturnsTransformationMethod instance decides the
     * state. Fields start with their own new PasswordTransformationMethod, which is not that
     * instance, so the first tap goes to the else branch and reveals the text. The next tap masks
     * it again with the shared password instance, and so on.
     */
    private void togglePasswordVisibility(EditTextField editTextField, ImageView imageView) {
        if (editTextField.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
            imageView.setImageResource( R.drawable.edit_not_display );
            editTextField.setTransformationMethod( PasswordTransformationMethod.getInstance() );
        } else {
            imageView.setImageResource( R.drawable.edit_display );
            editTextField.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
        }
    }

}
