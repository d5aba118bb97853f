/*
 * Starts activities from any Context with FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the
 * task is reused and the activities above it are finished, not stacked again.
 */
package fm.webradio.mobile.android.utils;

import android.content.Context;
import android.content.Intent;

import fm.webradio.mobile.android.activity.RadioActivity;

public class NavigationUtils {

	public static void openRadioActivity(Context ctx, int page) {
		Intent intent = new Intent(ctx, RadioActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The "page" extra tells RadioActivity which page to show.
		intent.putExtra("page", page);

		ctx.startActivity(intent);
	}

	public static void openActivity(Context ctx, Class<?> cls) {
		Intent intent = new Intent(ctx, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}

}
