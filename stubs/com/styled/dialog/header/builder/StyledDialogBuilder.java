// Stand-in for the styled-dialog library's builder: collects the texts, the header image and the
// positive callback, then shows them in a MaterialDialog.
package com.styled.dialog.header.builder;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class StyledDialogBuilder
{
    private final Context context;
    private CharSequence title;
    private CharSequence description;
    private Integer headerDrawable;
    private CharSequence positiveText;
    private MaterialDialog.SingleButtonCallback onPositive;

    public StyledDialogBuilder(Context context)
    {
        this.context = context;
    }

    public StyledDialogBuilder setTitle(CharSequence title)
    {
        this.title = title;
        return this;
    }

    public StyledDialogBuilder setDescription(CharSequence description)
    {
        this.description = description;
        return this;
    }

    public StyledDialogBuilder setHeaderDrawable(Integer headerDrawable)
    {
        this.headerDrawable = headerDrawable;
        return this;
    }

    public StyledDialogBuilder setPositiveText(CharSequence positiveText)
    {
        this.positiveText = positiveText;
        return this;
    }

    public StyledDialogBuilder onPositive(MaterialDialog.SingleButtonCallback onPositive)
    {
        this.onPositive = onPositive;
        return this;
    }

    public MaterialDialog show()
    {
        MaterialDialog dialog = new MaterialDialog(context, title, description, headerDrawable, positiveText, onPositive);
        dialog.show();
        return dialog;
    }
}
