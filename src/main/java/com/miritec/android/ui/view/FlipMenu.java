package com.miritec.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.safetymap.R;

/**
 * A vertical list of titles, each of which opens on a tap to show its text below it and closes on
 * the next tap. Used from layout XML; entries are added with addMenuItem.
 */
public class FlipMenu extends LinearLayout {

    public FlipMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FlipMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Adds an entry at the end, closed.
     */
    public void addMenuItem(String title, String data) {
        // The parent gives the entry its layout params, but attachToRoot is false; addView at the
        // end attaches it.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.flip_menu_item, this, false);
        ((TextView) item.findViewById(R.id.flip_menu_title_text)).setText(title);
        ((TextView) item.findViewById(R.id.flip_menu_data)).setText(data);

        // Each entry's listener holds its own dataGroup and arrow, so entries open and close
        // independently.
        final View dataGroup = item.findViewById(R.id.flip_nemu_data_viewgroup);
        final ImageView img = (ImageView) item.findViewById(R.id.flip_menu_img);
        dataGroup.setVisibility(GONE);
        img.setImageResource(R.drawable.arrow_right);

        item.findViewById(R.id.flip_menu_title).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Anything other than VISIBLE counts as closed, so the next tap opens it.
                boolean open = dataGroup.getVisibility() != VISIBLE;
                dataGroup.setVisibility(open ? VISIBLE : GONE);
                img.setImageResource(open ? R.drawable.arrow_down : R.drawable.arrow_right);
            }
        });
        addView(item);
    }
}
