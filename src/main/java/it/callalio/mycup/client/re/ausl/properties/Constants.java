package it.callalio.mycup.client.re.ausl.properties;

public interface Constants {
	/**
	 * This is the name of the form parameter that carries the METHOD_* codes defined below.
	 */
	String FORM_PARAM_REQUEST_METHOD = "do";
	String TEMPORARY_CLIENT_ENCRYPTING_KEY = "ENCRYPTION_KEY__";

	// Actions.
	String ACTION_ACTIVATION = "activation";
	String ACTION_APPOINTMENT = "appointment";
	String ACTION_AVAILABILITY = "availability";
	String ACTION_HEALTH_SERVICE = "healthservice";
	String ACTION_STRUCTURE = "structure";
	String ACTION_PRIVACY = "privacy";
	String ACTION_PUSH = "push";
	
	// Activate account request parameters.
	String FORM_PARAM_AUSL_ID = "auslId";
	String FORM_PARAM_PHONE_NUMBER = "phn";
	String FORM_PARAM_CF = "cf";
	String FORM_PARAM_ACCESS_TYPE = "act";
	String FORM_PARAM_INCOME_BRACKET = "inb";
	String FORM_PARAM_DEVICE_ID = "devId";
	String FORM_PARAM_DEVICE_INFO = "devInfo";
	String FORM_PARAM_PUSH_ID = "puId";
	
	// Health Services request parameters.
	String FORM_PARAM_HS_ID = "hsId";
	String FORM_PARAM_STRUCTURE_ID = "str";
	String FORM_PARAM_EXEMPTION_ID = "exId";
	String FORM_PARAM_PRIORITY = "pri";
	String FORM_PARAM_PRESCR_ID = "pid";
	String FORM_PARAM_PRESCR_REGIONAL_ID = "rid";
	String FORM_PARAM_PRESCR_DOCTOR = "pdc";
	String FORM_PARAM_PRESCR_DATE = "pdt";
	String FORM_PARAM_HS_NAME = "hsNm";
	String FORM_PARAM_EXEMPTION_NAME = "exNm";
	
	// Booking request parameters.
	String FORM_PARAM_TEAM_ID = "tid";
	String FORM_PARAM_APPOINTMENT_ID = "aid";
	String FORM_PARAM_APPOINTMENT_DATE = "adt";
	
	// Availabilities request parameters.
	String FORM_PARAM_AVAILABILITIES_SEARCH_FROM_DATE = "sfd";
	String FORM_PARAM_AVAILABILITIES_SEARCH_TO_DATE = "std";
	String FORM_PARAM_AVAILABILITIES_SEARCH_FROM_TIME = "sft";
	String FORM_PARAM_AVAILABILITIES_SEARCH_CONSTRAINT = "scn";
	/**
	 * One-letter values sent under FORM_PARAM_AVAILABILITIES_SEARCH_CONSTRAINT. Each must match a
	 * code the server knows.
	 */
	String FORM_VALUE_AVAILABILITIES_SEARCH_CONSTRAINT_NONE = "X";
	String FORM_VALUE_AVAILABILITIES_SEARCH_CONSTRAINT_AFTER_TIME = "T";
	String FORM_VALUE_AVAILABILITIES_SEARCH_CONSTRAINT_MORNING_ONLY = "M";
	String FORM_VALUE_AVAILABILITIES_SEARCH_CONSTRAINT_AFTERNOON_ONLY = "P";
	
	// Privacy form parameters.
	String FORM_PARAM_EMAIL = "eml";
	
	String DEVICE_TYPE = "Android";
	String APPLICATION_SERVER_URL = "https://server.example/server/mobile/";
	
	String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	int DEFAULT_DAYS_RANGE_FOR_AVAILABILITIES_SEARCH = 365;	// In days, is used to search for availabilities for "before/after" dates.
	/**
	 * With 60, at 10:00 a slot at 10:45 is not offered and a slot at 11:00 is.
	 */
	Integer AVAILABILITIES_TEMPORAL_LIMIT = 60;		// In minutes, minor this time of current time are not available for booking (temporal limit in server).
	
	String HTTP_HEADER_CALLALIO_CLIENT = "X-Callalio-Client";
	
	String FORM_VALUE_ACCESS_TYPE_LP = "LP";
	String FORM_VALUE_ACCESS_TYPE_SSN = "SSN";
	
	String METHOD_APPOINTMENT_BOOK = "bk";
	String METHOD_APPOINTMENT_MOVE = "mv";
	String METHOD_APPOINTMENT_REVOKE = "rk";
	String METHOD_APPOINTMENT_PRINT = "pr";
	
	String METHOD_HEALTH_SERVICE_SSN = "ssn";
	String METHOD_HEALTH_SERVICE_LP = "lp";
	
	String METHOD_PRIVACY_SIGN = "sign";
	
	int APP_AUSL_ID = 38;
	
	String DEFAULT_PRESCRIPTION_PREFIX = "080";
	String DEFAULT_PRESCRIPTION_SOLE_PREFIX = "103";
	/**
	 * This is DEFAULT_TEAM_CARD_PREFIX followed by DEFAULT_PRESCRIPTION_PREFIX, so changing either
	 * one means changing this too.
	 */
	String DEFAULT_TEAM_CARD_REGIONAL_PREFIX = "8038000080";
	String DEFAULT_TEAM_CARD_PREFIX = "8038000";
	
	/**
	 * Use lowercase yyyy for the calendar year. HH gives 24-hour time, so 2 pm prints as 14:00.
	 */
	String DATE_FORMAT = "dd/MM/yyyy";
	String TIME_FORMAT = "HH:mm";
	
	/**
	 * Always prints two decimals and groups thousands. 1234.5 gives "1,234.50", with separators
	 * set by the locale.
	 */
	String LABEL_PRICE_FORMAT = "#,##0.00";
	
	/**
	 * Date format with day name before date: "lunedì 28/07/2014"
	 */
	String LABEL_DATE_DAY_BEFORE_FORMAT = "EEEE dd/MM/yyyy";
	/**
	 * Date format with day name after date: "28/07/2014 lunedì"
	 */
	String LABEL_DATE_DAY_AFTER_FORMAT = "dd/MM/yyyy EEEE";
	/**
	 * Date-time format with short day name after date: "28/07/2014 lun, 12:00"
	 */
	String LABEL_DATETIME_FORMAT = "dd/MM/yyyy EEE, HH:mm";
	/**
	 * Date-time format with day name before date: "lunedì 28/07/2014 - 12:00"
	 */
	String LABEL_DATETIME_LONG_FORMAT = "EEEE dd/MM/yyyy - HH:mm";
	
	/**
	 * Matched against the whole input, this needs five or more characters made only of digits,
	 * spaces and '+'. "+39 12" passes, while "12-34" fails.
	 */
	String PHONE_VALIDATION_PATTERN = "[\\d +]{5,}";
	/**
	 * The final label must be 2 to 6 letters, so a single-letter ending fails.
	 */
	String EMAIL_VALIDATION_PATTERN = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}";
	
	String ACTIVATION_DATA_FILE = "mycup";
}
