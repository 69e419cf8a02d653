package app.ui;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A simple page opened from settings: a bar with a back button and the title, and under it a
 * scrolling column, contentLayout, that the subclass fills. The back button only finishes the
 * page, so the screen underneath shows again as it was.
 */
public class BasePageActivity extends AppCompatActivity {
    public LinearLayout contentLayout;

    public void setUpPage(String title) {
        LinearLayout root = LingoHelpers.createVerticalLayout(this);
        root.setBackgroundColor(0xFFFAF9F6);
        root.setFitsSystemWindows(true);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        LingoHelpers.setUniformPadding(bar, 6);
        bar.addView(LingoHelpers.createTextButton(this, "‹ 返回", this::finish));
        bar.addView(LingoHelpers.createTextView(this, title, 18, 0xFF242923, true));
        LingoHelpers.addFullWidthView(root, bar);

        ScrollView scroll = new ScrollView(this);
        contentLayout = LingoHelpers.createVerticalLayout(this);
        LingoHelpers.setUniformPadding(contentLayout, 22);
        scroll.addView(contentLayout);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /** A titled block of running text, with room after it for the next one. */
    public void addSection(String title, String body) {
        LingoHelpers.addFullWidthView(contentLayout, LingoHelpers.createTextView(this, title, 16, 0xFF242923, true));
        LingoHelpers.addSpacer(contentLayout, 8);
        LingoHelpers.addFullWidthView(contentLayout, LingoHelpers.createTextView(this, body, 14, 0xFF4A4F49, false));
        LingoHelpers.addSpacer(contentLayout, 22);
    }
}
