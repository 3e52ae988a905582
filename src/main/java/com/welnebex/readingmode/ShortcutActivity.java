/*
 * Answers a launcher's request to create a shortcut: it returns a shortcut that opens
 * SwitchRMActivity, with a fixed label and the app icon, then closes without showing a screen.
 */
package com.welnebex.readingmode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public class ShortcutActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this, SwitchRMActivity.class);
		// The icon is passed as a resource reference, so the launcher loads it from this package.
		Parcelable wrap = android.content.Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
		Intent shortcut = new Intent();
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Enable/Disable Reading Mode");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, wrap);
		// The result is set before finish() so that the calling launcher receives the shortcut.
		this.setResult(RESULT_OK, shortcut);
		this.finish();
	}

}
