/*
 * An ImageView that serves as an action-bar button for a single ActionBarSherlock menu item.
 * setMenuData binds the menu and the item, and copies the item's id, icon and title onto the view.
 * A click runs the item's action through the menu, and a long click shows the item's title in a
 * short toast. setMenuData must be called before any click, because both listeners read the fields
 * it sets.
 */
package com.dralator.fikrfree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SherlockActionButton extends ImageView {
    @SuppressLint("InlinedApi")
	public static final int ATTR_STYLE = android.R.attr.actionButtonStyle;

    private Menu mMenu;
    private MenuItem mMenuItem;

    private OnClickListener mOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mMenu.performIdentifierAction(mMenuItem.getItemId(), 0);
        }
    };

    private OnLongClickListener mOnLongClick = new OnLongClickListener() {
        @SuppressWarnings("deprecation")
		@Override
        public boolean onLongClick(View v) {
            Toast.makeText(v.getContext(), mMenuItem.getTitle(), Toast.LENGTH_SHORT).show();
            return true;
        }
    };

    public SherlockActionButton(Context context) {
        this(context, null);
    }

    public SherlockActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, ATTR_STYLE);
    }

    public SherlockActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnClickListener(mOnClick);
        setOnLongClickListener(mOnLongClick);
    
        setMinimumWidth(0);
        // Leaves 5 pixels of padding on the right and bottom only.
        setPadding(0, 0, 5, 5);
    }

    public void setMenuData(Menu menu, int itemId) {
        mMenu = menu;
        mMenuItem = menu.findItem(itemId);
        
        this.setId(itemId);
        this.setImageDrawable(mMenuItem.getIcon());
        this.setContentDescription(mMenuItem.getTitle());
    }
}
