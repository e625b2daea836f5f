/*
 * Runs CommonUtil's encodeRequest and decodeResponse end to end against a CupServer over HTTP. An
 * activation encrypted with the default key returns a token and a fresh key, and those then
 * encrypt a healthservice request whose answer is checked. Both refusal cases, a wrong key and an
 * unknown token, are checked too. stop runs in finally, so a failed assertion still shuts the
 * server down.
 */
package it.callalio.mycup.client.re.ausl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

import stubs.cupserver.CupServer;

/**
 * CommonUtil's request/response encryption against the booking server stand-in, over HTTP as the app talks to it.
 */
public class CryptoTest {

	/**
	 * Key for calls made before activation; it is 16 characters long, the length also required of
	 * the issued key.
	 */
	private static final String DEFAULT_KEY = "ENCODING_KEY_16B";

	@Test
	public void activationThenActionWithTheIssuedKey() throws Exception {
		CupServer server = CupServer.start(0);
		try {
			JSONObject activation = call(server, "activation", null, "{\"auslId\":38,\"devId\":\"ANDROID_ID:test\"}", DEFAULT_KEY);
			assertEquals("OK", activation.getString("code"));
			// The message is split by position: its first 16 characters are the token and the rest
			// the key, which must then also be 16 characters.
			String token = activation.getString("message").substring(0, 16), key = activation.getString("message").substring(16);
			assertEquals(16, key.length());

			String request = new JSONObject().put("do", "ssn").put("auslId", 38).put("cf", "RSSMRA80A15H223J")
					.put("tid", "80380000800001234568").put("pid", "080A26000000101").toString();
			JSONObject prescription = call(server, "healthservice", token, request, key);
			assertEquals(prescription.toString(), "OK", prescription.getString("code"));
			assertEquals("Dott. Giuseppe Neri", prescription.getString("prescriptionDoctor"));

			// encrypted with another key than the token's, or with a token the server never issued
			assertEquals("KO", call(server, "healthservice", token, request, DEFAULT_KEY, key).getString("code"));
			JSONObject unknown = call(server, "healthservice", "UNKNOWNTOKEN0000", request, DEFAULT_KEY);
			assertTrue(unknown.getString("message"), "KO".equals(unknown.getString("code")) && unknown.getString("message").contains("attivazione"));
		} finally {
			server.stop();
		}
	}

	private static JSONObject call(CupServer server, String action, String token, String request, String key) throws Exception {
		return call(server, action, token, request, key, key);
	}

	// posts token and encdata as HttpUtil does and decodes the answer with answerKey
	private static JSONObject call(CupServer server, String action, String token, String request, String key, String answerKey) throws Exception {
		// The ciphertext is URL-encoded so that characters such as '+', '=' or '&' in it are not
		// read as form syntax; the token is left out when null, as for activation.
		String form = "encdata=" + URLEncoder.encode(CommonUtil.encodeRequest(request, key), "UTF-8")
				+ (token != null ? "&token=" + token : "");
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + action + ".action").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws for an error status of 400 or more, so only a successful answer
		// reaches decodeResponse.
		String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new JSONObject(CommonUtil.decodeResponse(answer, answerKey));
	}
}
