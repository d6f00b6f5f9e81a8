/*
 * Builds and shows an alert dialog for one info message, with localized text, an optional drawable
 * and buttons taken from the message's actions.
 */
package net.zalneza.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zalneza.api.models.InfoMessage;
import net.zalneza.gogame.R;

public class InfoMessageUtils {
	private static final String TAG = InfoMessageUtils.class.getSimpleName();
	
	public static void show(final Context context, final InfoMessage m) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// Cuts the language code to two letters for the map lookup, so a longer code keeps its
		// first two; shorter codes fall back to en.
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		if (lang.length() < 2) {
			lang = "en";
		} else if (lang.length() > 2) {
			lang = lang.substring(0, 2);
		}
			
		String title = m.titles.get(lang);
		String description = m.descriptions.get(lang);
		
		// Missing translations fall back to English; if English is also missing, a null title or
		// description is passed on.
		if (title == null) {
			title = m.titles.get("en");
		}
		if (description == null) {
			description = m.descriptions.get("en");
		}
		builder.setTitle(title);

		
		int imageResId = 0;
		if (m.useResourceId != null && m.useResourceId.length() > 0) {
			// The drawable name is the resource id with the _im_ prefix; getIdentifier returns 0
			// if it is absent, and the dialog then shows plain text.
			imageResId = context.getResources().getIdentifier("_im_" + m.useResourceId, "drawable", context.getPackageName());
			if (imageResId <= 0) {
				Log.w(TAG, "Drawable resource not found");
			}
		}
		
		if (imageResId > 0) {
			// A drawable resource was specified: custom layout to display the image and the
			// description text
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.dialog_info_message_with_image, null);
			
			ImageView imageView = v.findViewById(R.id.image_view);
			TextView txtDescription = v.findViewById(R.id.txt_description);
			
			imageView.setImageResource(imageResId);
			txtDescription.setText(description);
			
			builder.setView(v);
		} else {
			// Default mode: simply display the description text
			builder.setMessage(description);
		}
		
		// With no actions, the dialog still gets an OK button that only dismisses it.
		if (m.actions.size() == 0) {
			builder.setPositiveButton(android.R.string.ok, null);
		} else {
			// Only the labels ok and no_thanks make buttons; other labels are ignored, and a later
			// ok action replaces an earlier positive button.
			for (final InfoMessage.Action action : m.actions) {
				if (action.label.equals("ok")) {
					builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the app_store target type acts: it opens the store page for the
							// package named in target through a market URI.
							if (action.targetType.equals("app_store")) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse("market://details?id=" + action.target));
								context.startActivity(i);
							}
						}
					});
				} else if (action.label.equals("no_thanks")) {
					builder.setNegativeButton(android.R.string.no, null);
				}
			}
		}
		
		builder.show();
	}
}
