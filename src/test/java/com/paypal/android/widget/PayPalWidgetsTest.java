/*
 * Asserts the behaviour the widgets show under Robolectric: expanding and collapsing on click,
 * reporting a new selection, swapping images with checked and pressed states, and the sizes the
 * layouts produce. The library is initialised before every test, and each test builds its widget
 * fresh. layout measures at the given width spec with unconstrained height and places the view at
 * the origin, so the pixel numbers asserted are the result of that one pass.
 */
package com.paypal.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.b.h;
import com.paypal.android.b.k;
import com.paypal.android.core.TextFactory.FontStyle;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayPalWidgetsTest {
	/**
	 * Taken from the Robolectric application when the test instance is created, so each test uses
	 * the application of its own run.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void initPayPal() {
		// Runs before every test, so each widget is constructed after initialisation.
		PayPal.initWithAppID(context, "APP-test", 0);
	}

	@Test
	public void collapsibleRowExpandsAndCollapsesOnClick() {
		CollapsibleRow row = new CollapsibleRow(context);
		Drawable collapsed = new ColorDrawable(Color.GRAY), expanded = new ColorDrawable(Color.BLUE);
		row.setCollapsedDrawable(collapsed);
		row.setExpandedDrawable(expanded);
		row.setIndicatorEnabled(true);
		row.performClick();
		// After one click the body shows and the indicator holds the very expanded instance; the
		// second click restores both.
		assertEquals(View.VISIBLE, row.bodyLayout.getVisibility());
		assertSame(expanded, row.indicator.getBackground());
		row.performClick();
		assertEquals(View.GONE, row.bodyLayout.getVisibility());
		assertSame(collapsed, row.indicator.getBackground());
	}

	@Test
	public void selectableLayoutReportsANewSelectionAndAppliesItsParams() {
		SelectableLayout layout = new SelectableLayout(context);
		LinearLayout.LayoutParams selected = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80);
		layout.setStateLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40), 0);
		layout.setStateLayoutParams(selected, 1);
		List<Integer> reported = new ArrayList<>();
		layout.setStateListener((source, state) -> reported.add(state));
		layout.setSelectedIndex(1);
		// Selecting the same index twice must be reported once, and the selected index's own
		// params object becomes the layout's params.
		layout.setSelectedIndex(1);
		assertEquals(List.of(1), reported);
		assertSame(selected, layout.getLayoutParams());
		// Index 2, which never got params, must throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> layout.setSelectedIndex(2));
	}

	@Test
	public void selectorCheckBoxSwapsItsImageWithItsCheckedState() {
		SelectorCheckBox box = new SelectorCheckBox(context);
		// getCurrent gives the drawable the background is showing now, so identity checks catch
		// both the swap and its reversal.
		Drawable unchecked = box.getBackground().getCurrent();
		box.setChecked(true);
		assertNotSame(unchecked, box.getBackground().getCurrent());
		box.setChecked(false);
		assertSame(unchecked, box.getBackground().getCurrent());
	}

	@Test
	public void stateButtonFollowsPressUntilLockedInState2() {
		StateButton button = new StateButton(context);
		Drawable[] drawables = { new ColorDrawable(Color.WHITE), new ColorDrawable(Color.BLUE), new ColorDrawable(Color.GRAY) };
		for (int i = 0; i < 3; i++)
			button.setStateDrawable(i, drawables[i]);
		// Pressing and releasing moves between states 1 and 0 with the matching drawable. After
		// setState(2), pressing leaves state and drawable at 2.
		button.setPressed(true);
		assertEquals(1, button.getState());
		assertSame(drawables[1], button.getBackground());
		button.setPressed(false);
		assertEquals(0, button.getState());
		button.setState(2);
		button.setPressed(true);
		assertEquals(2, button.getState());
		assertSame(drawables[2], button.getBackground());
	}

	@Test
	public void textPairLayoutShowsOnlyLabelsWithTextAndSplitsTheRow() {
		TextPairLayout pair = new TextPairLayout(context, FontStyle.HELVETICA_14_BOLD, FontStyle.HELVETICA_14_BOLD);
		pair.setLeftText("Total");
		// With only the left text set, the left label takes the full 300 px and the empty right
		// label is GONE.
		layout(pair, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(300, pair.getChildAt(0).getWidth());
		assertEquals(View.GONE, pair.getChildAt(1).getVisibility());
		pair.setRightText("$12.50");
		layout(pair, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		// Once both labels have text the row splits 180/120, three fifths and two fifths of 300.
		assertEquals(180, pair.getChildAt(0).getWidth());
		assertEquals(120, pair.getChildAt(1).getWidth());
	}

	@Test
	public void loadingIndicatorBoxesItsSpinnerAndSpins() {
		LoadingIndicator spinner = new LoadingIndicator(context);
		// Measured unconstrained, so the expected size is the spinner's natural one; the drawable
		// is then reached through child 0 of child 0.
		layout(spinner, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(52 + 20, spinner.getWidth());
		assertEquals(29 + 20, spinner.getHeight());
		AnimationDrawable frames = (AnimationDrawable) ((ViewGroup) spinner.getChildAt(0)).getChildAt(0).getBackground();
		assertEquals(25, frames.getNumberOfFrames());
		spinner.startSpinning();
		assertTrue(frames.isRunning());
		spinner.stopSpinning();
		assertFalse(frames.isRunning());
	}

	@Test
	public void headerPutsTitleLogoAndLockInARowOverADivider() {
		h header = new h("Secure checkout", context);
		layout(header, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		ViewGroup row = (ViewGroup) header.getChildAt(0);
		TextView title = (TextView) row.getChildAt(0);
		assertEquals("Secure checkout", title.getText().toString());
		// The second child must start where the title ends, and the third must end at the full 300
		// px width.
		assertEquals(title.getRight(), row.getChildAt(1).getLeft());
		assertEquals(300, row.getChildAt(2).getRight());
		View divider = ((ViewGroup) header.getChildAt(1)).getChildAt(0);
		assertEquals(290, divider.getWidth());
		assertEquals(2, divider.getHeight());
	}

	@Test
	public void panelLaysOutAddedContentInsideItsPaddingUntilEmptied() {
		k panel = new k(context);
		TextView text = new TextView(context);
		panel.a(text);
		layout(panel, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		// The expected width is 300 - 20 - 10 = 270 px.
		assertEquals(300 - 20 - 10, text.getWidth());
		panel.d();
		assertNull(text.getParent());
	}

	private static void layout(View view, int widthSpec) {
		// Height is always measured UNSPECIFIED; the width spec is passed through as given.
		view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}
}
