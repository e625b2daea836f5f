package it.callalio.mycup.client.re.ausl.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Checks and decodes a 16-character code laid out as 6 letters, 2-digit year, month letter,
 * 2-digit day, 1 letter, 3 digits and a check letter. Any digit position may instead hold one of
 * the letters L to V, standing for 0 to 9.
 */
public class FiscalCode {

	public static enum Sex {
		MALE,
		FEMALE
	}

	public static final byte CODE_LENGTH = 16;

	/**
	 * The day field carries this offset for FEMALE, so "45" means day 5 and female.
	 */
	private static final byte WOMEN_DAY_OFFSET = 40; 

	// Caratteri che sostituiscono le cifre decimali nei casi di omocodia
	private static final char[] DUPLICATES_CHAR_ALPHABET =	
	{'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V'};

	private static final char[] MONTHS_CHAR_ALPHABET =	
	{'A', 'B', 'C', 'D', 'E', 'H', 'L', 'M', 'P', 'R', 'S', 'T'};	

	/**
	 * Indexed by character value 0 to 25 (letter index or digit value). Used only for the
	 * characters at 1-based odd positions.
	 */
	private static final byte[] CHECK_DIGIT_ODD =
	{1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23};

	public static boolean checkCode(String cf) {
		// è  un codice fiscale valido SE
		boolean ret = false;

		if(cf != null && cf.length() == CODE_LENGTH) {    

			// si verifica che siano verificate le seguenti condizioni

			for(int i=0; i<6; i++) {
				if(!isLetter(cf.charAt(i)))
					return ret;
			}
			if(!isDigitOrDuplicatesChar(cf.charAt(6)) || !isDigitOrDuplicatesChar(cf.charAt(7)))
				return ret;
			char car = cf.charAt(8);
			int i=0;
			// The loop leaves i at the month index (0 to 11). If i reaches the length, the month
			// letter is unknown and the code is rejected.
			while(i<MONTHS_CHAR_ALPHABET.length && car != MONTHS_CHAR_ALPHABET[i])
				i++;          
			if(i<MONTHS_CHAR_ALPHABET.length && isDigitOrDuplicatesChar(cf.charAt(9)) && isDigitOrDuplicatesChar(cf.charAt(10)) && 
					isLetter(cf.charAt(11)) && isDigitOrDuplicatesChar(cf.charAt(12)) && isDigitOrDuplicatesChar(cf.charAt(13)) && 
					isDigitOrDuplicatesChar(cf.charAt(14))) {

				// si verifica il giorno, gestendo il caso delle donne
				int day = Integer.parseInt(convertLettersToDecimals(cf.substring(9, 11)));
				if(day >= WOMEN_DAY_OFFSET) {
					day -= WOMEN_DAY_OFFSET;
				} 

				// After the offset is removed, only days 1 to 31 pass, so raw values 32 to 40 and
				// above 71 are rejected.
				if(day >= 1 && day <= 31) {
					// si verifica il giorno del mese 
					if((cf.charAt(8) == MONTHS_CHAR_ALPHABET[3] || cf.charAt(8) == MONTHS_CHAR_ALPHABET[5]
							|| cf.charAt(8) == MONTHS_CHAR_ALPHABET[8] || cf.charAt(8) == MONTHS_CHAR_ALPHABET[10]) && (day > 30)
							|| (cf.charAt(8) == MONTHS_CHAR_ALPHABET[1] && day > 29)) {         
						// per i mesi di aprile, giugno, settembre e novembre il giorno deve essere <= 30, per febbraio <= 29
					} else {         
						// si  verifica il carattere di controllo
						if(cf.charAt(15) == calculateCheckDigit(cf))
							ret = true;
					}
				}
			}
		}

		return ret;
	}

	public static Sex getSex(String cf) {
		Sex ret = null;

		// il sesso è  NULL in forma di errore, cioè  per codice fiscale non valido
		if(cf != null && cf.length() == CODE_LENGTH) {
			// Positions 9-10 are not checked here. A character that is neither a digit nor L to V
			// makes parseInt throw NumberFormatException, so call checkCode first.
			if(Integer.parseInt(convertLettersToDecimals(cf.substring(9, 11))) < WOMEN_DAY_OFFSET) {
				ret = Sex.MALE;
			} 
			else {
				ret = Sex.FEMALE;
			}  
		}

		return ret;
	}

	public static Date getBirthDate(String cf) {
		Date birthDate = null;
		if(cf != null && cf.length() == CODE_LENGTH) {    
			// si verifica il giorno, gestendo il caso delle donne
			int day = Integer.parseInt(convertLettersToDecimals(cf.substring(9, 11)));

			if(day > WOMEN_DAY_OFFSET) {
				day -= WOMEN_DAY_OFFSET;
			} 

			// The two-digit year is placed in the last hundred years. If the current year ends in
			// 24, "30" goes to the previous century and "15" to the current one.
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			String year = convertLettersToDecimals(cf.substring(6, 8));

			if(Integer.parseInt(year) > (currentYear % 100) ) {
				year =  String.valueOf((currentYear / 100) - 1) + year;
			} 
			else {
				year =  String.valueOf((currentYear / 100)) + year;
			}

			// SimpleDateFormat is lenient by default, so a day beyond the month's length rolls
			// over into the next month. Only a ParseException yields null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ITALIAN);

			for(int i=0; i<MONTHS_CHAR_ALPHABET.length; i++) {
				if(MONTHS_CHAR_ALPHABET[i] == cf.charAt(8)) {
					try {
						// The month is the letter's index plus one, zero padded. For example, 'E'
						// at index 4 gives "05".
						birthDate = sdf.parse(year + CommonUtil.padZerosLeft(String.valueOf(i + 1), 2) + CommonUtil.padZerosLeft(String.valueOf(day), 2));
					} 
					catch (ParseException e) {
						birthDate = null;
					}
					break;
				}
			}          
		} 

		return birthDate;
	}

	private static boolean isLetter(char car) {
		// si verifica se un carattere è  compreso tra le lettere dell'alfabeto
		return car >= 'A' && car <= 'Z';        
	}

	// si verifica se un carattere è  una cifra decimale oppure uno dei 10 char usati per i duplicati
	private static boolean isDigitOrDuplicatesChar(char car) {
		boolean ret = true;

		if(!Character.isDigit(car)) {
			int i=0;
			while(i<DUPLICATES_CHAR_ALPHABET.length && car != DUPLICATES_CHAR_ALPHABET[i]) 
				i++;
			if(i == DUPLICATES_CHAR_ALPHABET.length)
				ret = false;
		}

		return ret;    
	}

	// converte i 10 caratteri usati per i duplicati nelle 10 cifre decimali associate.
	private static String convertLettersToDecimals(String arg) {
		// Each letter L..V becomes the digit of its index ('L' gives '0', 'V' gives '9'). Any
		// other character is left unchanged.
		StringBuffer sb = new StringBuffer(arg);

		for(int i=0; i<sb.length(); i++) {
			// se il carattere è  una cifra decimale non va converito
			if(!Character.isDigit(sb.charAt(i))) {
				int j=0;
				while(j<DUPLICATES_CHAR_ALPHABET.length) {
					if(sb.charAt(i) == DUPLICATES_CHAR_ALPHABET[j]) {
						sb.setCharAt(i, (char)('0' + j));
						break;
					}
					else     
						j++;
				}          
			}
		}     

		return sb.toString();
	}

	private static char calculateCheckDigit(String codiceFiscale) {
		int sum = 0;

		// Positions are counted from 1, so i even means an odd position, which is looked up in the
		// table. Even positions add the raw value. Letters, including L..V, count as 0-25 by
		// letter index. Digits count as 0-9.
		for(int i=0; i<=14; i++) {
			// verifico se la lettera è  compresa tra 'A' e 'Z'
			int indiceCarattere;
			if(isLetter(codiceFiscale.charAt(i)))
				indiceCarattere = codiceFiscale.charAt(i) - 'A';
			else {
				indiceCarattere = codiceFiscale.charAt(i) - '0';
			}

			if((i + 1) % 2 == 0)
				sum += indiceCarattere;
			else
				sum += CHECK_DIGIT_ODD[indiceCarattere]; 
		}                
		// The sum modulo 26 maps to a letter A to Z.
		return (char)(sum % 26 + 'A');
	}
}
