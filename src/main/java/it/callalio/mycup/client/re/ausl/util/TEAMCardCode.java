package it.callalio.mycup.client.re.ausl.util;

import it.callalio.mycup.client.re.ausl.properties.Constants;

public class TEAMCardCode {

	public static final byte CODE_LENGTH = 20;
	private static final byte CHECK_DIGIT_START_POSITION = 19;
	/**
	 * A code must start with this single prefix and be all digits.
	 */
	private static final String[] CODE_PREFIX = new String[] {Constants.DEFAULT_TEAM_CARD_PREFIX}; 

	public static boolean checkCode(String teamCardCode) {
		// è una TEAMCardCode valida SE
		boolean ret = false;

		if((teamCardCode != null) && (teamCardCode.length() == CODE_LENGTH)) {

			// Controlla se sono tutti numerici
			for(int i=0; i<CODE_LENGTH; i++) {
				if(!Character.isDigit(teamCardCode.charAt(i))) {
					// Non è un numero
					return ret;
				}
			}

			// Controlla se c'è un prefisso conosciuto
			boolean isValidPrefix = false;
			for(int i=0; i<CODE_PREFIX.length; i++) {
				if(teamCardCode.startsWith(CODE_PREFIX[i])) {
					// Trovato un prefisso valido
					isValidPrefix = true;
					break;
				}
			}

			if(isValidPrefix) {
				// Il codice ha un prefisso valido

				// Si verifica che il numero rispetti il Check Digit secondo l'algoritmo di Luhn
				if(Integer.parseInt(String.valueOf(teamCardCode.charAt(CHECK_DIGIT_START_POSITION))) == TEAMCardCode.calculateCheckDigit(teamCardCode)) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Luhn check digit over the first 19 digits. For example, a sum of 67 gives 3, and a sum of 70
	 * gives 0.
	 */
	private static int calculateCheckDigit(String teamCardCode) {
		// Estrae le prime 19 cifre del codice
		String numero = teamCardCode.substring(0, CHECK_DIGIT_START_POSITION);

		// Padding to 20 digits keeps the doubled digits at odd indexes aligned with the right end.
		// The digit just before the check digit is always doubled.
		if(numero.length() % 2 != 0) {
			// aggiunge uno zero a sinistra per avere un numero pari di cifre
			numero = "0" + numero;
		}

		// Calcola la somma per effettuare il modulo di 10
		int temp, sum = 0;
		int digit;
		for(int index=0; index<numero.length(); index++) {
			digit = Integer.parseInt(String.valueOf(numero.charAt(index)));
			// Agisce su ogni elemento in posizione dispari nella sequenza
			if((index % 2) != 0) {
				// Per tale elemento, moltiplica il valore della cifra per 2
				temp = digit * 2;

				// A doubled digit lies between 10 and 18, so its digit sum is temp % 10 + 1. For
				// example, 7 doubles to 14, which gives 5.
				if(temp >= 10) {
					// Se il risultato ha due cifre, si sommano le sue cifre
					digit = (temp % 10) + 1;
				}
				else {
					digit = temp; 
				}
			}
			sum += digit;
		}

		// Il check digit è il complemento a 10 della somma
		return sum % 10 != 0 ? 10 - sum % 10 : 0;
	}
}
