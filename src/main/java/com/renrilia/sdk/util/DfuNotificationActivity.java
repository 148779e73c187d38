/*
 * Relays a launch back to the app: when started as the root of a new task, it opens a new task for
 * the class of the SDK's current activity, carries over this intent's extras, then always finishes
 * itself.
 */
package com.renrilia.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renrilia.sdk.Ea2pSdk;

public class DfuNotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isTaskRoot())
		{
			Log.e("TEST", "DfuNotificationActivity-----------11");
			// Requires Ea2pSdk to have a current activity; a null there throws before anything
			// starts.
			final Intent parentIntent = new Intent(this, Ea2pSdk.getInstance().getCurrentActivity().getClass());
			parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parentIntent.putExtras(getIntent().getExtras());
			startActivity(parentIntent);
		}

		Log.e("TEST", "DfuNotificationActivity-----------22");
		finish();
	}

}
