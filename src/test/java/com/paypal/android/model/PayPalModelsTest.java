/*
 * Pins down how CurrencyAmount, ExchangeRate and FundingCharge parse a DOM element. Values are
 * read from child elements, and a missing required part gives null rather than an exception.
 * Whitespace and comments between elements are skipped. Each test builds its element with xml from
 * an inline string, so no Android runtime is involved.
 */
package com.paypal.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.math.BigDecimal;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class PayPalModelsTest {

	@Test
	public void currencyAmountReadsCodeAndAmount() throws Exception {
		CurrencyAmount total = CurrencyAmount.parse(xml("<total>\n  <code>USD</code>\n  <amount>12.50</amount>\n</total>"));
		assertEquals("USD", total.getCode());
		// BigDecimal equality includes scale, so the amount must keep both decimals of 12.50.
		assertEquals(new BigDecimal("12.50"), total.getAmount());
		// An unparsable amount becomes zero at scale 1, 0.0, not null. Only a missing amount
		// element makes the whole result null.
		assertEquals(new BigDecimal("0.0"), CurrencyAmount.parse(xml("<t><code>USD</code><amount>n/a</amount></t>")).getAmount());
		assertNull(CurrencyAmount.parse(xml("<t><code>USD</code></t>")));
	}

	@Test
	public void exchangeRateReadsBothAmountsAndNeedsTheRate() throws Exception {
		ExchangeRate rate = ExchangeRate.parse(xml("<rate>\n  <from><code>USD</code><amount>1.00</amount></from>\n"
				+ "  <to><code>EUR</code><amount>0.92</amount></to>\n  <exchangeRate>0.92</exchangeRate>\n</rate>"));
		assertEquals("USD", rate.from.getCode());
		assertEquals(new BigDecimal("0.92"), rate.to.getAmount());
		// The rate itself comes back as the String text of its element, not as a number.
		assertEquals("0.92", rate.getExchangeRate());
		assertNull(ExchangeRate.parse(xml("<rate><from><code>USD</code><amount>1.00</amount></from></rate>")));
	}

	@Test
	public void fundingChargeReadsPrettyPrintedXmlAndNeedsBothParts() throws Exception {
		// The comment and the whitespace text between children must be passed over when
		// fundingSource is looked for.
		FundingCharge fee = FundingCharge.parse(xml("<fundingCharge>\n  <charge>\n    <code>USD</code>\n    <amount>0.30</amount>\n"
				+ "  </charge>\n  <!-- source -->\n  <fundingSource/>\n</fundingCharge>"));
		assertEquals(new BigDecimal("0.30"), fee.charge.getAmount());
		assertNotNull(fee.fundingSource);
		// Without fundingSource the whole result is null, even though the charge part alone would
		// parse.
		assertNull(FundingCharge.parse(xml("<fundingCharge><charge><code>USD</code><amount>0.30</amount></charge></fundingCharge>")));
	}

	private static Element xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
	}
}
