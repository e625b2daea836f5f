package it.callalio.mycup.client.re.ausl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * The checks of the codes typed in the citizen's form and on the booking screens (valid codes from the server's data).
 */
public class CodesTest {

	/**
	 * A fiscal code has 16 characters; the digits of the date may be written as omocodia letters
	 * (L for 0, R for 5), and the last is a check character.
	 */
	@Test
	public void fiscalCode() {
		assertTrue(FiscalCode.checkCode("RSSMRA80A15H223J"));
		// 62 is day 22 of a woman, so valid days are 1 to 31 or 41 to 71.
		assertTrue(FiscalCode.checkCode("BNCNNA75H62H223S"));	// woman: day + 40
		assertTrue(FiscalCode.checkCode("RSSMRA8LA1RH223P"));	// omocodia: 80 and 15 written with letters
		assertFalse(FiscalCode.checkCode("RSSMRA80A15H223K"));	// check character
		assertFalse(FiscalCode.checkCode("RSSMRA80A15H223"));	// length
		assertFalse(FiscalCode.checkCode("RSSMR180A15H223K"));	// digit among the letters
		assertFalse(FiscalCode.checkCode("RSSMRA8AA15H223J"));	// letter of no omocodia in the year
		assertFalse(FiscalCode.checkCode("RSSMRA80F15H223V"));	// no month F
		assertFalse(FiscalCode.checkCode("RSSMRA80A35H223L"));	// day 35
		// D is April, which has 30 days.
		assertFalse(FiscalCode.checkCode("RSSMRA80D31H223E"));	// 31 April
		assertFalse(FiscalCode.checkCode("RSSMRA80A155223H"));	// digit for the place's letter

		assertEquals(FiscalCode.Sex.MALE, FiscalCode.getSex("RSSMRA8LA1RH223P"));
		assertEquals(FiscalCode.Sex.FEMALE, FiscalCode.getSex("BNCNNA75H62H223S"));
		// Only 11 characters gives null, even though the day digits that carry the sex are there.
		assertNull(FiscalCode.getSex("RSSMRA80A15"));
	}

	@Test
	public void teamCardCode() {
		// A TEAM card number is 20 digits with a Luhn check digit last, and it must begin like
		// this one.
		assertTrue(TEAMCardCode.checkCode("80380000800001234568"));
		assertFalse(TEAMCardCode.checkCode("80380000800001234567"));	// Luhn check digit
		assertFalse(TEAMCardCode.checkCode("8038000080000123456"));	// length
		assertFalse(TEAMCardCode.checkCode("8038000080000123456A"));	// not a number
		assertFalse(TEAMCardCode.checkCode("70380000800001234560"));	// prefix, with its right check digit
	}

	/**
	 * Region 080, two digits of the year, then ten digits whose last is the check digit: 15
	 * characters in all.
	 */
	@Test
	public void prescriptionCode() {
		// the year is in the code: built on the current one, as the server's 080260000047114 was
		int year = Calendar.getInstance(CommonUtil.ITALY_TIMEZONE).get(Calendar.YEAR) % 100;
		assertTrue(PrescriptionCode.checkCode(String.format("080%02d0000047114", year)));	// 4+7+1+1 = 13, 1+3 = 4
		assertTrue(PrescriptionCode.checkCode(String.format("080%02d0000009191", year)));	// the nines don't count
		assertTrue(PrescriptionCode.checkCode(String.format("080%02d0000000180", year)));	// a nine left is a zero
		// Five years back is the oldest year accepted.
		assertTrue(PrescriptionCode.checkCode(String.format("080%02d0000047114", year - 5)));
		assertFalse(PrescriptionCode.checkCode(String.format("080%02d0000047114", year - 6)));	// too old
		assertFalse(PrescriptionCode.checkCode(String.format("080%02d0000047114", year + 1)));	// future year
		assertFalse(PrescriptionCode.checkCode(String.format("080%02d0000047115", year)));	// check digit
		assertFalse(PrescriptionCode.checkCode(String.format("040%02d0000047114", year)));	// region
		assertFalse(PrescriptionCode.checkCode(String.format("080%02dA000047114", year)));	// not a number
		assertFalse(PrescriptionCode.checkCode(String.format("080%02d000047114", year)));	// length
	}

	/**
	 * 15 characters from region 080; the fourth may be a letter, but no other character can.
	 */
	@Test
	public void prescriptionNreCode() {
		assertTrue(PrescriptionNreCode.checkCode("080A26000000101"));
		assertFalse(PrescriptionNreCode.checkCode("040A26000000101"));	// region
		assertFalse(PrescriptionNreCode.checkCode("080A26A00000101"));	// letter in the number
		assertFalse(PrescriptionNreCode.checkCode("080A2600000101"));	// length
	}

	/**
	 * 16 characters beginning 103; the fourth character decides what the following part may hold.
	 */
	@Test
	public void prescriptionSoleCode() {
		assertTrue(PrescriptionSoleCode.checkCode("103A26KR00000101"));	// letter, then base 34
		assertTrue(PrescriptionSoleCode.checkCode("1035260000000101"));	// 5, then digits
		assertFalse(PrescriptionSoleCode.checkCode("103A26KO00000101"));	// O is not base 34
		assertFalse(PrescriptionSoleCode.checkCode("103626KR00000101"));	// 6, then letters
		assertFalse(PrescriptionSoleCode.checkCode("1037260000000101"));	// fourth neither letter nor 5/6
		assertFalse(PrescriptionSoleCode.checkCode("107A26KR00000101"));	// prefix
		assertFalse(PrescriptionSoleCode.checkCode("103A26KR0000010"));	// length
	}
}
