/*
 * A dialog that shows download progress as a percentage and cannot be cancelled; the back key does
 * nothing, and the cancel button dismisses it. setProgress looks up the percentage view on first
 * use, so it needs onCreate to have set the content view first.
 */
package nu.talrolor.lock.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nu.talrolor.lock.R;

public class DownloadingDialog extends Dialog {

    TextView percentView = null;

    public DownloadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_downloading);
        setCancelable(false);
        findViewById(R.id.btnCancel).setOnClickListener(( view)-> dismissOnCancel(view));
    }

    @Override
    public void onBackPressed() {
    }

    private void dismissOnCancel(View view) {
        dismiss();
    }

    public void setProgress(long percent) {
        if (percentView==null) {
            percentView= (TextView) findViewById(R.id.tvPercent);
        }
        // For example, 42 is shown as "42%".
        String progressString = percent + "%";
        percentView.setText(progressString);
    }
}
