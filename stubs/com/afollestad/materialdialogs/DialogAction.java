// Stand-in for the material-dialogs library's DialogAction: the button a dialog callback was fired by.
package com.afollestad.materialdialogs;

public enum DialogAction
{
    POSITIVE
}
