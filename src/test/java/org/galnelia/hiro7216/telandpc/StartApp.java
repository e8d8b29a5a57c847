/*
 * Builds TelAndPc under Robolectric and prints its title, button labels and the text views that
 * have ids, by walking the view tree.
 */
package org.galnelia.hiro7216.telandpc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the launcher activity TelAndPc under Robolectric as its host and prints what the screen
 * shows. Not part of the test suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		TelAndPc activity = Robolectric.buildActivity(TelAndPc.class).setup().get();
		System.out.println("title:  " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Button is checked before TextView because a Button is also a TextView. Text views without an
	 * id and views that are not groups print nothing, while groups are walked depth-first in child
	 * order.
	 */
	private static void print(View view) {
		if (view instanceof Button) {
			System.out.println("button: " + ((Button) view).getText());
		} else if (view instanceof TextView && view.getId() != View.NO_ID) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
