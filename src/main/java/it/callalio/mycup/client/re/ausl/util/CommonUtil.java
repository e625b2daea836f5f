package it.callalio.mycup.client.re.ausl.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dto.HealthServicesGroups;
import it.callalio.mycup.client.re.ausl.dto.StructuresList;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.properties.Constants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Questa classe espone alcune funzionalita' generiche utilizzate in tutta l'intera applicazione.<br>
 * Sono funzionalità comuni.
 */
public class CommonUtil
{
	/*
	 * Campi costanti
	 */
	public static final String ITALY_OLSON_ID = "Europe/Rome";
	public static final TimeZone ITALY_TIMEZONE = TimeZone.getTimeZone(ITALY_OLSON_ID);
	/**
	 * 86,400,000 fits in an int, so the int arithmetic cannot overflow before widening to long.
	 */
	public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	public static final String RFC3339_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	
	/**
	 * Restituisce la versione del programma, preso dal manifesto.<br>
	 * 
	 * @param contx il {@link Context} contenitore corrente
	 */
	public static String getAppVersionName(final Context contx)
	{
		// This placeholder is returned if the package lookup fails.
		String version = "?";
		try
		{
			PackageInfo packageInfo = contx.getPackageManager().getPackageInfo(contx.getPackageName(), 0);
			version = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException ex) { }
		
		return version;
	}
	
	
	/**
	 * Restituisce il progressivo di versione del programma, preso dal manifesto.<br>
	 * 
	 * @param contx il {@link Context} contenitore corrente
	 */
	public static int getAppVersionCode(final Context contx)
	{
		int version = 0;
		try
		{
			PackageInfo packageInfo = contx.getPackageManager().getPackageInfo(contx.getPackageName(), 0);
			version = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException ex) { }
		
		return version;
	}
	
	
	/**
	 * Restituisce la versione del programma, preso dal manifesto.<br>
	 * 
	 * @param contx il {@link Context} contenitore corrente
	 */
	public static String getAppVersion(final Context contx)
	{
		String version = "Android?-?";
		try
		{
			PackageInfo packageInfo = contx.getPackageManager().getPackageInfo(contx.getPackageName(), 0);
			String versionName = packageInfo.versionName;
			int versionCode = packageInfo.versionCode;
			// The result looks like "Android-1.2-12"; "Android?-?" is kept if the lookup fails.
			version = "Android-" + versionName + '-' + versionCode;
		}
		catch (PackageManager.NameNotFoundException ex) { }
		
		return version;
	}
	
	
	/**
	 * Restituisce <code>true</code> se la connettività è disponibile, <code>false</code> altrimenti.<br>
	 * 
	 * @param contx il {@link Context} contenitore corrente
	 */
	public static boolean isOnLine(final Context contx)
	{
		ConnectivityManager connManager = (ConnectivityManager)contx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which the null check turns
		// into false.
		return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
	}


	/**
	 * Restituisce <code>true</code> se l'esterno è montato ed è disponibile per scrittura/lettura
	 * 
	 * @param contx il {@link Context} contenitore corrente
	 */
	public static boolean isExternalStorageAvailable(final Context contx)
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	
	/**
	 * Restituisce il {@link File} di destinazione del file contenente il modulo di prenotazione stampabile in caso di
	 * prenotazione CUP/SSN.<br>
	 * 
	 * @param bookingCode il codice confermativo di prenotazione
	 * @param contx il {@link Context} contenitore corrente
	 */
	public static File getAppointmentModulePrintFile(final String bookingCode, final Context contx)
	{
		// The platform returns null here when external storage is unavailable, and the File then
		// becomes a bare relative name. Check isExternalStorageAvailable first.
		File destinationFolder = contx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		return new File(destinationFolder, bookingCode + ".pdf");
	}
	
	
	/**
	 * Forma l'URL di chiamata al server in base all'azione richiesta in <code>actionName</code>.
	 * 
	 * @param actionName il nome dell'azione richiesta
	 */
	public static URL getActionUrl(final String actionName) throws MalformedURLException
	{
		// The system property overrides the base URL, which must end with "/". Action "login"
		// gives ".../login.action".
		return new URL(System.getProperty("mycup.server.url", "http://primary.booking.example/server/mobile/") + actionName + ".action");
	}


	/**
	 * Restituisce la chiave di crittazione messaggi scambiati col server rispetto all'appartenenza ad un gruppo APP o meno.<br>
	 */
	public static String getEncodingKey()
	{
		// An application key, when set, always takes precedence over the built-in one.
		return ApplicationInstance.APP_KEY != null ? ApplicationInstance.APP_KEY : "ENCODING_KEY_16B";
	}
	
	
	/**
	 * Cripta il messaggio in <code>request</code>, utilizzando AES in modalita' CBC<br>
	 * La chiave viene data in <code>encodeKey</code>.<br>
	 * In uscita viene prodotta una stringa BASE64<br>
	 * 
	 * @param request il messaggio da criptare
	 */
	@SuppressLint("TrulyRandom")
	public static String encodeRequest(String request, final String encodeKey) throws Exception
	{
		// AES accepts only 16, 24 or 32 key bytes; any other byte length makes init throw. The
		// bytes come from the platform default charset.
		SecretKeySpec key = new SecretKeySpec(encodeKey.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Init without an IV makes the cipher generate a random one, so getIV must be read after
		// this call and the IV differs on every request.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] iv = cipher.getIV();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CipherOutputStream cos = new CipherOutputStream(baos, cipher);
		cos.write(request.getBytes("UTF-8"));
		// Closing the cipher stream flushes the final PKCS5-padded block; reading baos before this
		// would lose the last block.
		cos.close();
		baos.close();
		
		// l'IV viene diviso: i primi 6 byte in testa al messaggio cifrato, i restanti 10 in coda
		byte[] encodedResponse = baos.toByteArray();
		// The output is 16 bytes longer than the ciphertext. For a 32-byte ciphertext: IV bytes
		// 0-5 go to 0-5, ciphertext to 6-37, IV bytes 6-15 to 38-47, 48 bytes in all.
		// decodeResponse reverses exactly these offsets, so both must change together.
		byte[] wholeResponse = new byte[encodedResponse.length + 16];
		System.arraycopy(encodedResponse, 0, wholeResponse, 6, encodedResponse.length);
		System.arraycopy(iv, 0, wholeResponse, 0, 6);
		System.arraycopy(iv, 6, wholeResponse, encodedResponse.length + 6, 10);

		return Base64.encodeToString(wholeResponse, Base64.DEFAULT);
	}
	
	
	/**
	 * Decodifica il messaggio in <code>encodedResponse</code> scambiato col server in precedenza in base alla chiave
	 * specificata in <code>encodeKey</code>.<br>
	 * 
	 * @param encodedResponse la risposta scambiata col server da decodificare
	 * @param encodeKey la chiave di decodifica
	 */
	public static String decodeResponse(String encodedResponse, final String encodeKey) throws Exception
	{
		byte[] response = Base64.decode(encodedResponse, Base64.DEFAULT);
		// ricompone l'IV dai primi 6 byte e dagli ultimi 10 byte del messaggio
		byte[] iv = new byte[16];
		// A decoded message shorter than 16 bytes makes these copies throw, since there is no room
		// for the split IV.
		System.arraycopy(response, 0, iv, 0, 6);
		System.arraycopy(response, response.length - 10, iv, 6, 10);
		
		SecretKeySpec key = new SecretKeySpec(encodeKey.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CipherOutputStream cos = new CipherOutputStream(baos, cipher);
		// The ciphertext is what remains between the 6-byte head and the 10-byte tail, so its
		// length is the total minus 16.
		cos.write(response, 6, response.length - 16);
		cos.close();
		baos.close();
		
		return new String(baos.toByteArray(), "UTF-8");
	}


	/**
	 * Restituisce <code>true</code> se <code>fieldValue</code> e' nullo o vuoto<br>
	 * 
	 * @param fieldValue e' il valore da considerare
	 */
	public static boolean isEmpty(CharSequence fieldValue)
	{
		// A whitespace-only value counts as empty.
		return fieldValue == null || fieldValue.toString().trim().length() == 0;
	}


	/**
	 * La stringa in <code>s</code> viene messa in minuscolo, poi il primo car. viene messo in MAIUSCOLO<br>.
	 * 
	 * @param s la stringa da trattare
	 */
	public static String toCapitalize(final String s)
	{
		if (s == null) return null;
		// The Italian locale keeps case mapping independent of the device locale: "LUNEDÌ" becomes
		// "Lunedì".
		StringBuilder str = new StringBuilder(s.toLowerCase(Locale.ITALIAN));
		if (str.length() > 0) str.setCharAt(0, Character.toUpperCase(str.charAt(0)));
		
		return str.toString();
	}
	
	
	/**
	 * Riempie di zeri alla sinistra la stringa di partenza <code>toPad</code> fino a raggiungere la lunghezza
	 * <code>length</code>.<br>
	 * <code><br>
	 * Esempio :<br>
	 * padZerosLeft("333", 5) produce "00333"<br>
	 * </code>
	 * 
	 * @param toPad la stringa di origine da riempire
	 * @param length la lunghezza desiderata
	 */
	public static String padZerosLeft(final String toPad, final int length)
	{
		return padStringLeft(toPad, '0', length);
	}
	
	
	/**
	 * Riempie di spazi a destra la stringa di partenza <code>toPad</code> fino a raggiungere la lunghezza
	 * <code>length</code>.<br>
	 * <code><br>
	 * Esempio :<br>
	 * padBlanksRight("333", 5) produce "333  "<br>
	 * </code>
	 * 
	 * @param toPad la stringa di origine da riempire
	 * @param length la lunghezza desiderata
	 */
	public static String padBlanksRight(final String toPad, final int length)
	{
		return padStringRight(toPad, ' ', length);
	}
	
	
	/**
	 * Questo metodo produce una copia di <code>s</code> se questa ha lunghezza minore di <code>l</code>, riempita a destra con
	 * il carattere passato in <code>c</code>, finche' non e' raggiunta la lunghezza <code>l</code>,<br>
	 * Se <code>s</code> ha lunghezza non inferiore a <code>l</code>, allora viene restituita cosi' com'e'.
	 */
	public static String padStringRight(String s, final char c, final int l)
	{
		if (s == null || s.length() < l)
		{
			// With a null s the capacity is l itself, so l must not be negative in that case.
			StringBuilder sb = new StringBuilder(l);
			sb.append((s == null ? "" : s));
			// Same count as padStringLeft, appended instead of inserted: ("333", ' ', 5) gives
			// "333  ".
			for (int i=sb.length()+1; i<=l; ++i) sb.append(c);
			s = sb.toString();
		}
		
		return s;
	}
	

	/**
	 * Questo metodo produce una copia di <code>s</code> se questa ha lunghezza minore di <code>l</code>, riempita a sinistra con
	 * il carattere passato in <code>c</code>, finche' non e' raggiunta la lunghezza <code>l</code>,<br>
	 * Se <code>s</code> ha lunghezza non inferiore a <code>l</code>, allora viene restituita cosi' com'e'.
	 */
	public static String padStringLeft(String s, final char c, final int l)
	{
		if (s == null || s.length() < l)
		{
			StringBuilder sb = new StringBuilder(l);
			sb.append((s == null ? "" : s));
			// One character is inserted for each missing position, l minus the starting length.
			// ("333", '0', 5) runs i = 4 and 5, giving "00333"; a null s with l = 3 gives "000".
			for (int i=sb.length()+1; i<=l; ++i) sb.insert(0, c);
			s = sb.toString();
		}
		
		return s;
	}
	
	
	/**
	 * Produce un oggetto {@link Date} contenente la stessa data/ora espressa in stringa nel formato "yyyy-MM-dd'T'HH:mm:ss"<br>
	 * 
	 * @param date la descrizione dell'ora in stringa
	 */
	public static Date dateFromJson(final String date) throws ParseException
	{
		// isEmpty trims, so a whitespace-only string also yields null rather than a parse error.
		if (isEmpty(date)) return null;
		// A new formatter is built per call because SimpleDateFormat is not thread-safe. The
		// pattern has no zone field, so the text is read as Italian local time.
		SimpleDateFormat sdf = new SimpleDateFormat(RFC3339_FORMAT, Locale.ITALIAN);
		sdf.setTimeZone(ITALY_TIMEZONE);
		return sdf.parse(date);
	}
	
	
	/**
	 * Produce una descrizione della data/ora in <code>date</code> in una stringa nel formato RFC3339 (yyyy-MM-dd'T'HH:mm:ss).
	 * 
	 * @param date la data da esprimere in stringa
	 */
	public static String dateToJson(final Date date)
	{
		if (date == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat(RFC3339_FORMAT, Locale.ITALIAN);
		sdf.setTimeZone(ITALY_TIMEZONE);
		return sdf.format(date);
	}


	/**
	 * Costruisce un formattatore di data
	 */
	public static SimpleDateFormat getDateFormatter()
	{
		// A fresh instance is returned each time, so callers may change it without affecting
		// others.
		SimpleDateFormat format = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.ITALIAN);
		format.setTimeZone(ITALY_TIMEZONE);
		return format;
	}


	/**
	 * Costruisce un formattatore di ora
	 */
	public static SimpleDateFormat getTimeFormatter()
	{
		SimpleDateFormat format = new SimpleDateFormat(Constants.TIME_FORMAT, Locale.ITALIAN);
		format.setTimeZone(ITALY_TIMEZONE);
		return format;
	}
	
	
	/**
	 * Formatta la data in <code>date</code> nel formato "dd/MM/yyyy"
	 * 
	 * @param date la data da formattare
	 */
	public static String formatDate(final Date date)
	{
		if (date == null) return null;
		SimpleDateFormat sdf = getDateFormatter();
		sdf.setTimeZone(ITALY_TIMEZONE);
		return sdf.format(date);
	}
	
	
	/**
	 * Formatta l'ora in <code>time</code> nel formato "HH:mm"
	 * 
	 * @param time l'ora da formattare
	 */
	public static String formatTime(final Date time)
	{
		if (time == null) return null;
		SimpleDateFormat sdf = getTimeFormatter();
		sdf.setTimeZone(ITALY_TIMEZONE);
		return sdf.format(time);
	}
	

	/**
	 * Formatta la data/ora in <code>datetime</code> nel formato "dd/MM/yyyy EEE, HH:mm" (con abbreviazione del giorno della settimana)
	 * 
	 * @param datetime la data/ora da formattare
	 */
	public static String formatDateTime(final Date datetime, final boolean uppercase)
	{
		if (datetime == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat(Constants.LABEL_DATETIME_FORMAT, Locale.ITALIAN);
		sdf.setTimeZone(ITALY_TIMEZONE);
		String fdt = sdf.format(datetime);
		return uppercase ? fdt.toUpperCase(Locale.ITALIAN) : fdt;
	}
	

	/**
	 * Formatta la data/ora in <code>datetime</code> nel formato "EEEE dd/MM/yyyy - HH:mm" (con nome del giorno della settimana)
	 * 
	 * @param contx il {@link Context} corrente
	 * @param datetime la data/ora da formattare
	 */
	public static String formatDateTimeLonger(final Context contx, final Date datetime)
	{
		if (datetime == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat(Constants.LABEL_DATETIME_LONG_FORMAT, Locale.ITALIAN);
		sdf.setTimeZone(ITALY_TIMEZONE);
		String fdt = sdf.format(datetime);
		// Every hyphen in the formatted text is replaced with the localized hours label, so the
		// pattern must use "-" only as that separator.
		fdt = fdt.replace("-", contx.getText(R.string.label_generic_hours));
		// Capitalization lowercases the whole string, including the inserted label, and then
		// uppercases only the first character, the weekday name.
		return CommonUtil.toCapitalize(fdt);
	}
	
	
	/**
	 * Formatta la data/ora in <code>datetime</code> nel formato "dd/MM/yyyy EEEE" (giorno settimana dopo la data)
	 * 
	 * @param datetime la data/ora da formattare
	 */
	public static String formatDateWithDayAfterTime(final Date datetime, final boolean uppercase)
	{
		if (datetime == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat(Constants.LABEL_DATE_DAY_AFTER_FORMAT, Locale.ITALIAN);
		sdf.setTimeZone(ITALY_TIMEZONE);
		String fdt = sdf.format(datetime);
		return uppercase ? fdt.toUpperCase(Locale.ITALIAN) : fdt;
	}
	
	
	/**
	 * Formatta la data/ora in <code>datetime</code> nel formato "EEEE dd/MM/yyyy" (giorno settimana prima della data)
	 * 
	 * @param datetime la data/ora da formattare
	 */
	public static String formatDateWithDayBeforeTime(final Date datetime, final boolean uppercase)
	{
		if (datetime == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat(Constants.LABEL_DATE_DAY_BEFORE_FORMAT, Locale.ITALIAN);
		sdf.setTimeZone(ITALY_TIMEZONE);
		String fdt = sdf.format(datetime);
		return uppercase ? fdt.toUpperCase(Locale.ITALIAN) : fdt;
	}
	
	
	/**
	 * Formatta le coordinate a partire dalla latitudine <code>latitude</code> e longitudine <code>longitude</code>
	 * 
	 * @param latitude la latitudine
	 * @param longitude la longitudine
	 */
	public static String formatCoordinates(final double latitude, final double longitude)
	{
		return String.valueOf(latitude)+","+String.valueOf(longitude);
	}
	
	
	/**
	 * Restituisce la latitudine come valore double in base alla descrizione delle coordinate in <code>geolocation</code>
	 * 
	 * @param geolocation la descrizione delle coordinate
	 */
	public static double getLatitudeFromCoordinates(final String geolocation)
	{
		// Without a comma indexOf returns -1 and substring throws. This reads the "lat,lon" form
		// that formatCoordinates writes, e.g. "44.7,10.6" gives 44.7.
		return Double.parseDouble(geolocation.substring(0, geolocation.indexOf(",")));
	}
	
	
	/**
	 * Restituisce la longitudine come valore double in base alla descrizione delle coordinate in <code>geolocation</code>
	 * 
	 * @param geolocation la descrizione delle coordinate
	 */
	public static double getLongitudeFromCoordinates(final String geolocation)
	{
		// Without a comma indexOf gives -1, so the whole string is parsed as the longitude.
		return Double.parseDouble(geolocation.substring(geolocation.indexOf(",") + 1));
	}
	
	
  /**
   * Formatta l'importo in <code>amount</code> con separatore locale e due decimali (separato dall'eventuale parte intera)
   * 
   * @param amount l'importo in centesimi di euro
   */
  public static String formatAmount(final Integer amount)
  {
    if (amount == null) return null;
    NumberFormat df = new DecimalFormat(Constants.LABEL_PRICE_FORMAT, new DecimalFormatSymbols(Locale.ITALIAN));
    // The input is in cents: 12345 becomes 123.45 before formatting. The Italian symbols make the
    // decimal separator a comma whatever the device locale.
    double value = (double)amount / 100.0;
    return df.format(value) + " \u20ac";
  }


	/**
	 * Formatta l'elenco delle prestazioni in <code>healthServices</code>.
	 *
	 * @param healthServices l'elenco di prestazioni
	 */
	public static String formatHealthServicesList(final List<Appointment.HealthService> healthServices)
	{
		StringBuilder healthServicesList = new StringBuilder();
		for (Appointment.HealthService healthService : healthServices)
		{
			// Newlines go only between items, so there is no trailing newline and an empty list
			// gives "".
			if (healthServicesList.length() > 0) healthServicesList.append('\n');
			healthServicesList.append("- ").append(healthService.getName());
		}
		return healthServicesList.toString();
	}
  
  
  /**
   * Formatta il codice pagonline in <code>code</code> separando con uno spazio gruppi di 4 caratteri
   * 
   * @param code il codice pagonline
   */
  public static String formatPagonlineCode(final String code)
  {
    if (code == null) return null;
    StringBuilder str = new StringBuilder(code);
    // The step is 5 because each inserted space shifts the rest right by one. "ABCDEFGHIJKL"
    // becomes "ABCD EFGH IJKL"; an 8-character code gets no trailing space, since the loop stops
    // once i reaches the new length.
    for (int i=4; i<str.length(); i+=5) str.insert(i, " ");
    return str.toString();
  }
  
  
  /**
   * Mostra un alert nel contesto del contenitore in <code>contx</code> con un popup di messaggio<br>
   * <code><br>
   * Da invocarsi tramite :<br>
   * CommonUtil.showAlertDialog(this, "messaggio");</code><br>
   * 
   * @param contx il {@link Context} corrente
   * @param message il messaggio
   */
  public static void showAlertDialog(final Context contx, final String message)
  {
    // show() needs a context with a window, normally an Activity with an AppCompat theme.
    AlertDialog.Builder builder = new AlertDialog.Builder(contx);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }
  
  
  /**
   * Mostra un alert nel contesto del contenitore in <code>contx</code> con un popup di messaggio<br>
   * <code><br>
   * Da invocarsi tramite :<br>
   * CommonUtil.showAlertDialog(this, R.string.msg_data_not_modified);</code><br>
   * 
   * @param contx il {@link Context} corrente
   * @param messageId id risorsa del messaggio
   */
  public static void showAlertDialog(final Context contx, final int messageId)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(contx);
    builder.setMessage(messageId).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Costruisce l'elenco dei gruppi di prestazioni in base ai dati contenuti in <code>response</code>.<br>
   *
   * @param response la risposta dal server da cui prendere i dati
   */
  public static HealthServicesGroups buildHealthServicesGroupsFromResponse(JSONObject response) throws JSONException
  {
    HealthServicesGroups healthServicesGroups = new HealthServicesGroups();
    // getJSONArray throws JSONException when "groups" is missing or not an array, so the null
    // check below never fires. An empty array yields an empty result.
    JSONArray groupsArray = response.getJSONArray("groups");
    if (groupsArray != null && groupsArray.length() > 0)
    {
      for (int i=0; i<groupsArray.length(); i++)
      {
        JSONObject jsonGroup = groupsArray.getJSONObject(i);
        String code = jsonGroup.getString("code");
        String description = jsonGroup.getString("description");
        JSONArray servicesArray = jsonGroup.getJSONArray("services");
        HealthServicesGroups.HealthServiceGroup healthServiceGroup = new HealthServicesGroups.HealthServiceGroup();
        healthServiceGroup.setCode(code);
        healthServiceGroup.setDescription(description);
        // The group is added to the result before its services are filled in, so it is present
        // even when "services" is empty.
        healthServicesGroups.getGroups().add(healthServiceGroup);
        if (servicesArray != null && servicesArray.length() > 0)
        {
          for (int j=0; j<servicesArray.length(); j++)
          {
            JSONObject jsonService = servicesArray.getJSONObject(j);
            String serviceCode = jsonService.getString("code");
            String serviceDescription = jsonService.getString("description");
            HealthServicesGroups.HealthServiceGroup.HealthService healthService = new HealthServicesGroups.HealthServiceGroup.HealthService();
            healthService.setCode(serviceCode);
            healthService.setDescription(serviceDescription);
            healthServiceGroup.getServices().add(healthService);
          }
        }
      }
    }
    return healthServicesGroups;
  }


	/**
	 * Costruisce l'elenco delle strutture in base ai dati contenuti in <code>response</code>.<br>
	 *
	 * @param response la risposta dal server da cui prendere i dati
	 */
	public static StructuresList buildStructuresListFromResponse(JSONObject response) throws JSONException, ParseException
	{
		StructuresList structuresList = new StructuresList();
		JSONArray zonesArray = response.getJSONArray("zones");
		if (zonesArray != null && zonesArray.length() > 0)
		{
			for (int i=0; i<zonesArray.length(); i++)
			{
				JSONObject jsonZone = zonesArray.getJSONObject(i);
				String zoneCode = jsonZone.getString("code");
				String zoneDescription = jsonZone.getString("description");
				// isNull is true both for a missing key and for JSON null, so either leaves the
				// date null instead of failing the parse.
				Date zoneFirstAvailability = jsonZone.isNull("firstAvailability") ? null : CommonUtil.dateFromJson(jsonZone.getString("firstAvailability"));
				StructuresList.Zone zone = new StructuresList.Zone();
				zone.setCode(zoneCode);
				zone.setDescription(zoneDescription);
				zone.setFirstAvailability(zoneFirstAvailability);
				structuresList.getZones().add(zone);
				JSONArray structuresArray = jsonZone.getJSONArray("structures");
				if (structuresArray != null && structuresArray.length() > 0)
				{
					for (int j=0; j<structuresArray.length(); j++)
					{
						JSONObject jsonStructure = structuresArray.getJSONObject(j);
						String code = jsonStructure.getString("code");
						String description = jsonStructure.getString("description");
						String address = jsonStructure.isNull("address") ? null : jsonStructure.getString("address");
						// Amounts are cents, the unit formatAmount expects.
						Integer amount = jsonStructure.isNull("amount") ? null : jsonStructure.getInt("amount");
						String geolocation = jsonStructure.isNull("geolocation") ? null : jsonStructure.getString("geolocation");
						Date firstAvailability = jsonStructure.isNull("firstAvailability") ? null : CommonUtil.dateFromJson(jsonStructure.getString("firstAvailability"));
						StructuresList.Zone.Structure structure = new StructuresList.Zone.Structure();
						structure.setCode(code);
						structure.setDescription(description);
						structure.setAddress(address);
						structure.setAmount(amount);
						structure.setGeolocation(geolocation);
						structure.setFirstAvailability(firstAvailability);
						zone.getStructures().add(structure);
					}
				}
			}
		}
		return structuresList;
	}


	/**
	 * Chiude l'applicazione terminando il processo corrente
	 */
	public static void terminateApplication()
	{
		// The process ends at once, so no activity or service lifecycle callbacks run afterwards.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	/**
	 * Salva il contenuto <code>fileContent</code> nel file <code>destinationFile</code>
	 * 
	 * @param fileContent il contenuto del file
	 * @param destinationFile il file di destinazione
	 */
	public static void saveFile(final byte[] fileContent, final File destinationFile) throws IOException
	{
		// An existing file with the same name is overwritten.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destinationFile));
		try {
			bos.write(fileContent);
		} finally {
			// The finally block closes the stream even when the write fails, releasing the file
			// descriptor.
			bos.close();
		}
	}
	
	
	/**
	 * Restituisce la descrizione per visualizzazione della priorita' in base al suo codice carattere
	 * (U, B, D, P).<br>
	 * 
	 * @param contx il {@link Context} corrente
	 * @param priority il codice carattere della priorita' da tradurre in descrizione leggibile
	 */
	public static String getPriorityDescription(final Context contx, final String priority)
	{
	  // The array resource must hold at least four entries in the order U, B, D, P. A null or
	  // unrecognized code gives the generic unknown label.
	  return "U".equals(priority) ? contx.getResources().getStringArray(R.array.label_booking_ssn_detail_prescription_priority_values)[0] :
	    "B".equals(priority) ? contx.getResources().getStringArray(R.array.label_booking_ssn_detail_prescription_priority_values)[1] :
	    "D".equals(priority) ? contx.getResources().getStringArray(R.array.label_booking_ssn_detail_prescription_priority_values)[2] :
	    "P".equals(priority) ? contx.getResources().getStringArray(R.array.label_booking_ssn_detail_prescription_priority_values)[3] :
	    contx.getString(R.string.label_generic_unknown);
	}
	
	
  /**
   * Restituisce la descrizione per visualizzazione della fascia di reddito in base al suo codice
   * (RE1, RE2, RE3, RE4, REX).<br>
   * 
   * @param contx il {@link Context} corrente
   * @param incomeBracket il codice della fascia di reddito di appartenenza
   */
  public static String getIncomeBracketDescription(final Context contx, final String incomeBracket)
  {
    // The array resource must hold at least five entries in the order RE1, RE2, RE3, RE4, REX. A
    // null or unrecognized code gives the generic unknown label.
    return "RE1".equals(incomeBracket) ? contx.getResources().getStringArray(R.array.label_booking_ssn_detail_income_bracket_values)[0] :
      "RE2".equals(incomeBracket) ? contx.getResources().getStringArray(R.array.label_booking_ssn_detail_income_bracket_values)[1] :
      "RE3".equals(incomeBracket) ? contx.getResources().getStringArray(R.array.label_booking_ssn_detail_income_bracket_values)[2] :
      "RE4".equals(incomeBracket) ? contx.getResources().getStringArray(R.array.label_booking_ssn_detail_income_bracket_values)[3] :
      "REX".equals(incomeBracket) ? contx.getResources().getStringArray(R.array.label_booking_ssn_detail_income_bracket_values)[4] :
      contx.getString(R.string.label_generic_unknown);
  }
	
	
	/**
	 * Calcola la differenza in giorni tra le due date <code>date1</code> (data piu' nel passato come riferimento) e
	 * <code>date2</code> (data del problema).<br>
	 * Questa differenza sara' tanto maggiore quanto e' piu' avanti nel futuro la data del problema (rispetto a quella
	 * di riferimento)<br>
	 * 
	 * @param date1 la data di riferimento
	 * @param date2 la data del problema
	 */
	public static long getDaysDifference(final Date date1, final Date date2)
	{
		Calendar d1 = Calendar.getInstance();
		// The zone is set before the time is loaded, so the fields truncated below give midnight
		// in Italy rather than on the device zone.
		d1.setTimeZone(CommonUtil.ITALY_TIMEZONE);
		d1.setTime(date1);
		d1.set(Calendar.MILLISECOND, 0);
		d1.set(Calendar.SECOND, 0);
		d1.set(Calendar.MINUTE, 0);
		d1.set(Calendar.HOUR_OF_DAY, 0);
		Calendar d2 = Calendar.getInstance();
		d2.setTimeZone(CommonUtil.ITALY_TIMEZONE);
		d2.setTime(date2);
		d2.set(Calendar.MILLISECOND, 0);
		d2.set(Calendar.SECOND, 0);
		d2.set(Calendar.MINUTE, 0);
		d2.set(Calendar.HOUR_OF_DAY, 0);
		// Rounding absorbs the 23-hour or 25-hour day. Across a spring change, midnight to
		// midnight a week later is 167 hours, 6.96 days, rounded to 7. The result is negative when
		// date2 is before date1.
		return Math.round((d2.getTimeInMillis() - d1.getTimeInMillis()) / (double) CommonUtil.MILLIS_PER_DAY); /* a day of a daylight saving change is not 24 hours long */
	}


	/**
	 * Costruisce un report del dispositivo corrente (hardware, etc.)
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String collectDeviceInfo()
	{
		StringBuilder buff = new StringBuilder();
		buff.append("[MODEL:").append(Build.MODEL).append("]");
		buff.append("[PRODUCT:").append(Build.PRODUCT).append("]");
		buff.append("[FINGERPRINT:").append(Build.FINGERPRINT).append("]");
		buff.append("[HARDWARE:").append(Build.HARDWARE).append("]");
		buff.append("[DEVICE:").append(Build.DEVICE).append("]");
		buff.append("[MANUFACTURER:").append(Build.MANUFACTURER).append("]");
		buff.append("[BRAND:").append(Build.BRAND).append("]");
		// Build.SERIAL exists only from API 9, so older devices omit that field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) buff.append("[SERIAL:").append(Build.SERIAL).append("]");

		return buff.toString();
	}
}
