/*
 * Launches the main activity under Robolectric and checks the stamp card it shows: the
 * description, two rows of three stamp views and the Scan button. printScreen prints the visible
 * view tree to standard output, one line per view, with its text or, for image views, the
 * background resource name.
 */
package com.calrario.freshstamp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheStampCard() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        printScreen(activity.getWindow().getDecorView(), "");

        assertEquals("Collect 6 stamps and get a coffee on us",
                ((TextView) activity.findViewById(R.id.txtDescription)).getText().toString());
        // Two rows of three give the six stamps that the description promises.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.lLayUp)).getChildCount());
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.lLayDown)).getChildCount());
        assertEquals("Scan", ((Button) activity.findViewById(R.id.btnRegister)).getText().toString());
    }

    /** Prints what the screen shows: each visible view, its text, and which stamps are filled. */
    static void printScreen(View view, String indent) {
        // A view that isn't VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof ImageView && view.getBackground() != null) {
            // An image view's label is the entry name of the resource its background came from, so
            // a filled stamp prints as "ImageView stamp_checked".
            text = " " + view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
        }
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            // Each level of children is indented two spaces more than its parent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printScreen(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
