/*
 * Title bar built in code rather than from XML. The constructor adds a Back button and then a
 * title to the horizontal layout. Back does nothing until setActivityAndTitle sets the text and
 * binds Back to finish the given activity, so each screen must call setActivityAndTitle after
 * inflating its layout.
 */
package com.fenvarix.greenapplesalons.header;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The title bar of a screen: a back control that closes the screen, and the title. */
public class Header extends LinearLayout {

    Button back;
    TextView title;

    /**
     * Context plus AttributeSet is the constructor that layout inflation calls, which lets layouts
     * declare this view.
     */
    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
        back = new Button(context);
        back.setText("Back");
        title = new TextView(context);
        title.setTextSize(20);
        title.setPadding(16, 0, 0, 0);
        // Centers the button and the title vertically in the bar's height.
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        addView(back);
        addView(title);
    }

    public void setActivityAndTitle(final Activity activity, String text) {
        title.setText(text);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
