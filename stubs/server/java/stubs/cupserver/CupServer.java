/*
 * Stand-in for the CUP booking server of the health authority, for running and testing the app.
 * It serves <base>/<action>.action as CommonUtil.getActionUrl builds it (base URL for the system property
 * mycup.server.url: getBaseUrl()), speaks the app's protocol (form fields token and encdata, JSON encrypted
 * as CommonUtil.encodeRequest does) and computes its answers from cupserver/data.json (prescriptions,
 * catalogue, zones and structures with opening hours) and from its state in memory (tokens, bookings).
 * Alone: java -cp <classes>:<android-all jar> stubs.cupserver.CupServer [port]
 */
package stubs.cupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CupServer {

	private static final String DEFAULT_KEY = "ENCODING_KEY_16B";	// the app's key before activation
	private static final ZoneId ROME = ZoneId.of("Europe/Rome");
	private static final DateTimeFormatter JSON_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter PRINT_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
	private static final int TEMPORAL_LIMIT = 60;	// minutes from now before which nothing can be booked
	private static final int MAX_DATES = 10;	// dates given by one search
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer server;
	private final JSONObject data;
	private final Map<String, String> keys = new HashMap<>();	// token -> key
	private final Map<String, String> pushIds = new HashMap<>();	// token -> GCM registration id
	private final Set<String> signedPrivacy = new HashSet<>();	// fiscal codes
	private final Map<String, JSONObject> bookings = new HashMap<>();	// booking code -> booking
	private int lastBookingNumber = 0;

	private CupServer(int port) throws IOException {
		try (InputStream in = CupServer.class.getResourceAsStream("/cupserver/data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), UTF_8));
		} catch (Exception e) {
			throw new IOException("cupserver/data.json not readable", e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/server/mobile/", this::handle);
		server.start();
	}

	public static CupServer start(int port) throws IOException {
		return new CupServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/server/mobile/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CupServer cupServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(cupServer.getBaseUrl());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String key = DEFAULT_KEY;
		JSONObject answer;
		try {
			Map<String, String> form = new HashMap<>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				String[] pair = field.split("=", 2);
				form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
			}
			String path = exchange.getRequestURI().getPath();
			String action = path.substring(path.lastIndexOf('/') + 1).replace(".action", "");
			String token = form.get("token");
			if ("activation".equals(action)) {
				new JSONObject(decrypt(form.get("encdata"), key));
				answer = activation();
			} else if (token == null || !keys.containsKey(token)) {
				answer = ko("Applicazione non attivata: ripetere l'attivazione");
			} else {
				key = keys.get(token);
				answer = dispatch(action, token, new JSONObject(decrypt(form.get("encdata"), key)));
			}
		} catch (Exception e) {
			answer = ko("Richiesta non valida (" + e + ")");
		}
		byte[] body;
		try {
			body = encrypt(answer.toString(), key).getBytes(UTF_8);
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject dispatch(String action, String token, JSONObject request) throws Exception {
		switch (action) {
			case "healthservice":
				return "lp".equals(request.optString("do")) ? catalogue() : prescription(request);
			case "structure":
				return structures(request);
			case "availability":
				return availability(request);
			case "appointment":
				JSONObject answer = appointment(request);
				return answer.has("invalidate") || answer.getString("code").equals("OK") ? answer : answer.put("invalidate", false);
			case "privacy":
				if (!"sign".equals(request.optString("do"))) return ok(data.getString("privacy"));
				String cf = request.optString("cf");
				if (!cf.matches("[A-Z0-9]{16}")) return ko("Codice fiscale non valido");
				signedPrivacy.add(cf);
				return ok("Consenso al trattamento dei dati registrato per " + cf);
			case "push":
				pushIds.put(token, request.getString("puId"));
				return ok("Registrazione per le notifiche effettuata");
			default:
				return ko("Azione sconosciuta: " + action);
		}
	}

	private JSONObject activation() throws Exception {
		String token = randomString(ALPHABET, 16), key = randomString(ALPHABET, 16);
		keys.put(token, key);
		return ok(token + key);
	}

	/** healthservice do=ssn: the prescription by its code (NRE, or SOLE with the prescription code) for its own citizen. */
	private JSONObject prescription(JSONObject request) throws Exception {
		JSONObject prescription = findPrescription(request);
		if (prescription == null) return ko("Prescrizione non trovata: verificare i codici inseriti");
		if (!ownCitizen(prescription, request)) return ko("Il codice fiscale o la tessera sanitaria non corrispondono all'assistito della prescrizione");
		JSONArray services = new JSONArray();
		for (String code : strings(prescription.getJSONArray("services"))) {
			services.put(new JSONObject().put("code", code).put("description", service(code).getString("description")));
		}
		return ok("Prescrizione trovata")
				.put("prescriptionCode", prescription.getString("code"))
				.put("prescriptionCodeSOLE", prescription.opt("sole"))
				.put("prescriptionDoctor", prescription.getString("doctor"))
				.put("prescriptionDate", prescription.getString("date"))
				.put("prescriptionPriority", prescription.getString("priority"))
				.put("exemption", prescription.opt("exemption"))
				.put("incomeBracket", prescription.opt("incomeBracket"))
				.put("services", services);
	}

	/** healthservice do=lp: the catalogue by group, without prices. */
	private JSONObject catalogue() throws Exception {
		JSONArray groups = new JSONArray();
		for (JSONObject group : objects(data.getJSONArray("groups"))) {
			JSONArray services = new JSONArray();
			for (JSONObject service : objects(group.getJSONArray("services"))) {
				services.put(new JSONObject().put("code", service.getString("code")).put("description", service.getString("description")));
			}
			groups.put(new JSONObject().put("code", group.getString("code")).put("description", group.getString("description")).put("services", services));
		}
		return ok("Catalogo delle prestazioni").put("groups", groups);
	}

	/** The zones whose structures give all the services asked, each with its first free slot. */
	private JSONObject structures(JSONObject request) throws Exception {
		boolean ssn = !"lp".equals(request.optString("do"));
		JSONObject prescription = ssn ? findPrescription(request) : null;
		if (ssn && prescription == null) return ko("Prescrizione non trovata: verificare i codici inseriti");
		List<String> services = strings(request.getJSONArray("hsId"));
		JSONArray zones = new JSONArray();
		for (JSONObject zone : objects(data.getJSONArray("zones"))) {
			JSONArray structures = new JSONArray();
			LocalDateTime zoneFirst = null;
			for (JSONObject structure : objects(zone.getJSONArray("structures"))) {
				if (!strings(structure.getJSONArray("services")).containsAll(services)) continue;
				LocalDateTime first = null;
				for (LocalDate day = LocalDate.now(ROME); first == null && day.isBefore(LocalDate.now(ROME).plusYears(1)); day = day.plusDays(1)) {
					List<LocalDateTime> slots = freeSlots(structure, day, "X", null);
					if (!slots.isEmpty()) first = slots.get(0);
				}
				if (first != null && (zoneFirst == null || first.isBefore(zoneFirst))) zoneFirst = first;
				structures.put(new JSONObject().put("code", structure.getString("code"))
						.put("description", structure.getString("description"))
						.put("address", structure.getString("address"))
						.put("amount", amount(prescription, services))
						.put("geolocation", structure.getString("geolocation"))
						.put("firstAvailability", format(first)));
			}
			if (structures.length() > 0) {
				zones.put(new JSONObject().put("code", zone.getString("code")).put("description", zone.getString("description"))
						.put("firstAvailability", format(zoneFirst)).put("structures", structures));
			}
		}
		if (zones.length() == 0) return ko("Nessuna struttura eroga le prestazioni richieste");
		return ok("Strutture che erogano le prestazioni").put("zones", zones);
	}

	/**
	 * Free slots of the structure between sfd and std under constraint scn (X none, T after a time, M mornings,
	 * P afternoons): with sft (times mode) the day's times from sft on, otherwise the first time of each day,
	 * T then meaning after the time of sfd.
	 */
	private JSONObject availability(JSONObject request) throws Exception {
		JSONObject structure = structure(request.optString("str"), strings(request.getJSONArray("hsId")));
		if (structure == null) return ko("La struttura non eroga le prestazioni richieste");
		LocalDate from = LocalDateTime.parse(request.getString("sfd")).toLocalDate(), to = LocalDateTime.parse(request.getString("std")).toLocalDate();
		String constraint = request.optString("scn", "X");
		boolean times = request.has("sft");
		LocalTime after = LocalDateTime.parse(request.getString(times ? "sft" : "sfd")).toLocalTime();
		if (!times && !"T".equals(constraint)) after = null;
		JSONArray availabilities = new JSONArray();
		for (LocalDate day = from; !day.isAfter(to) && (times || availabilities.length() < MAX_DATES); day = day.plusDays(1)) {
			List<LocalDateTime> slots = freeSlots(structure, day, constraint, after);
			for (int i = 0; i < slots.size() && (times || i == 0); i++) availabilities.put(format(slots.get(i)));
		}
		return ok("Disponibilita' trovate: " + availabilities.length()).put("availabilities", availabilities);
	}

	/** appointment do=bk/mv/rk/pr. */
	private JSONObject appointment(JSONObject request) throws Exception {
		String method = request.getString("do");
		JSONObject booking = bookings.get(request.optString("aid"));
		if (booking != null && !booking.getString("cf").equals(request.optString("cf"))) booking = null;
		if (!"bk".equals(method) && booking == null) {
			return ko("Prenotazione non trovata: potrebbe essere stata annullata o spostata").put("invalidate", true);
		}
		switch (method) {
			case "rk":
				bookings.remove(booking.getString("bookingCode"));
				return ok("Prenotazione " + booking.getString("bookingCode") + " annullata");
			case "pr":
				return ok("Modulo di prenotazione").put("file", Base64.getEncoder().encodeToString(pdf(booking)));
			case "bk":
			case "mv":
				break;
			default:
				return ko("Operazione sconosciuta: " + method);
		}
		boolean ssn = "SSN".equals(request.optString("act"));
		JSONObject prescription = ssn ? findPrescription(request) : null;
		if (ssn && prescription == null) return ko("Prescrizione non trovata: verificare i codici inseriti");
		if (ssn && !ownCitizen(prescription, request)) return ko("Il codice fiscale o la tessera sanitaria non corrispondono all'assistito della prescrizione");
		List<String> services = strings(request.getJSONArray("hsId"));
		JSONObject structure = structure(request.optString("str"), services);
		if (structure == null) return ko("La struttura non eroga le prestazioni richieste");
		LocalDateTime date = LocalDateTime.parse(request.getString("adt"));
		if (!freeSlots(structure, date.toLocalDate(), "X", null).contains(date)) return ko("L'orario scelto non e' disponibile: sceglierne un altro");
		if ("mv".equals(method)) bookings.remove(booking.getString("bookingCode"));
		Integer total = amount(prescription, services);
		List<String> names = new ArrayList<>();
		for (String code : services) names.add(service(code).getString("description"));
		JSONObject answer = ok("Prenotazione effettuata")
				.put("bookingCode", String.format(Locale.ROOT, "RE%08d", ++lastBookingNumber))
				.put("bookingDate", format(date))
				.put("totalAmount", total)
				.put("fixedAmount", prescription != null ? prescription.getInt("fixedAmount") : 0)
				.put("notes", structure.opt("notes"))
				.put("paymentCode", total > 0 ? randomString("0123456789", 16) : null);
		bookings.put(answer.getString("bookingCode"), new JSONObject(answer.toString())
				.put("structureCode", structure.getString("code")).put("cf", request.getString("cf")).put("tid", request.optString("tid"))
				.put("citizen", prescription != null ? prescription.getString("citizen") : request.getString("cf"))
				.put("prescription", prescription != null ? prescription.getString("code") : "-")
				.put("structure", structure.getString("description") + ", " + structure.getString("address"))
				.put("services", String.join(", ", names)));
		return answer;
	}

	private List<LocalDateTime> freeSlots(JSONObject structure, LocalDate day, String constraint, LocalTime after) throws Exception {
		List<LocalDateTime> slots = new ArrayList<>();
		if (!strings(structure.getJSONArray("days")).contains(String.valueOf(day.getDayOfWeek().getValue()))) return slots;
		LocalDateTime earliest = LocalDateTime.now(ROME).plusMinutes(TEMPORAL_LIMIT);
		int length = structure.getInt("slot");
		for (String part : new String[] {"morning", "afternoon"}) {
			if (!structure.has(part) || "M".equals(constraint) && part.equals("afternoon") || "P".equals(constraint) && part.equals("morning")) continue;
			String[] hours = structure.getString(part).split("-");
			LocalDateTime end = day.atTime(LocalTime.parse(hours[1]));
			for (LocalDateTime slot = day.atTime(LocalTime.parse(hours[0])); !slot.plusMinutes(length).isAfter(end); slot = slot.plusMinutes(length)) {
				if (slot.isBefore(earliest) || after != null && slot.toLocalTime().isBefore(after)) continue;
				boolean booked = false;
				for (JSONObject booking : bookings.values()) {
					booked |= booking.getString("structureCode").equals(structure.getString("code")) && booking.getString("bookingDate").equals(format(slot));
				}
				if (!booked) slots.add(slot);
			}
		}
		return slots;
	}

	private JSONObject findPrescription(JSONObject request) throws Exception {
		for (JSONObject prescription : objects(data.getJSONArray("prescriptions"))) {
			if (prescription.getString("code").equals(request.optString("pid"))
					&& Objects.equals(prescription.has("sole") ? prescription.getString("sole") : null, request.has("rid") ? request.getString("rid") : null)) {
				return prescription;
			}
		}
		return null;
	}

	private static boolean ownCitizen(JSONObject prescription, JSONObject request) throws Exception {
		return prescription.getString("cf").equals(request.optString("cf")) && prescription.getString("teamCard").equals(request.optString("tid"));
	}

	/** SSN: the prescription's ticket; LP: the catalogue prices (cents). */
	private Integer amount(JSONObject prescription, List<String> services) throws Exception {
		if (prescription != null) return prescription.getInt("ticket") + prescription.getInt("fixedAmount");
		int total = 0;
		for (String code : services) total += service(code).getInt("price");
		return total;
	}

	private JSONObject service(String code) throws Exception {
		for (JSONObject group : objects(data.getJSONArray("groups"))) {
			for (JSONObject service : objects(group.getJSONArray("services"))) {
				if (service.getString("code").equals(code)) return service;
			}
		}
		throw new IllegalArgumentException("prestazione sconosciuta " + code);
	}

	/** The structure by its code, if it gives all the services. */
	private JSONObject structure(String code, List<String> services) throws Exception {
		for (JSONObject zone : objects(data.getJSONArray("zones"))) {
			for (JSONObject structure : objects(zone.getJSONArray("structures"))) {
				if (structure.getString("code").equals(code) && strings(structure.getJSONArray("services")).containsAll(services)) {
					return structure;
				}
			}
		}
		return null;
	}

	/** A one-page PDF of the booking. */
	private static byte[] pdf(JSONObject booking) throws Exception {
		String[] lines = {"Azienda USL - CUP: promemoria di prenotazione", "",
				"Codice prenotazione: " + booking.getString("bookingCode"),
				"Assistito: " + booking.getString("citizen") + " (" + booking.getString("cf") + ")",
				"Prescrizione: " + booking.getString("prescription"),
				"Prestazioni: " + booking.getString("services"),
				"Struttura: " + booking.getString("structure"),
				"Data e ora: " + LocalDateTime.parse(booking.getString("bookingDate")).format(PRINT_DATE),
				String.format(Locale.ITALIAN, "Importo: %.2f EUR", booking.getInt("totalAmount") / 100.0),
				"Codice di pagamento: " + booking.optString("paymentCode", "-"),
				"Note: " + booking.optString("notes", "-")};
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL");
		for (String line : lines) text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		text.append(" ET");
		String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xrefOffset = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
		return pdf.toString().getBytes(ISO_8859_1);
	}

	/** As CommonUtil.encodeRequest: AES/CBC, the IV split 6 bytes in front and 10 at the end, base64. */
	private static String encrypt(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
		byte[] iv = cipher.getIV(), encrypted = cipher.doFinal(text.getBytes(UTF_8));
		byte[] whole = new byte[encrypted.length + 16];
		System.arraycopy(iv, 0, whole, 0, 6);
		System.arraycopy(encrypted, 0, whole, 6, encrypted.length);
		System.arraycopy(iv, 6, whole, encrypted.length + 6, 10);
		return Base64.getEncoder().encodeToString(whole);
	}

	private static String decrypt(String text, String key) throws Exception {
		byte[] whole = Base64.getMimeDecoder().decode(text), iv = new byte[16];
		System.arraycopy(whole, 0, iv, 0, 6);
		System.arraycopy(whole, whole.length - 10, iv, 6, 10);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"), new IvParameterSpec(iv));
		return new String(cipher.doFinal(whole, 6, whole.length - 16), UTF_8);
	}

	private static JSONObject ok(String message) throws Exception {
		return new JSONObject().put("code", "OK").put("message", message);
	}

	private static JSONObject ko(String message) {
		try {
			return new JSONObject().put("code", "KO").put("message", message);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String format(LocalDateTime date) {
		return date == null ? null : date.format(JSON_DATE);
	}

	private static String randomString(String alphabet, int length) {
		StringBuilder s = new StringBuilder();
		while (s.length() < length) s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		return s.toString();
	}

	private static List<String> strings(JSONArray array) throws Exception {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
		return list;
	}

	private static List<JSONObject> objects(JSONArray array) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
		return list;
	}
}
