/*
 * Shows a confirm/cancel dialog whose title, message and button labels are filled in for each use:
 * free text, the user agreement, a list of runtime permissions or one special permission. The
 * constructor inflates the layout, makes the dialog non-cancelable so back and outside touches
 * don't close it, and wires both buttons once. Each show variant then opens the dialog and
 * rewrites the four views. Either button reports to the listener, if one is set, and then closes
 * the dialog.
 */
package com.selsatix.shalouandroid.widget;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selsatix.shalouandroid.R;

import java.util.ArrayList;
import java.util.List;

public class CommonRequestDialog extends Dialog {
    private final static String TAG = "SelsaTix CommonRequestDialog";

    /**
     * Kept to resolve string resources for the permission labels and the formatted message.
     */
    private Context parentContext;
    /**
     * May stay null, in which case the buttons only close the dialog.
     */
    private OnDialogActionListener actionListener;

    private TextView textViewTitle = null;
    private TextView textViewContent = null;

    private Button btnCancel = null;
    private Button btnConfirm = null;

    public interface OnDialogActionListener {
        void onConfirm();
        void onCancel();
    }

    public CommonRequestDialog(@NonNull Context context) {
        super(context);
        this.parentContext = context;
        // 加载布局 XML
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_common_request, null);
        // The layout is inflated with a null parent, so its root layout params are ignored; the
        // window size is set further down instead.
        setContentView(rootView);

        // 设置背景透明，让 XML 设置的圆角生效
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 设置弹窗不可取消（点击外部不消失）
        setCancelable(false);

        textViewTitle = rootView.findViewById(R.id.dialog_title);
        textViewContent = rootView.findViewById(R.id.dialog_message);

        btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnConfirm = rootView.findViewById(R.id.btn_confirm);


        // 处理确认按钮
        btnConfirm.setOnClickListener(v -> {
            if(actionListener != null){
                // The listener runs before dismiss, so it sees the dialog still showing.
                actionListener.onConfirm();
            }
            dismiss(); // 手动关闭
        });

        // 处理取消按钮
        btnCancel.setOnClickListener(v -> {
            if(actionListener!=null){
                actionListener.onCancel();
            }
            dismiss();
        });

        // 策略：确保 Dialog 的宽度设置为 MATCH_PARENT
        // 设置结果：Dialog 本身会填满屏幕，但它的背景是透明的
        // 视觉效果：XML 里的圆角卡片 (dialog_card_bg) 就会浮在屏幕中间
        Window window = getWindow();
        if (window != null) {
            // Width spans the screen while height follows the content.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 更新弹窗内容并显示
     */
    public void showCustom(String dialogTitleString, String dialogContentString,String btnCancelString, String btnConfirmString){
        // The dialog is shown first and the texts are set afterwards, directly on the views found
        // in the constructor.
        super.show();
        this.textViewTitle.setText(dialogTitleString);
        this.textViewContent.setText(dialogContentString);
        this.btnCancel.setText(btnCancelString);
        this.btnConfirm.setText(btnConfirmString);
    }

    public void showCustom(String dialogTitleString, String dialogContentString){
        super.show();
        this.textViewTitle.setText(dialogTitleString);
        this.textViewContent.setText(dialogContentString);
        // Labels fall back to the shared cancel and confirm strings.
        this.btnCancel.setText(R.string.cancel);
        this.btnConfirm.setText(R.string.confirm);
    }

    public void showCustom_agreement(){
        super.show();
        this.textViewTitle.setText(R.string.user_agreement_and_privacy_policy);
        this.textViewContent.setText(R.string.user_agreement_and_privacy_policy_content);
        // Cancel reads as exit and confirm as agree here; what either choice does is up to the
        // listener.
        this.btnCancel.setText(R.string.exit);
        this.btnConfirm.setText(R.string.agree);
    }

    public void showCustom(List<String> permissionKeys){
        super.show();
        // Unknown keys are dropped, so an empty or unmatched list puts an empty string into the
        // message.
        String content = String.join("\n",  CommonRequestDialog.this.permissionKeyToText(permissionKeys));
        // 更新标题
        this.textViewTitle.setText(R.string.permission_request);
        // The joined labels, one per line, fill the placeholder of the permission request message.
        this.textViewContent.setText(this.parentContext.getString(R.string.permission_request_content,content));
        this.btnCancel.setText(R.string.cancel);
        this.btnConfirm.setText(R.string.apply_now);
    }

    public void showSpecial(String specialPermissionName){
        super.show();
        this.textViewTitle.setText(R.string.permission_request);
        // Uses the same message as the list variant, with the given name inserted as-is instead of
        // a list of translated labels.
        this.textViewContent.setText(this.parentContext.getString(R.string.permission_request_content,specialPermissionName));
        this.btnCancel.setText(R.string.cancel);
        this.btnConfirm.setText(R.string.apply_now);
    }

    /**
     * Maps each permission constant to its localized label and keeps the input order. Keys outside
     * the ten handled cases are skipped, and duplicate keys are repeated. For example, READ_SMS
     * followed by SEND_SMS yields two labels in that order.
     */
    private List<String> permissionKeyToText(List<String> permissionKeys){
        List<String> permissionTexts = new ArrayList<>();
        // 遍历 permissionKeys 并绑定相应的文本
        for (String key : permissionKeys) {
            switch (key) {
                case Manifest.permission.READ_CALL_LOG:
                    permissionTexts.add(this.parentContext.getString(R.string.permission_read_call_log));
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    permissionTexts.add(this.parentContext.getString(R.string.permission_read_phone_state));
                    break;
                case Manifest.permission.READ_SMS:
                    permissionTexts.add(this.parentContext.getString(R.string.permission_read_sms));
                    break;
                case Manifest.permission.READ_CONTACTS:
                    permissionTexts.add(this.parentContext.getString(R.string.permission_read_contacts));
                    break;
                case Manifest.permission.READ_MEDIA_IMAGES:
                    permissionTexts.add(this.parentContext.getString(R.string.permission_read_media_images));
                    break;
                case Manifest.permission.READ_MEDIA_AUDIO:
                    permissionTexts.add(this.parentContext.getString(R.string.permission_read_media_audio));
                    break;
                case Manifest.permission.WRITE_CALL_LOG:
                    permissionTexts.add(this.parentContext.getString(R.string.permission_write_call_log));
                    break;
                case Manifest.permission.WRITE_CONTACTS:
                    permissionTexts.add(this.parentContext.getString(R.string.permission_write_contacts));
                    break;
                case Manifest.permission.SEND_SMS:
                    permissionTexts.add(this.parentContext.getString(R.string.permission_send_sms));
                    break;
                case Manifest.permission.POST_NOTIFICATIONS:
                    permissionTexts.add(this.parentContext.getString(R.string.permission_post_notify));
                    break;
                default:
                    // 未定义的权限忽略
                    break;
            }
        }
        return permissionTexts;
    }


    /**
     * 设置事件监听器的 Setter 方法
     */
    public void setOnDialogActionListener(OnDialogActionListener listener) {
        // Replaces any earlier listener; passing null makes both buttons only close the dialog.
        this.actionListener = listener;
    }
}
