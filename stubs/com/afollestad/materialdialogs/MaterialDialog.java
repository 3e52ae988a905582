// Stand-in for the material-dialogs library's MaterialDialog: a plain dialog with a header image,
// a title, a description and one positive button that hands DialogAction.POSITIVE to its callback.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialDialog extends Dialog
{
    public interface SingleButtonCallback
    {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    /**
     * The library itself builds dialogs through MaterialDialog.Builder and has no public
     * constructor like this one.
     */
    public MaterialDialog(Context context, CharSequence title, CharSequence description, Integer headerDrawable,
                          CharSequence positiveText, final SingleButtonCallback onPositive)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (headerDrawable != null)
        {
            ImageView header = new ImageView(context);
            header.setImageResource(headerDrawable);
            layout.addView(header);
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(20);
        layout.addView(titleView);
        TextView descriptionView = new TextView(context);
        descriptionView.setText(description);
        layout.addView(descriptionView);
        Button positive = new Button(context);
        positive.setId(android.R.id.button1);
        positive.setText(positiveText);
        positive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (onPositive != null)
                    onPositive.onClick(MaterialDialog.this, DialogAction.POSITIVE);
                // Dismisses on every click, while the library dismisses only when autoDismiss is
                // on, which is its default.
                dismiss();
            }
        });
        layout.addView(positive);
        setContentView(layout);
    }
}
