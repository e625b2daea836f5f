package it.callalio.mycup.client.re.ausl.util;

/**
 * Utilities per il trattamento dei codici d'accesso delle prescrizioni con codice NRE
 */
public class PrescriptionNreCode {

	public static final int CODE_LENGTH = 15;
	/**
	 * Only positions 6-14 must be digits. Positions 3-5 accept any character, and there is no
	 * check digit.
	 */
	private static final int LOT_CODE_START_POSITION = 6;
	private static final String[] CODE_PREFIX = 
		new String[]{ "010", "020", "030", "041", "042", "050", "060", "070", "080", "090", "100", "110", "120", "130", "140", "150", "160", "170", "180", "190", "200" }; 

	public static boolean checkCode(String prescriptionCode) {
		// È un accessCode valido SE
		boolean ret = false;

		if((prescriptionCode != null) && (prescriptionCode.length() == CODE_LENGTH)) {

			// Controlla se la parte numerica è composta di cifre
			for(int i=LOT_CODE_START_POSITION; i<CODE_LENGTH; i++) {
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

			// The prefix is the only remaining condition.
			if(isValidPrefix) {
				ret = true;
			}
		}

		return ret;
	}
}
