package com.dralator.fikrfree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * A special button for a {@link MenuItem}.
 */
public class ActionButton extends ImageView {

	/**
	 * Used by callers as the default style attribute; the two-argument constructor passes the same
	 * attribute directly.
	 */
	@SuppressLint("InlinedApi")
	public static final int ATTR_STYLE = android.R.attr.actionButtonStyle;

	private Menu mMenu;
	private MenuItem mMenuItem;

	private OnClickListener mOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click runs the menu item's own action through its menu. setMenuData must be called
			// first, or mMenu is still null here.
			mMenu.performIdentifierAction(mMenuItem.getItemId(), 0);
		}
	};

	private OnLongClickListener mOnLongClick = new OnLongClickListener() {
		@SuppressLint("NewApi")
		@Override
		public boolean onLongClick(View v) {
			Toast.makeText(v.getContext(), mMenuItem.getTitle(),
					Toast.LENGTH_SHORT).show();
			// The long press is handled: only the title toast is shown, and the release that
			// follows is no click.
			return true;
		}
	};

	public ActionButton(Context context) {
		this(context, null);
	}

	public ActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.actionButtonStyle);
	}

	public ActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(mOnClick);
		setOnLongClickListener(mOnLongClick);
		// No minimum width
		setMinimumWidth(0);
		// Padding is in raw pixels, right and bottom only.
		setPadding(0, 0, 5, 5);
	}

	/**
	 * Takes need data from the {@link MenuItem} and saves it for generating the
	 * View.
	 * 
	 * @param menu
	 *            The {@link Menu} containing the item for which this button is
	 *            created.
	 * @param id
	 *            The id of the {@link MenuItem} for which this button is
	 *            created.
	 */
	public void setMenuData(Menu menu, int id) {
		mMenu = menu;
		// findItem returns null for an id not in the menu, and the icon lookup below then throws.
		mMenuItem = menu.findItem(id);
		// The view takes the menu item's id, so it can be found by the same id.
		setId(id);
		// Copy icon
		setImageDrawable(mMenuItem.getIcon());
		// Copy title as content description
		setContentDescription(mMenuItem.getTitle());
	}
}
