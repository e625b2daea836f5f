package it.callalio.mycup.client.re.ausl.util;

import java.util.Calendar;

/**
 * A code is 15 digits: 3-digit prefix, 2-digit year, progressive number at positions 5-13, and the
 * check digit at position 14.
 */
public class PrescriptionCode {

	public static final byte CODE_LENGTH = 15;
	private static final byte PROGRESSIVE_NUMBER_START_POSITION = 5;
	private static final byte CHECK_DIGIT_START_POSITION = 14;
	private static final int MAX_PRESCRIPTION_AGE = 5; // Espresso in anni
	private static final String[] CODE_PREFIX = 
		new String[]{ "010", "020", "030", "041", "042", "050", "060", "070", "080", "090", "100", "110", "120", "130", "140", "150", "160", "170", "180", "190", "200" }; 

	public static boolean checkCode(String prescriptionCode) {
		// È un N°RE valido SE
		boolean ret = false;

		if((prescriptionCode != null) && (prescriptionCode.length() == CODE_LENGTH)) {

			// Controlla se sono tutti numerici
			for(int i=0; i<CODE_LENGTH; i++) {
				if(!Character.isDigit(prescriptionCode.charAt(i))) {
					// Non è un numero
					return ret;
				}
			}

			// Controlla se c'è un prefisso conosciuto
			String codePrefix = prescriptionCode.substring(0, 3);
			boolean isValidPrefix = false;
			for(int i=0; i<CODE_PREFIX.length; i++) {
				if(codePrefix.equals(CODE_PREFIX[i])) {
					// Trovato un prefisso valido
					isValidPrefix = true;
					break;
				}
			}

			// Se ho confermato il prefisso, controllo l'età massima della prescrizione
			boolean isTooOld = false;
			if(isValidPrefix) {
				int year = Integer.parseInt(prescriptionCode.substring(3, 5));
				Calendar today = Calendar.getInstance();
				// The Italian time zone makes the year change at Italian midnight.
				today.setTimeZone(CommonUtil.ITALY_TIMEZONE);
				int currentYear = today.get(Calendar.YEAR) - 2000;
				// The year is taken as 20xx and must be 0 to 5 years back. If the current year
				// ends in 24, years 19 to 24 pass, and a future year fails.
				isTooOld = ((currentYear - year < 0) || (currentYear - year > MAX_PRESCRIPTION_AGE)); 
			}

			if(isValidPrefix && !isTooOld) {
				// Il cedolino ha un prefisso valido ed è recente

				// Si verifica il check digit
				if(prescriptionCode.charAt(CHECK_DIGIT_START_POSITION) == PrescriptionCode.calculateCheckDigit(prescriptionCode)) {
					ret = true;
				}
			}
		}

		return ret;
	}

	private static char calculateCheckDigit(String prescriptionCode) {
		// Digits equal to 9 are skipped and the rest are summed repeatedly until one digit
		// remains. For example, "123456789" gives 36, then 9, and a final 9 becomes 0.
		final char CHECK_DIGIT_MAGIC_NUMBER = '9';
		
		// Estrae il numero progressivo...
		String numProgressivo = prescriptionCode.substring(PROGRESSIVE_NUMBER_START_POSITION, CHECK_DIGIT_START_POSITION);
		
		// ...quindi ne somma le cifre finché non ne resta una sola
		while(numProgressivo.length() > 1) {
			int sum = 0;
			for(int i=0; i<numProgressivo.length(); i++) {
				char cifra = numProgressivo.charAt(i);
				if(cifra == CHECK_DIGIT_MAGIC_NUMBER) {
					// la cifra del magic number non concorre al calcolo del check-digit
				}
				else {
					sum += (cifra - '0');
				}
			} 
			numProgressivo = String.valueOf(sum);
		}
		
		// Se la cifra rimasta è il magic number, il check digit è zero
		if(numProgressivo.charAt(0) == CHECK_DIGIT_MAGIC_NUMBER) {
			numProgressivo = "0";
		}

		return numProgressivo.charAt(0);
	}
}
