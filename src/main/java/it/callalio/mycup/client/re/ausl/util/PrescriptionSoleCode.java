package it.callalio.mycup.client.re.ausl.util;

public class PrescriptionSoleCode {

	public static final byte CODE_LENGTH = 16;

	private static final String BASE_34_ALPHABETH = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String FOURTH_CHAR_VALUES = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String[] CODE_PREFIX =  
		new String[] {  "101", "102", "103", "104", "105", "106", "109", "111", "112", "113" };

	public static boolean checkCode(String prescriptionCode) {
		// è un SOLE valido SE
		boolean ret = false;

		if(prescriptionCode != null && prescriptionCode.length() == CODE_LENGTH) {    

			boolean isValidPrefix = false;

			String codePrefix = prescriptionCode.substring(0, 3);

			// verifico se i primi 3 caratteri sono di quelli previsti
			int i = 0;
			for(i = 0; i < CODE_PREFIX.length; i++) {

				if(codePrefix.equals(CODE_PREFIX[i])) {
					isValidPrefix = true;
					break;
				}
			}

			// A letter in position 3 requires 12 base-34 characters after it. A '5' or '6'
			// requires 12 decimal digits. Anything else fails, and no check digit is verified.
			if(isValidPrefix) {
				// verifico il quarto carattere; se è  una lettera si procede confrontando i successivi 12 caratteri con le lettere dell'alfabeto base 34; 
				// altrimenti, se è  un 5 o un 6, verifico che tutti i restanti siano cifre decimali ({0, 1, .., 9})
				if(FOURTH_CHAR_VALUES.indexOf(prescriptionCode.charAt(3)) >= 0) {
					// in questo caso deve essere confrontato con l'alfabeto base 34    
					for(i = 4; i < CODE_LENGTH; i++) {    
						// verifico che ogni carattere appartenga all'alfabeto base 34
						if(BASE_34_ALPHABETH.indexOf(prescriptionCode.charAt(i)) == -1)
							return ret;
					}          
				}
				else
				{ 
					if(prescriptionCode.charAt(3) == '5' || prescriptionCode.charAt(3) == '6') {
						// è  da confrontare con {0, 1, .., 9}   
						for(i = 4; i < CODE_LENGTH; i++) {
							if(!Character.isDigit(prescriptionCode.charAt(i)))
								return ret; 
						}        
					}
					else {
						// ho trovato un carattere che non è  nè una lettera nè 5 o 6
						return ret;
					}
				}    

				ret = true;
			}
		}

		return ret;    
	}
}
