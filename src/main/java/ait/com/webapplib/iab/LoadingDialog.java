package ait.com.webapplib.iab;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device
	 * density.
	 * 
	 * @param dp
	 *            A value in dp (density independent pixels) unit. Which we need
	 *            to convert into pixels
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to dp depending on
	 *         device density
	 */
	public static float convertDpToPx(Context context, float dp) {
		// The added 0.5 rounds to nearest when the caller casts to int. For example, 80dp at
		// density 1.5 is 120 + 0.5, which casts to 120.
		float scale = context.getResources().getDisplayMetrics().density;
		float px = dp * scale;
		return px + 0.5f;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A transparent background leaves only the spinner visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Context context = getContext();
		ProgressBar prg = new ProgressBar(context);
		int dp80 = (int) convertDpToPx(context, 80);
		addContentView(prg, new ViewGroup.LayoutParams(dp80, dp80));
		// Back can cancel the dialog, but touches outside it cannot.
		setCanceledOnTouchOutside(false);
		setCancelable(true);
	}

	public static LoadingDialog createAndShow(Context context) {
		LoadingDialog dialog = new LoadingDialog(context);
		// Any exception from show() is ignored, so the dialog is returned either way.
		try {
			dialog.show();
		} catch (Exception e) {
		}
		return dialog;
	}

	@Override
	public void dismiss() {
		// Exceptions from dismissing are ignored, so callers may dismiss at any time.
		try {

			super.dismiss();
		} catch (Exception e) {
		}
	}
}
