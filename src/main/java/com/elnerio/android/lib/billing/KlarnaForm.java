/*
 * Builds and runs a scrollable checkout form that collects a buyer's name, address, phone, email,
 * gender, birth date or personal number, and a consent tick. createContentView creates every
 * widget and stores it in a field, so it must run before prefillFields touches those fields.
 * prefillFields fills the fields from the static snapshot taken by saveFormState when the
 * inherited forced flag is set, and from the session's user attributes otherwise; both paths then
 * apply the rules for one Country. The update methods attach or detach the house number and
 * extension, gender and consent widgets for that country, and what is attached is exactly what
 * validateForm checks. Listener objects built with a reference to this form handle taps on the
 * country field, the birth date field, the two text links and the next button.
 */
package com.elnerio.android.lib.billing;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.KlarnaUtils;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.Country;
import com.elnerio.android.lib.model.KlarnaFundSource;
import com.elnerio.android.lib.view.drawable.ActionButton;
import com.elnerio.android.lib.view.drawable.DividerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The SimpleDateFormat lint warning is silenced for birthDateFormat, which is built without an
 * explicit Locale and so uses the device default.
 */
@SuppressLint({"ViewConstructor", "SimpleDateFormat"})
public final class KlarnaForm extends CheckoutDialog {

	// These widget fields are only assigned in createContentView and stay null until it has run.
	// Several are package-private, and the static showDatePicker and validateForm read them
	// through their form argument.
	ActionButton nextButton;
	EditText emailInput;
	EditText phoneInput;
	EditText firstNameInput;
	EditText lastNameInput;
	EditText streetInput;
	EditText houseNumberInput;
	// Not always on screen: updateAddressRows attaches it only for the Netherlands. Its text
	// survives detaching, so saveFormState still records it.
	private EditText houseExtensionInput;
	EditText zipInput;
	EditText cityInput;
	EditText countryInput;
	EditText phoneCodeInput;
	EditText personalNumberInput;

	// The birth date dialog that is currently built, or null if none is. prefillFields resets it,
	// and showDatePicker uses it to avoid opening a second dialog while one is showing.
	DatePickerDialog datePicker;
	// Seed for the date picker, in Calendar terms, so birthMonth is zero-based (March is 2). It
	// starts as today's date and is replaced by the date at the head of the personal number when
	// that parses.
	int birthDay;
	int birthMonth;
	int birthYear;

	// Not added to the layout in createContentView. updateConsentRow attaches it, together with
	// disclaimerText, only for Germany.
	CheckBox consentCheckBox;
	private TextView disclaimerText;
	RadioGroup genderGroup;
	private RadioButton maleButton;
	private RadioButton femaleButton;
	LinearLayout formContainer;
	private LinearLayout addressRow;
	private LinearLayout consentRow;
	private TextView userInfoText;
	private TextView genderLabel;
	private TextView payWithText;
	private TextView payWithSuffixText;

	// Static, so a snapshot outlives the form instance that saved it. It stays null until
	// saveFormState runs. It maps fixed keys to field text, and keeps the two gender buttons and
	// the check box as the strings "true" or "false".
	private static Map formValues;

	// Built once in the constructor and handed to every DatePickerDialog that showDatePicker
	// creates.
	DatePickerDialog.OnDateSetListener dateSetListener;

	// Kept as fields so updateAddressRows can re-add the house number and extension inputs with
	// the same equal weights each time the row is rebuilt.
	private LinearLayout.LayoutParams houseNumberParams;
	private LinearLayout.LayoutParams houseExtensionParams;

	// Replaced with a fresh KlarnaFundSource on every prefillFields call. prefillFromMerchantInfo
	// reads the personal number from it.
	KlarnaFundSource customer;

	Country selectedCountry;

	// Parses only the first eight characters of a personal number as day, month and four-digit
	// year. For example, "15031990" gives birthDay 15, birthMonth 2 and birthYear 1990.
	static SimpleDateFormat birthDateFormat = new SimpleDateFormat("ddMMyyyy");
	private ImageView klarnaLogo;

	public KlarnaForm() {
		// The dialog takes its context from the activity held by the CheckoutFlow singleton, so
		// that activity must be set before a form is constructed.
		super(CheckoutFlow.getInstance().getActivity());
		dateSetListener = new DateSelectListener(this);
	}

	// Call after createContentView. It resets the birth date seed to today, drops any old date
	// picker and customer, shows the logo, and then fills the inputs from one of two sources.
	public final void prefillFields() {

		Calendar today = Calendar.getInstance();
		birthDay = today.get(Calendar.DAY_OF_MONTH);
		birthMonth = today.get(Calendar.MONTH);
		birthYear = today.get(Calendar.YEAR);

		datePicker = null;

		customer = new KlarnaFundSource();

		KlarnaUtils.showKlarnaLogo(getContext(), klarnaLogo);

		// The forced flag is inherited and is not set in this class. The restore below assumes
		// saveFormState has filled formValues first.
		if (forced) {

			// Restore the values kept by saveFormState()
			String country = (String) formValues.get("country");
			// This restored country text is only provisional; it is overwritten with the fixed
			// country's display name further down.
			countryInput.setText(country);

			String city = (String) formValues.get("city");
			cityInput.setText(city);

			String street = (String) formValues.get("street");
			streetInput.setText(street);

			String phoneCountryCode = (String) formValues
					.get("phoneCountryCode");
			phoneCodeInput.setText(phoneCountryCode);

			String phoneNumber = (String) formValues.get("phoneNumber");
			phoneInput.setText(phoneNumber);

			String pno = (String) formValues.get("pno");
			personalNumberInput.setText(pno);

			String firstName = (String) formValues.get("firstName");
			firstNameInput.setText(firstName);

			String lastName = (String) formValues.get("lastName");
			lastNameInput.setText(lastName);

			String houseNumber = (String) formValues.get("houseNumber");
			houseNumberInput.setText(houseNumber);

			String houseExtension = (String) formValues.get("houseExtension");
			houseExtensionInput.setText(houseExtension);

			String zipCode = (String) formValues.get("zipCode");
			zipInput.setText(zipCode);

			String email = (String) formValues.get("email");
			emailInput.setText(email);

			String male = (String) formValues.get("male");
			maleButton.setChecked(male == "true");

			String female = (String) formValues.get("female");
			femaleButton.setChecked(female == "true");

			String checkBox = (String) formValues.get("checkBox");
			consentCheckBox.setChecked(checkBox == "true");

			// The country is fixed to Germany whatever was saved, so the rows shown after a
			// restore always follow the German rules.
			Country countryName = Country.Germany;

			selectedCountry = countryName;

			this.countryInput.setText(countryName.getDisplayName());

			updateGenderRow(countryName);
			updateConsentRow(countryName);
			updateAddressRows(countryName);
			phoneCodeInput.setText(countryName.getPhoneCode());
			updatePersonalNumberField(countryName);

			// Disabling the country field stops its click listener from opening the country
			// picker, which keeps the fixed country in place.
			this.countryInput.setEnabled(false);

			// Emptying the map means each snapshot is restored at most once. A later restore
			// without a new saveFormState would find no values.
			formValues.clear();

		} else {
			prefillFromMerchantInfo();
		}
	}

	private void prefillFromMerchantInfo() {
		// Each attribute fills its input only when MoneyFormat.isEmpty rejects it as not empty.
		// Missing or empty values leave the current text, such as a hint or earlier input,
		// untouched.
		Map attributes = CheckoutSession.getInstance().getUserDetails().getAttributes();

		String firstNameValue = (String) attributes.get("firstName");
		if (!MoneyFormat.isEmpty(firstNameValue)) {
			firstNameInput.setText(firstNameValue);
		}

		String lastName = (String) attributes.get("lastName");
		if (!MoneyFormat.isEmpty(lastName)) {
			lastNameInput.setText(lastName);
		}

		String street = (String) attributes.get("billing.street");
		if (!MoneyFormat.isEmpty(street)) {
			streetInput.setText(street);
		}

		String houseNumber = (String) attributes.get("billing.house");
		if (!MoneyFormat.isEmpty(houseNumber)) {
			houseNumberInput.setText(houseNumber);
		}

		String city = (String) attributes.get("billing.city");
		if (!MoneyFormat.isEmpty(city)) {
			cityInput.setText(city);
		}

		String zipCode = (String) attributes.get("billing.zip");
		if (!MoneyFormat.isEmpty(zipCode)) {
			zipInput.setText(zipCode);
		}

		String email = (String) attributes.get("email");
		if (!MoneyFormat.isEmpty(email)) {
			emailInput.setText(email);
		}

		String phoneNumber = (String) attributes.get("phoneNumber");
		if (!MoneyFormat.isEmpty(phoneNumber)) {
			phoneInput.setText(phoneNumber);
		}

		// The personal number comes from the newly created customer, not from the attribute map.
		String pno = this.customer.getKlarnaPno();

		if (!MoneyFormat.isEmpty(pno)) {

			personalNumberInput.setText(pno);

			// If the first eight characters do not parse, the ParseException is swallowed and the
			// picker keeps today's date as its seed.
			try {
				// The personal number starts with the birth date
				Date date = birthDateFormat.parse(pno.substring(0, 8));
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				this.birthDay = calendar.get(Calendar.DAY_OF_MONTH);
				this.birthMonth = calendar.get(Calendar.MONTH);
				this.birthYear = calendar.get(Calendar.YEAR);
			} catch (ParseException e) {
				// keep today's date as the picker default
			}
		}

		String gender = (String) attributes.get("gender");
		if (!MoneyFormat.isEmpty(gender)) {
			// Only the exact string "Male" selects the male button. Any other non-empty value
			// selects the female one, and an empty value leaves both unchecked.
			if ("Male".equals(gender)) {
				genderGroup.check(maleButton.getId());
			} else {
				genderGroup.check(femaleButton.getId());
			}
		}

		// Same country step as the restore path in prefillFields: the country is fixed to Germany,
		// the country rows are applied, and then the field is locked.
		Country countryName = Country.Germany;

		selectedCountry = countryName;

		this.countryInput.setText(countryName.getDisplayName());

		updateGenderRow(countryName);
		updateConsentRow(countryName);
		updateAddressRows(countryName);
		phoneCodeInput.setText(countryName.getPhoneCode());
		updatePersonalNumberField(countryName);

		this.countryInput.setEnabled(false);
	}

	// Uses addressRow's child count as its state: 0 means empty, 1 means the house number only,
	// and 2 means the number followed by the extension. Going from the Netherlands to Germany
	// takes count 2 to 1 by removing the extension, and going back takes count 1 to 2. Every other
	// country empties the row. This holds only if addressRow never holds other views or a
	// different order.
	void updateAddressRows(Country countryName) {
		switch (countryName) {
		case Germany:
			if (addressRow.getChildCount() == 0) {
				addressRow.addView(houseNumberInput, houseNumberParams);
			} else {
				if (addressRow.getChildCount() == 2) {
					addressRow.removeView(houseExtensionInput);
				}
			}
			break;
		case Netherlands:
			if (addressRow.getChildCount() == 0) {
				addressRow.addView(houseNumberInput, houseNumberParams);
				addressRow.addView(houseExtensionInput, houseExtensionParams);
			} else {
				if (addressRow.getChildCount() == 1) {
					addressRow.addView(houseExtensionInput, houseExtensionParams);
				}
			}
			break;
		default:
			// Detached inputs are not children of formContainer's rows, so validateForm no longer
			// requires them.
			addressRow.removeAllViews();
			break;
		}
	}

	// Names and phone codes are passed as parallel arrays, so CountrySelectListener can pick the
	// matching code by the chosen index. No item is preselected.
	public final void showCountryPicker() {
		CharSequence[] countryNames = Country.getDisplayNames();
		CharSequence[] countryCodes = Country.getPhoneCodes();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getContext());
		alertDialogBuilder
				.setTitle(ResourceLoader.getString(R.string.select_country));
		alertDialogBuilder.setSingleChoiceItems(countryNames, -1,
				new CountrySelectListener(this, countryNames, countryCodes));
		alertDialogBuilder.create().show();
	}

	// The zero-count check stops the check box and disclaimer from being added twice, since a view
	// that already has a parent cannot be added again.
	final void updateConsentRow(Country countryName) {
		if (countryName == Country.Germany) {
			if (consentRow.getChildCount() == 0) {
				consentRow.addView(consentCheckBox,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				consentRow.addView(disclaimerText,
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
			}
		} else {
			consentRow.removeAllViews();
		}
	}

	// genderGroup starts with the label and both buttons from createContentView, so the count
	// reaches zero only after removeAllViews. That check stops the buttons from being added twice
	// when isEurozone is true.
	final void updateGenderRow(Country countryName) {
		if (countryName.isEurozone()) {
			if (genderGroup.getChildCount() == 0) {
				genderGroup.addView(maleButton,
						RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT);
				genderGroup.addView(femaleButton,
						RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT);
			}
		} else {
			genderGroup.removeAllViews();
		}
	}

	// Outside the isNonEurozone case the field becomes a birth date field. TYPE_NULL keeps the
	// soft keyboard away, and taps and focus are handled by the birth date listeners instead of
	// typing.
	final void updatePersonalNumberField(Country countryName) {
		if (countryName.isNonEurozone()) {
			personalNumberInput.setHint(ResourceLoader
					.getString(R.string.pno));
			personalNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);

			personalNumberInput.setOnFocusChangeListener(new EmptyFocusListener(
					this));
		} else {
			personalNumberInput.setHint(ResourceLoader
					.getString(R.string.birth_date));
			personalNumberInput.setInputType(InputType.TYPE_NULL);

			personalNumberInput.setOnClickListener(new BirthDateClickListener(
					this));
			personalNumberInput
					.setOnFocusChangeListener(new BirthDateFocusListener(this));
		}
	}

	@Override
	protected final View createContentView() {
		// The session's IS_TABLET flag raises every text size by 4sp (for example 14 to 18, 15 to
		// 19, 12 to 16) and widens the side margin from 10dp to 30dp.
		boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");

		RelativeLayout contentView = new RelativeLayout(getContext());
		LinearLayout.LayoutParams contentViewLayoutParam = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		contentViewLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		contentView.setLayoutParams(contentViewLayoutParam);
		contentView.setGravity(Gravity.CENTER_HORIZONTAL);
		contentView.setBackgroundColor(-1118482);

		HeaderView headerView = new HeaderView(getContext());
		// Explicit ids are needed because the RelativeLayout rules below position views relative
		// to one another by id.
		headerView.setId(0x3C);
		contentView.addView(headerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		int horizontalMargin = DimenUtils.dpToPx(10);

		if (isTablet) {
			horizontalMargin = DimenUtils.dpToPx(30);
		}

		DividerView dividerView = new DividerView(getContext(), true);
		dividerView.setId(0x3D);
		RelativeLayout.LayoutParams dividerViewLayoutParam = new RelativeLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 1);
		dividerViewLayoutParam.setMargins(horizontalMargin, 0, horizontalMargin, 0);
		dividerViewLayoutParam.addRule(RelativeLayout.BELOW, headerView.getId());
		contentView.addView(dividerView, dividerViewLayoutParam);

		ScrollView scrollView = new ScrollView(getContext());
		scrollView.setId(0x3E);

		FooterView footerView = new FooterView(getContext());

		// The footer's id is set before the scroll view rule refers to it, even though the footer
		// is added to contentView only at the end. RelativeLayout resolves the ABOVE rule by id
		// when it lays out.
		footerView.setId(0x3F);

		RelativeLayout.LayoutParams scrollViewLayoutParam = new RelativeLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		scrollViewLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		scrollViewLayoutParam.addRule(RelativeLayout.BELOW, dividerView.getId());
		// Pinned between the divider and the bottom-aligned footer, the scroll view takes the
		// space left over, so a long form scrolls instead of pushing the footer off screen.
		scrollViewLayoutParam.addRule(RelativeLayout.ABOVE, footerView.getId());

		scrollView.setLayoutParams(scrollViewLayoutParam);
		scrollView.setBackgroundColor(-1118482);
		// The scrollbar stays visible instead of fading, and it overlays the content inside the
		// padding.
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		contentView.addView(scrollView);

		int verticalMargin = DimenUtils.dpToPx(5);

		LinearLayout scrollViewContent = new LinearLayout(getContext());
		scrollViewContent.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(scrollViewContent,
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		// formContainer's direct children, in the order they are added here, set both the
		// on-screen order and the order in which validateForm reports the first empty input.
		formContainer = new LinearLayout(getContext());
		formContainer.setPadding(horizontalMargin, 0, horizontalMargin, 0);
		formContainer.setOrientation(LinearLayout.VERTICAL);
		scrollViewContent.addView(formContainer,
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout payWithRow = new LinearLayout(getContext());
		payWithRow.setOrientation(LinearLayout.HORIZONTAL);
		payWithRow.setGravity(Gravity.CENTER_VERTICAL);
		formContainer.addView(payWithRow,
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		payWithText = new TextView(getContext());
		payWithText.setText(ResourceLoader
				.getString(R.string.pay_with_intro));
		payWithText.setTextColor(-14541025);

		if (isTablet) {
			payWithText.setTextSize(COMPLEX_UNIT_SP, 18);
		} else {
			payWithText.setTextSize(COMPLEX_UNIT_SP, 14);
		}

		payWithRow.addView(payWithText, FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		klarnaLogo = new ImageView(getContext());
		// The logo has a fixed 60dp by 14dp box; KlarnaUtils.showKlarnaLogo supplies its image
		// later, during prefillFields.
		payWithRow.addView(klarnaLogo, DimenUtils.dpToPx(60),
				DimenUtils.dpToPx(14));

		payWithSuffixText = new TextView(getContext());
		payWithSuffixText.setText(ResourceLoader
				.getString(R.string.pay_with_suffix));
		payWithSuffixText.setTextColor(-14541025);

		if (isTablet) {
			payWithSuffixText.setTextSize(COMPLEX_UNIT_SP, 18);
		} else {
			payWithSuffixText.setTextSize(COMPLEX_UNIT_SP, 14);
		}

		payWithRow.addView(payWithSuffixText,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(getContext());
		textView.setText(ResourceLoader.getString(R.string.klarna_product_description));
		textView.setTextColor(-14541025);

		if (isTablet) {
			textView.setTextSize(COMPLEX_UNIT_SP, 18);
		} else {
			textView.setTextSize(COMPLEX_UNIT_SP, 14);
		}

		textView.setTypeface(Typeface.DEFAULT_BOLD);

		formContainer.addView(textView,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		TextView klarnaTermsView = new TextView(getContext());

		if (isTablet) {
			klarnaTermsView.setTextSize(COMPLEX_UNIT_SP, 16);
		} else {
			klarnaTermsView.setTextSize(COMPLEX_UNIT_SP, 12);
		}

		String termsText = ResourceLoader.getString(R.string.terms_conditions_link);

		SpannableString termsSpannable = new SpannableString(termsText);

		KlarnaTermsSpan termsSpan = new KlarnaTermsSpan(this);

		// The span covers the whole terms string, so any tap on the text reaches KlarnaTermsSpan.
		termsSpannable.setSpan(termsSpan, 0,
				termsText.length(), 0);

		klarnaTermsView.setText(termsSpannable);
		// A LinkMovementMethod is what lets taps reach click spans in a TextView; without it the
		// span would never fire.
		klarnaTermsView.setMovementMethod(LinkMovementMethod.getInstance());

		formContainer.addView(klarnaTermsView,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		userInfoText = new TextView(getContext());
		userInfoText.setText(ResourceLoader.getString(R.string.user_info));
		userInfoText.setTextColor(-14541025);

		if (isTablet) {
			userInfoText.setTextSize(COMPLEX_UNIT_SP, 18);
		} else {
			userInfoText.setTextSize(COMPLEX_UNIT_SP, 14);
		}

		LinearLayout.LayoutParams userInfoTextLayoutParam = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		userInfoTextLayoutParam.setMargins(0, verticalMargin, 0, verticalMargin);
		formContainer.addView(userInfoText, userInfoTextLayoutParam);

		countryInput = new EditText(getContext());
		countryInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		countryInput.setHint(ResourceLoader.getString(R.string.country));

		if (isTablet) {
			countryInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			countryInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		// The country field takes no typed input; it changes only through the picker that
		// CountryPickerListener opens.
		countryInput.setInputType(InputType.TYPE_NULL);
		countryInput.setOnClickListener(new CountryPickerListener(this));
		formContainer.addView(countryInput, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		genderGroup = new RadioGroup(getContext());
		genderGroup.setOrientation(RadioGroup.HORIZONTAL);
		// RadioGroup.check and getCheckedRadioButtonId work through child ids, which is why the
		// group and both buttons get fixed ids.
		genderGroup.setId(0x67);
		formContainer.addView(genderGroup, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		genderLabel = new TextView(getContext());
		genderLabel.setText(ResourceLoader.getString(R.string.gender));

		if (isTablet) {
			genderLabel.setTextSize(COMPLEX_UNIT_SP, 18);
		} else {
			genderLabel.setTextSize(COMPLEX_UNIT_SP, 14);
		}

		genderLabel.setTextColor(-14541025);
		genderLabel.setTypeface(Typeface.DEFAULT_BOLD);

		RadioGroup.LayoutParams genderLabelLayoutParam = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		genderLabelLayoutParam.rightMargin = DimenUtils.dpToPx(5);
		genderGroup.addView(genderLabel, genderLabelLayoutParam);

		maleButton = new RadioButton(getContext());
		maleButton.setText(ResourceLoader.getString(R.string.male));
		maleButton.setId(0x68);
		maleButton.setTextColor(-14541025);

		if (isTablet) {
			maleButton.setTextSize(COMPLEX_UNIT_SP, 16);
		} else {
			maleButton.setTextSize(COMPLEX_UNIT_SP, 12);
		}

		genderGroup.addView(maleButton, RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);

		femaleButton = new RadioButton(getContext());
		femaleButton.setText(ResourceLoader.getString(R.string.female));
		femaleButton.setId(0x69);
		femaleButton.setTextColor(-14541025);

		if (isTablet) {
			femaleButton.setTextSize(COMPLEX_UNIT_SP, 16);
		} else {
			femaleButton.setTextSize(COMPLEX_UNIT_SP, 12);
		}

		genderGroup.addView(femaleButton, RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);

		TextView billingInfoText = new TextView(getContext());
		billingInfoText.setText(ResourceLoader
				.getString(R.string.billing_info));

		if (isTablet) {
			billingInfoText.setTextSize(COMPLEX_UNIT_SP, 18);
		} else {
			billingInfoText.setTextSize(COMPLEX_UNIT_SP, 14);
		}

		billingInfoText.setTypeface(Typeface.DEFAULT_BOLD);
		billingInfoText.setTextColor(-14541025);

		LinearLayout.LayoutParams billingInfoTextLayoutParam = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		billingInfoTextLayoutParam.setMargins(0, verticalMargin, 0, verticalMargin);

		formContainer.addView(billingInfoText, billingInfoTextLayoutParam);

		TextView klarnaBillingInstText = new TextView(getContext());
		klarnaBillingInstText.setText(ResourceLoader
				.getString(R.string.klarna_billing_inst));

		if (isTablet) {
			klarnaBillingInstText.setTextSize(COMPLEX_UNIT_SP, 18);
		} else {
			klarnaBillingInstText.setTextSize(COMPLEX_UNIT_SP, 14);
		}

		klarnaBillingInstText.setTextColor(-14541025);

		formContainer.addView(klarnaBillingInstText,
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout nameRow = new LinearLayout(getContext());
		nameRow.setOrientation(LinearLayout.HORIZONTAL);

		formContainer.addView(nameRow, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		this.firstNameInput = new EditText(getContext());
		this.firstNameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		this.firstNameInput.setHint(ResourceLoader
				.getString(R.string.first_name));

		if (isTablet) {
			this.firstNameInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			this.firstNameInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		this.firstNameInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		// 100 is the id given to lastNameInput below, so focus moves from first name to last name.
		this.firstNameInput.setNextFocusDownId(100);

		LinearLayout.LayoutParams firstNameInputLayoutParam = new LinearLayout.LayoutParams(
				0,
				FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		nameRow.addView(this.firstNameInput, firstNameInputLayoutParam);

		this.lastNameInput = new EditText(getContext());
		this.lastNameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		this.lastNameInput.setHint(ResourceLoader
				.getString(R.string.last_name));

		if (isTablet) {
			this.lastNameInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			this.lastNameInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		this.lastNameInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		this.lastNameInput.setId(100);

		LinearLayout.LayoutParams lastNameInputLayoutParam = new LinearLayout.LayoutParams(
				0,
				FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		nameRow.addView(this.lastNameInput, lastNameInputLayoutParam);

		streetInput = new EditText(getContext());
		streetInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		streetInput.setHint(ResourceLoader.getString(R.string.street));

		if (isTablet) {
			streetInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			streetInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		streetInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

		formContainer.addView(streetInput, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		addressRow = new LinearLayout(getContext());
		addressRow.setOrientation(LinearLayout.HORIZONTAL);
		formContainer.addView(addressRow, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		houseNumberInput = new EditText(getContext());
		houseNumberInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		houseNumberInput.setHint(ResourceLoader
				.getString(R.string.house_number));

		if (isTablet) {
			houseNumberInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			houseNumberInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		houseNumberInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

		// The house number is not added here, so addressRow stays empty until updateAddressRows
		// runs for a country.
		houseNumberParams = new LinearLayout.LayoutParams(
				0,
				FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		houseExtensionInput = new EditText(getContext());
		houseExtensionInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		houseExtensionInput.setHint(ResourceLoader
				.getString(R.string.house_extension));

		if (isTablet) {
			houseExtensionInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			houseExtensionInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		houseExtensionInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

		houseExtensionParams = new LinearLayout.LayoutParams(
				0,
				FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		LinearLayout cityZipRow = new LinearLayout(getContext());
		cityZipRow.setOrientation(LinearLayout.HORIZONTAL);
		formContainer.addView(cityZipRow,
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		cityInput = new EditText(getContext());
		cityInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		cityInput.setHint(ResourceLoader.getString(R.string.city));

		if (isTablet) {
			cityInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			cityInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		cityInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		// 102 is zipInput's id, so focus moves from city to zip, and zip then moves on to the
		// phone input with id 101.
		cityInput.setNextFocusDownId(102);

		LinearLayout.LayoutParams cityInputLayoutParam = new LinearLayout.LayoutParams(
				0,
				FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		cityZipRow.addView(cityInput, cityInputLayoutParam);

		zipInput = new EditText(getContext());
		zipInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		zipInput.setHint(ResourceLoader.getString(R.string.zip_code));

		if (isTablet) {
			zipInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			zipInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		zipInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		zipInput.setNextFocusDownId(101);
		zipInput.setId(102);

		LinearLayout.LayoutParams zipInputLayoutParam = new LinearLayout.LayoutParams(
				0,
				FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		cityZipRow.addView(zipInput, zipInputLayoutParam);

		TextView phoneInputLabel = new TextView(getContext());
		phoneInputLabel.setText(ResourceLoader.getString(R.string.phone));
		phoneInputLabel.setTextColor(-14541025);

		if (isTablet) {
			phoneInputLabel.setTextSize(COMPLEX_UNIT_SP, 18);
		} else {
			phoneInputLabel.setTextSize(COMPLEX_UNIT_SP, 14);
		}

		LinearLayout.LayoutParams phoneInputLabelLayoutParam = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		phoneInputLabelLayoutParam.setMargins(0, verticalMargin,
				0, verticalMargin);
		formContainer.addView(phoneInputLabel, phoneInputLabelLayoutParam);

		LinearLayout phoneRow = new LinearLayout(getContext());
		phoneRow.setOrientation(LinearLayout.HORIZONTAL);
		formContainer.addView(phoneRow,
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		phoneCodeInput = new EditText(getContext());
		phoneCodeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		phoneCodeInput.setHint(ResourceLoader.getString(R.string.country));
		phoneCodeInput.setTextColor(-14541025);

		if (isTablet) {
			phoneCodeInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			phoneCodeInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		phoneCodeInput.setInputType(InputType.TYPE_CLASS_PHONE);
		// Moves focus to phoneInput (id 101). The weights of 2 here and 4 on phoneInput give the
		// code one third of the row and the number two thirds.
		phoneCodeInput.setNextFocusDownId(101);

		LinearLayout.LayoutParams phoneCodeInputLayoutParam = new LinearLayout.LayoutParams(
				0,
				FrameLayout.LayoutParams.WRAP_CONTENT, 2.0f);
		phoneRow.addView(phoneCodeInput, phoneCodeInputLayoutParam);

		phoneInput = new EditText(getContext());
		phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		phoneInput.setHint(ResourceLoader.getString(R.string.phone));

		if (isTablet) {
			phoneInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			phoneInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneInput.setId(101);

		LinearLayout.LayoutParams phoneInputLayoutParam = new LinearLayout.LayoutParams(
				0,
				FrameLayout.LayoutParams.WRAP_CONTENT, 4.0f);
		phoneRow.addView(phoneInput, phoneInputLayoutParam);

		emailInput = new EditText(getContext());
		emailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		emailInput.setHint(ResourceLoader.getString(R.string.email));

		if (isTablet) {
			emailInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			emailInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		emailInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		formContainer.addView(emailInput, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		personalNumberInput = new EditText(getContext());
		personalNumberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		personalNumberInput.setHint(ResourceLoader.getString(R.string.pno));

		if (isTablet) {
			personalNumberInput.setTextSize(COMPLEX_UNIT_SP, 19);
		} else {
			personalNumberInput.setTextSize(COMPLEX_UNIT_SP, 15);
		}

		InputFilter[] filters = new InputFilter[1];
		// Caps the personal number at 13 characters, of which the first eight are read as a
		// ddMMyyyy birth date.
		filters[0] = new InputFilter.LengthFilter(13);

		personalNumberInput.setFilters(filters);
		formContainer.addView(personalNumberInput, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		consentRow = new LinearLayout(getContext());
		consentRow.setOrientation(LinearLayout.HORIZONTAL);
		consentRow.setGravity(Gravity.CENTER_VERTICAL);
		formContainer.addView(consentRow,
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		// The check box and disclaimer are created but not attached; updateConsentRow adds them to
		// consentRow.
		consentCheckBox = new CheckBox(getContext());

		disclaimerText = new TextView(getContext());

		SpannableString disclaimerSpannable = new SpannableString(
				ResourceLoader.getString(R.string.klarna_de_disclaimer));
		// The span covers fixed character offsets 183 to 195 of the disclaimer string. Every
		// translation of that string must be at least 195 characters long, or setSpan throws an
		// IndexOutOfBoundsException.
		disclaimerSpannable.setSpan(new ConsentSpan(this), 183, 195, 0);
		disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
		disclaimerText.setText(disclaimerSpannable);

		if (isTablet) {
			disclaimerText.setTextSize(COMPLEX_UNIT_SP, 16);
		} else {
			disclaimerText.setTextSize(COMPLEX_UNIT_SP, 12);
		}

		disclaimerText.setTextColor(-14541025);

		nextButton = new ActionButton(getContext());
		nextButton.setText(ResourceLoader.getString(R.string.next_button));

		// SubmitClickListener receives this form.
		nextButton.setOnClickListener(new SubmitClickListener(this));

		LinearLayout.LayoutParams nextButtonParams = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		nextButtonParams.setMargins(0, verticalMargin, 0, verticalMargin);
		formContainer.addView(nextButton, nextButtonParams);

		RelativeLayout.LayoutParams footerViewParam = new RelativeLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Bottom-aligned, so the footer stays pinned while the form scrolls above it.
		footerViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		contentView.addView(footerView, footerViewParam);

		return contentView;
	}

	public final void saveFormState() {
		// Each call replaces the whole snapshot with a new map. Detached inputs such as the house
		// extension are still read, because their text survives removal from the layout.
		formValues = new HashMap();
		formValues.put("country", countryInput.getText().toString());
		formValues.put("city", cityInput.getText().toString());
		formValues.put("street", streetInput.getText().toString());
		formValues.put("phoneCountryCode", phoneCodeInput.getText().toString());
		formValues.put("phoneNumber", phoneInput.getText().toString());
		formValues.put("pno", personalNumberInput.getText().toString());
		formValues.put("firstName", this.firstNameInput.getText().toString());
		formValues.put("lastName", lastNameInput.getText().toString());
		formValues.put("houseNumber", houseNumberInput.getText().toString());
		formValues.put("houseExtension", houseExtensionInput.getText()
				.toString());
		formValues.put("zipCode", zipInput.getText().toString());
		formValues.put("email", emailInput.getText().toString());
		formValues.put("male", maleButton.isChecked() ? "true" : "false");
		formValues.put("female", femaleButton.isChecked() ? "true" : "false");
		formValues.put("checkBox", consentCheckBox.isChecked() ? "true" : "false");
	}

	static void showDatePicker(KlarnaForm form) {
		// The guard reuses nothing; it only stops a second dialog while one is showing. Otherwise
		// a new dialog opens on the current seed, for example 15 March 1990 after the personal
		// number "15031990..." was parsed.
		if (form.datePicker == null || !form.datePicker.isShowing()) {
			form.datePicker = new DatePickerDialog(form.getContext(),
					form.dateSetListener, form.birthYear, form.birthMonth,
					form.birthDay);
			form.datePicker.show();
		}
	}

	// Checks that every input is filled in and that gender and consent are
	// given where the selected country asks for them.
	static void validateForm(KlarnaForm form) throws Exception {
		// Walks formContainer's direct children and one level into any LinearLayout row.
		// RadioGroup is a LinearLayout, so the gender row is entered, but it holds no EditText.
		// Views detached by the update methods are never seen.
		for (int i = 0; i < form.formContainer.getChildCount(); i++) {
			View child = form.formContainer.getChildAt(i);
			if (child instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) child;
				for (int j = 0; j < row.getChildCount(); j++) {
					View rowChild = row.getChildAt(j);
					if (rowChild instanceof EditText
							&& ((EditText) rowChild).length() == 0) {
						// The message is the missing_info string followed by the empty input's
						// hint. An empty zip field, for example, reports missing_info plus the zip
						// code hint.
						throw new Exception(ResourceLoader
								.getString(R.string.missing_info)
								+ ((EditText) rowChild).getHint());
					}
				}
			} else if (child instanceof EditText
					&& ((EditText) child).length() == 0) {
				throw new Exception(ResourceLoader
						.getString(R.string.missing_info)
						+ ((EditText) child).getHint());
			}
		}

		String country = form.countryInput.getText().toString();
		// The country test compares the displayed country text, case-insensitively, with the
		// literals "Germany" and "Netherlands", so it depends on getDisplayName returning those
		// words. A result of -1 means no radio button is checked.
		if ((country.equalsIgnoreCase("Germany") || country
				.equalsIgnoreCase("Netherlands"))
				&& form.genderGroup.getCheckedRadioButtonId() == -1) {
			throw new Exception(ResourceLoader
					.getString(R.string.missing_gender));
		}
		if (country.equalsIgnoreCase("Germany")
				&& !form.consentCheckBox.isChecked()) {
			throw new Exception(ResourceLoader
					.getString(R.string.klarna_consent));
		}
	}
}
