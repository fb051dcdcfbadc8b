/*
 * Builds each widget and model of the payment library under Robolectric and prints what it does
 * instead of asserting it. PayPal.initWithAppID is called once before any view is constructed.
 * Each view is then driven through its public calls (clicks, state and text setters), laid out by
 * layout at a fixed or unconstrained width, and read back through child indices and bounds. The
 * three models are parsed from inline XML through xml, which hands each parse method the
 * document's root element. Because children are reached by index and cast, a change in any
 * widget's child order changes the output or throws ClassCastException.
 */
package com.paypal.android;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.b.h;
import com.paypal.android.b.k;
import com.paypal.android.core.TextFactory.FontStyle;
import com.paypal.android.model.CurrencyAmount;
import com.paypal.android.model.ExchangeRate;
import com.paypal.android.model.FundingCharge;
import com.paypal.android.widget.CollapsibleRow;
import com.paypal.android.widget.LoadingIndicator;
import com.paypal.android.widget.SelectableLayout;
import com.paypal.android.widget.SelectorCheckBox;
import com.paypal.android.widget.StateButton;
import com.paypal.android.widget.TextPairLayout;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The PayPal views at work: builds each widget, parses each model from a small XML sample and prints what it got.
 * Run with: mvn -q test -Dtest=PayPalViewsExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayPalViewsExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Called before any view is built, as PayPalWidgetsTest also does before every test.
		PayPal.initWithAppID(context, "APP-example", 0);

		CollapsibleRow row = new CollapsibleRow(context);
		row.setCollapsedDrawable(new ColorDrawable(0xff808080));
		row.setExpandedDrawable(new ColorDrawable(0xff0000ff));
		row.setIndicatorEnabled(true);
		row.performClick();
		// Child 1 is read as the row's body. Its state is captured between the clicks because the
		// second click reverts it.
		String afterOne = shown(row.getChildAt(1));
		row.performClick();
		System.out.println("CollapsibleRow    body after 1 click: " + afterOne + ", after 2 clicks: " + shown(row.getChildAt(1)));

		SelectableLayout selectable = new SelectableLayout(context);
		// Index 0 and index 1 each get their own params. Selecting index 1 should apply the
		// 80-pixel-high one, which the listener prints as the height param.
		selectable.setStateLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40), 0);
		selectable.setStateLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80), 1);
		selectable.setStateListener((layout, state) -> System.out.println("SelectableLayout  reports state " + state
				+ ", height param " + layout.getLayoutParams().height));
		selectable.setSelectedIndex(1);

		StateButton button = new StateButton(context);
		button.setPressed(true);
		// The state is read after each change. The last print shows whether pressing still changes
		// the state once setState(2) has been called.
		int pressed = button.getState();
		button.setPressed(false);
		int released = button.getState();
		button.setState(2);
		button.setPressed(true);
		System.out.println("StateButton       pressed: " + pressed + ", released: " + released + ", locked then pressed: " + button.getState());

		SelectorCheckBox box = new SelectorCheckBox(context);
		// Compares drawable identity, not pixels: the current drawable of the background before
		// checking against the one after.
		Object unchecked = box.getBackground().getCurrent();
		box.setChecked(true);
		System.out.println("SelectorCheckBox  " + box.getLayoutParams().width + "x" + box.getLayoutParams().height
				+ " px, checked shows another image: " + (box.getBackground().getCurrent() != unchecked));

		TextPairLayout pair = new TextPairLayout(context, FontStyle.HELVETICA_14_BOLD, FontStyle.HELVETICA_14_BOLD);
		pair.setLeftText("Total");
		pair.setRightText("$12.50");
		// At an exact 300 px width the printed child widths show how the row is shared between the
		// two labels.
		layout(pair, 300);
		System.out.println("TextPairLayout    \"Total\" " + pair.getChildAt(0).getWidth() + " px | \"$12.50\" "
				+ pair.getChildAt(1).getWidth() + " px of 300");

		LoadingIndicator spinner = new LoadingIndicator(context);
		// A width of 0 makes layout measure UNSPECIFIED, so the spinner takes its natural size.
		layout(spinner, 0);
		spinner.startSpinning();
		// Reaches the animation through child 0 of child 0; any other nesting throws
		// ClassCastException here.
		AnimationDrawable frames = (AnimationDrawable) ((ViewGroup) spinner.getChildAt(0)).getChildAt(0).getBackground();
		System.out.println("LoadingIndicator  " + spinner.getWidth() + "x" + spinner.getHeight() + " px, "
				+ frames.getNumberOfFrames() + " frames, spinning: " + frames.isRunning());

		h header = new h("Secure checkout", context);
		layout(header, 300);
		// Child 0 is read as a group of three views and child 1 as a group whose first child is
		// printed by size; bounds are printed, not checked.
		ViewGroup titleRow = (ViewGroup) header.getChildAt(0);
		View divider = ((ViewGroup) header.getChildAt(1)).getChildAt(0);
		System.out.println("h                 \"" + ((TextView) titleRow.getChildAt(0)).getText() + "\" 0-"
				+ titleRow.getChildAt(0).getRight() + ", logo " + titleRow.getChildAt(1).getLeft() + "-" + titleRow.getChildAt(1).getRight()
				+ ", lock " + titleRow.getChildAt(2).getLeft() + "-" + titleRow.getChildAt(2).getRight()
				+ ", divider " + divider.getWidth() + "x" + divider.getHeight() + " px");

		k panel = new k(context);
		TextView content = new TextView(context);
		content.setText("Pay with PayPal");
		panel.a(content);
		layout(panel, 300);
		System.out.println("k                 content at x " + content.getLeft() + ", " + content.getWidth() + " px wide of 300");

		// Each model gets the root of a pretty-printed document, so the whitespace text nodes
		// between elements are part of its input.
		CurrencyAmount amount = CurrencyAmount.parse(xml("<total>\n  <code>USD</code>\n  <amount>12.50</amount>\n</total>"));
		System.out.println("CurrencyAmount    " + amount.getAmount() + " " + amount.getCode());
		ExchangeRate rate = ExchangeRate.parse(xml("<rate>\n  <from><code>USD</code><amount>1.00</amount></from>\n"
				+ "  <to><code>EUR</code><amount>0.92</amount></to>\n  <exchangeRate>0.92</exchangeRate>\n</rate>"));
		System.out.println("ExchangeRate      " + rate.from.getAmount() + " " + rate.from.getCode() + " = "
				+ rate.to.getAmount() + " " + rate.to.getCode() + " (rate " + rate.getExchangeRate() + ")");
		FundingCharge fee = FundingCharge.parse(xml("<fundingCharge>\n  <charge>\n    <code>USD</code>\n    <amount>0.30</amount>\n"
				+ "  </charge>\n  <fundingSource/>\n</fundingCharge>"));
		// An empty fundingSource element is still expected to give a non-null field, as
		// PayPalModelsTest asserts.
		System.out.println("FundingCharge     " + fee.charge.getAmount() + " " + fee.charge.getCode()
				+ ", funding source read: " + (fee.fundingSource != null));
	}

	private static String shown(View view) {
		// Anything other than VISIBLE, INVISIBLE as well as GONE, prints as hidden.
		return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	/** Lays the view out at the given width (0: as wide as it wants). */
	private static void layout(View view, int width) {
		// Height is always UNSPECIFIED, so each view takes the height it asks for; width 0 means
		// unconstrained and any other width is exact.
		view.measure(width == 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Places the view at the origin at its measured size, so the child bounds read afterwards
		// are in its own coordinates.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	private static Element xml(String text) throws Exception {
		// Builds a new default factory on every call and returns the root element, not the
		// document.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
	}
}
