/*
 * Adds one padded text row per item to the list layout in array order, so a row's position equals
 * its index in items. A tap reports the dialog and that index to the activity when the context is
 * an AnimationActivity, then dismisses. That dismissal is not a cancel, so onDialogCancel is not
 * called for it.
 */
package com.iflytek.controlview.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.common.util.DensityUtil;
import com.iflytek.commonactivity.AnimationActivity;
import com.uvoice.video.R;

// A title and choices; a click goes to the AnimationActivity's onDialogItemSelected.
public class ListDialog extends BaseDialog {
    public ListDialog(final Context c, int dialogId, String title, String[] items) {
        super(c, dialogId);
        setContentView(R.layout.dialog_list);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        LinearLayout list = findViewById(R.id.dialog_list);
        // Converted once, then used on all four sides of every row.
        int padding = DensityUtil.dpToPx(12, c);
        for (int i = 0; i < items.length; i++) {
            // Copied into a final local so each click listener keeps its own index.
            final int position = i;
            TextView item = new TextView(c);
            item.setText(items[i]);
            item.setTextSize(16);
            // The two-argument getColor needs API level 23 or higher.
            item.setTextColor(c.getResources().getColor(R.color.common_dialog_text, null));
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (c instanceof AnimationActivity) {
                        ((AnimationActivity) c).onDialogItemSelected(ListDialog.this, position);
                    }
                    dismiss();
                }
            });
            list.addView(item);
        }
    }
}
