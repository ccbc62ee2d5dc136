/*
 * A title-less consent dialog built from dialog_agree, whose only way out by default is the agree
 * button. Outside touches are ignored, and back does nothing until setBackCancelable(true).
 * Agreeing dismisses the dialog and then calls onAgree; an allowed back dismisses it and calls
 * onDismiss. setHeader fills in the icon and title shown above the text.
 */
package com.telbenex.launcher.theme.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbenex.launcher.theme.base.R;

/**
 * 欧盟隐私协议弹窗
 */
public class AgreeDialog extends Dialog {

    private boolean backCancelable = false;
    private AgreeListener agreeListener;

    public AgreeDialog(Context context) {
        super(context);
        // Must come before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_agree);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.agree_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, so the listener always sees the dialog already
                // closed.
                dismiss();
                if(agreeListener != null) {
                    agreeListener.onAgree();
                }
            }
        });
    }

    public void setHeader(int iconRes, String title) {
        ((ImageView) findViewById(R.id.agree_icon)).setImageResource(iconRes);
        ((TextView) findViewById(R.id.agree_title)).setText(title);
    }

    public void setAgreeListener(AgreeListener listener) {
        this.agreeListener = listener;
    }

    public void setBackCancelable(boolean backCancelable) {
        this.backCancelable = backCancelable;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so a back press that is not allowed is simply
        // dropped.
        if(backCancelable) {
            dismiss();
            if(agreeListener != null) {
                agreeListener.onDismiss();
            }
        }
    }

    public interface AgreeListener {
        void onAgree();

        void onDismiss();
    }
}
