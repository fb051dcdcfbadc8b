/*
 * Turns an existing title bar, found by the ids CardLayoutBuilder defines, into a toolbar with a
 * title, a back image, two icon slots and a drop-down menu layer that the constructor adds to the
 * parent. Entries are registered by key with addEntry, and rebuildEntries deals them out in
 * insertion order: the first enabled entry goes to the left icon, the second to the right icon (or
 * a "more" button when there are more than two), and the rest become rows in the menu. The bar's
 * background is rebuilt from the gradient and bar colour whenever either changes. Colours, glow
 * colour and the more image should be set before rebuildEntries, because it reads them at that
 * moment.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrerex.netswipe.sdk.util.DisplayUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActionPanel {
	
	private RelativeLayout container = null;
	private RotatableLinearLayout entryLayout = null;
	RelativeLayout menuLayout = null;
	private ImageView imageView = null;
	private TextView titleView = null;
	private ImageView firstImage = null;
	private ImageView secondImage = null;
	private RelativeLayout leftPanel = null;
	private RelativeLayout rightPanel = null;
	private RotatableImageView glowOverlay = null;
	
	private int[] gradientColors = null;
	private int barColor = 0;
	private Orientation gradientOrientation = null;
	private int menuColor = 0x00000000;
	
	private int glowColor;
	
	private boolean useEntryImages = false;
	private int textColor;

	/**
	 * Raw map from label to ToolbarItem; insertion order sets the slot order. Putting an existing
	 * key replaces its item but keeps its first position.
	 */
	private LinkedHashMap entries = null;
	private Bitmap moreImage = null;
	
	private float density = 0;
	private boolean menuEnabled = true;
	
	public ActionPanel(RelativeLayout parentLayout, float density) {
		
		this.density = density;
		
		// Every view below is looked up inside this bar, so parentLayout must contain a view with
		// TITLE_BAR_ID or the next lookups throw NullPointerException.
		container = (RelativeLayout)parentLayout.findViewById(CardLayoutBuilder.TITLE_BAR_ID);
		
		entries = new LinkedHashMap();
		
		imageView = (ImageView)container.findViewById(CardLayoutBuilder.BACK_BUTTON_ID);
		imageView.setLongClickable(true);
		imageView.setOnTouchListener(new VersionTouchListener(this, parentLayout));
		titleView = (TextView)container.findViewById(CardLayoutBuilder.TITLE_TEXT_ID);
		leftPanel = (RelativeLayout)container.findViewById(CardLayoutBuilder.FLASH_CONTAINER_ID);
		rightPanel = (RelativeLayout)container.findViewById(CardLayoutBuilder.RIGHT_CONTAINER_ID);
		
		firstImage = (ImageView)container.findViewById(CardLayoutBuilder.FLASH_ICON_ID);
		secondImage = (ImageView)container.findViewById(CardLayoutBuilder.RIGHT_BUTTON_ID);
		
		glowOverlay = (RotatableImageView)container.findViewById(CardLayoutBuilder.TORCH_ICON_ID);

        // The menu layer spans the full width and runs from below the bar to the parent's bottom,
        // so a tap anywhere under the bar reaches its click listener.
        RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        menuLayoutParams.addRule(RelativeLayout.BELOW, CardLayoutBuilder.TITLE_BAR_ID);
		
		menuLayout = new RelativeLayout(parentLayout.getContext());
		menuLayout.setLayoutParams(menuLayoutParams);
		// Hidden until toggled. The transparent background keeps the content under the layer
		// visible while it is shown.
		menuLayout.setVisibility(View.INVISIBLE);
		menuLayout.setBackgroundColor(0x00000000);
		menuLayout.setOnClickListener(new HideClickListener(this));
		
        RelativeLayout.LayoutParams entryLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        entryLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        entryLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		// The entry list sits at the top right of the menu layer and stacks rows vertically.
		entryLayout = new RotatableLinearLayout(parentLayout.getContext());
		entryLayout.setLayoutParams(entryLayoutParams);
		entryLayout.setOrientation(LinearLayout.VERTICAL);
		// This takes the bar's drawable as it is now. updateBackground later gives the bar a new
		// drawable, so the list keeps this one unless setMenuColor replaces it.
		entryLayout.setBackgroundDrawable(container.getBackground());
		menuLayout.addView(entryLayout);
		
		parentLayout.addView(menuLayout);
	}
	
	public void setTitle(String title) {
		// Defaults to 18 sp.
		setTitle(title, 18);
	}
	
	public void setTitle(String title, int fontSize) {
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		if (CardLayoutBuilder.getTypeface() != null) titleView.setTypeface(CardLayoutBuilder.getTypeface());
	}
	
	public void setImage(Bitmap image) {
		imageView.setImageBitmap(image);
	}
	
	public void setMoreImage(Bitmap image) {
		moreImage = image;
	}
	
	public void setGradient(int[] colors, Orientation orientation) {
		// Copied, so changing the caller's array afterwards has no effect until the next call.
		gradientColors = new int[colors.length];
		System.arraycopy(colors, 0, gradientColors, 0, colors.length);
		gradientOrientation = orientation;
		updateBackground();
	}
	
	public void setBarColor(int color) {
		barColor = color;
		updateBackground();
	}
	
	/**
	 * Stacks two layers: layer 0 fills the bar with barColor, and layer 1 (the gradient) is inset
	 * 2 px from the bottom, so a 2 px strip of bar colour shows along the lower edge. A single
	 * colour is drawn as a solid rectangle instead of a gradient.
	 */
	private void updateBackground() {
		
		Drawable[] layers = new Drawable[2];
		
		// gradientColors is null until setGradient runs, so setGradient must come before
		// setBarColor. An empty array returns here and leaves the earlier background in place.
		if (gradientColors.length == 0) return;
			else if (gradientColors.length == 1) {
				ShapeDrawable backgroundShape = new ShapeDrawable(new RectShape());
				backgroundShape.getPaint().setColor(gradientColors[0]);
				layers[1] = backgroundShape;
			} else layers[1] = new GradientDrawable(gradientOrientation, gradientColors);
		
		ShapeDrawable barShape = new ShapeDrawable(new RectShape());
		barShape.getPaint().setColor(barColor);
		layers[0] = barShape;

		LayerDrawable containerBackground = new LayerDrawable(layers);
		containerBackground.setLayerInset(1, 0, 0, 0, 2);
		
		container.setBackgroundDrawable(containerBackground);
	}
	
	public void setMenuColor(int color) {
		menuColor = color;
		entryLayout.setBackgroundColor(menuColor);
	}
	
	public void setTextColor(int color) {
		textColor = color;
		titleView.setTextColor(textColor);
	}

	public void setGlowColor(int color) {
		glowColor = color;
	}
	
	/**
	 * Returns the same item so calls can be chained. Nothing on screen changes until
	 * rebuildEntries.
	 */
	public ToolbarItem addEntry(String key, ToolbarItem entry) {
		entries.put(key, entry);
		return entry;
	}
	
	public void toggleMenu() {
		// The count includes disabled entries. With two or fewer, everything fits in the two icon
		// slots, so the menu is forced hidden.
		if (entries.size() > 2 && menuEnabled) {
			menuLayout.setVisibility((menuLayout.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
		} else {
			menuLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setMenuVisible(boolean state) {
		// Unlike toggleMenu, this ignores menuEnabled.
		if (entries.size() > 2) menuLayout.setVisibility((state) ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void setMenuEnabled(boolean state) {
		menuEnabled = state;
		// Disabling the menu also hides both icon panels, not just the menu layer.
		leftPanel.setVisibility((state) ? View.VISIBLE : View.INVISIBLE);
		rightPanel.setVisibility((state) ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * false shows the flash as off: the pulse of a highlighted entry stops.
	 */
	public void setFlashOn(boolean state) {
		if (state) return;
		for (Object entry : entries.values()) {
			if (((ToolbarItem)entry).getHighlight() != null) ((ToolbarItem)entry).getHighlight().stopPulse();
		}
	}
	
	public void rebuildEntries() {
		Iterator iterator = null;
		Map.Entry entry = null;
		boolean buttonVisible = false;
		
		iterator = entries.entrySet().iterator();
		entryLayout.removeAllViews();
		int padding = (int)DisplayUtils.dpToPx(entryLayout.getContext(), 12);
		
		View viewButton = null;
		// The first pass counts the enabled entries. visibleSize becomes the number of slots to
		// fill in the second pass.
		int entryCount = entries.size();
		int visibleSize = entryCount;
		for (int i = 0; i < entryCount; i++) {
			entry = (Map.Entry)iterator.next();
			buttonVisible = ((ToolbarItem)entry.getValue()).isEnabled();
			if (!buttonVisible) visibleSize--;
		}
		
		// Both icons are cleared first, so a slot that gets no entry shows nothing and does not
		// respond to taps.
		firstImage.setImageBitmap(null);
		secondImage.setImageBitmap(null);
		
		firstImage.setOnClickListener(null);
		secondImage.setOnClickListener(null);
		
		iterator = entries.entrySet().iterator();
		// i counts filled slots, not entries. Example: A, B (disabled), C, D, E gives visibleSize
		// 4. A takes the left icon, B undoes its i++, C makes the right icon the more button and
		// also becomes a menu row, and D and E follow as rows, so the menu lists C, D, E.
		for (int i = 0; i < visibleSize; i++) {
			entry = (Map.Entry)iterator.next();
			buttonVisible = ((ToolbarItem)entry.getValue()).isEnabled();
			if (buttonVisible) {
				if (i == 0 && visibleSize != 1) {
					firstImage.setImageBitmap(((ToolbarItem)entry.getValue()).getBitmap());
					firstImage.setOnClickListener(((ToolbarItem)entry.getValue()).getClickListener());
					// Only an entry in the left slot ever gets a selection highlight.
					if (((ToolbarItem)entry.getValue()).isSelected()) {
						// The highlight uses glowColor as it is now, so setGlowColor must
						// come before the rebuild. The item keeps a reference to the highlight.
						BlurPulseHighlight highlight = new BlurPulseHighlight(((ToolbarItem)entry.getValue()).getBitmap(), firstImage, glowOverlay, density);
						highlight.showColored(glowColor);
						((ToolbarItem)entry.getValue()).setHighlight(highlight);
					}
					firstImage.setTag(((ToolbarItem)entry.getValue()).getId());
				} else {
					// Slot 1 normally fills the right icon. A single enabled entry skips the left
					// slot and goes to the right icon.
					if (i == 1 || visibleSize == 1) {
						// With more than two enabled entries, the right icon becomes the menu
						// toggle. There is no continue, so this entry also falls through and
						// becomes the first menu row.
						if (visibleSize > 2) {
							secondImage.setImageBitmap(moreImage);
							secondImage.setOnClickListener(new ToggleClickListener(this));
							secondImage.setId(CardLayoutBuilder.MORE_BUTTON_ID);
						} else {
							secondImage.setImageBitmap(((ToolbarItem)entry.getValue()).getBitmap());
							secondImage.setOnClickListener(((ToolbarItem)entry.getValue()).getClickListener());
							secondImage.setId(((ToolbarItem)entry.getValue()).getId());
							// With one or two enabled entries, the right-icon entry gets no menu
							// row.
							continue;
						}
					}
					
					if (useEntryImages) {
						viewButton = new RotatableImageView(entryLayout.getContext());
						((ImageView)viewButton).setImageBitmap(((ToolbarItem)entry.getValue()).getBitmap());
					} else {
						viewButton = new RotatableTextView(entryLayout.getContext());
						((RotatableTextView)viewButton).setText((String)entry.getKey());
						((RotatableTextView)viewButton).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						((RotatableTextView)viewButton).setTextColor(textColor);
						if (CardLayoutBuilder.getTypeface() != null) ((RotatableTextView)viewButton).setTypeface(CardLayoutBuilder.getTypeface());
					}
					
					// The row takes the item's id, so it can be found by findViewById like the
					// icons.
					viewButton.setId(((ToolbarItem)entry.getValue()).getId());
					
					viewButton.setPadding(padding, padding, padding, padding);
					viewButton.setOnClickListener(((ToolbarItem)entry.getValue()).getClickListener());
					
					entryLayout.addView(viewButton);
				}
				
			} else i--;		// disabled entries do not take a slot
		}		
	}
	
	public ImageView getImageView() {
		return imageView;
	}
	
	public RelativeLayout getLeftPanel() {
		return leftPanel;
	}
	
	public RelativeLayout getRightPanel() {
		return rightPanel;
	}
	
	public RotatableLinearLayout getEntryLayout() {
		return entryLayout;
	}
	
}
