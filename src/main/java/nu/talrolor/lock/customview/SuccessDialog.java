/*
 * A success dialog that is set up through setters before it is shown. onCreate copies the header,
 * message and button text into the layout, each only when it is non-empty, and hides the message
 * when asked to. Back and cancel have no effect; only the OK button dismisses it. When the window
 * appears, onShow plays a scale animation on the success icon.
 */
package nu.talrolor.lock.customview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import nu.talrolor.lock.R;

public class SuccessDialog extends AppCompatDialog implements DialogInterface.OnShowListener {

    /**
     * These values are read only in onCreate, which runs when the dialog is first shown, so setter
     * calls made after that don't change what is displayed.
     */
    private String message = "";
    private boolean showMessage = true;
    private String header = "";
    private String buttonText = "";

    private TextView messageView;
    private TextView headerView;
    private Button okButton;

    public SuccessDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageVisible(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_success);
        setCancelable(false);
        // onShow is registered here so the animation starts once the window is actually visible,
        // not while the views are still being built.
        setOnShowListener(this);

        messageView = (TextView) findViewById(R.id.tvMessage);
        headerView = (TextView) findViewById(R.id.tvHeader);
        if (message.length() > 0) {
            messageView.setText(message);
        }
        if (!showMessage)
            messageView.setVisibility(View.GONE);

        // Only the header view is null-checked, so a layout without tvHeader still works; the
        // message view and OK button are used without a check.
        if (headerView != null && header.length() > 0)
            headerView.setText(header);

        okButton = (Button) findViewById(R.id.btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // An empty string keeps the button label from the layout.
        if (buttonText.length() > 0)
            okButton.setText(buttonText);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_0_1_500ms);
        View v = findViewById(R.id.fabSuccess);
        if (v != null)
            v.startAnimation(anim);
    }

    @Override
    public void onBackPressed() {
    }
}
