/*
 * Answers each of its three paths with a 200 and a SOAP envelope built from fields pulled out by a
 * regex. The auth path draws a random code from 1000 to 9999 and records it under the CellNum. The
 * sale path records every SaleStartDate and returns an approval number counting up from 1001, or
 * the already-registered error for a repeated phone and SaleNo key. The log path stores each body
 * it receives.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the provider's SOAP services (the SMS sign-in code and the sale registration) and
 * for the app's log server, none of which can be reached from here. It listens on loopback, at
 * the paths of the app's addresses. The SMS gateway is out of reach too: the SMS with the code is
 * printed. Run on its own with: java -cp target/classes standin.ProviderServer PORT
 */
public class ProviderServer {

	public static final String AUTH_PATH = "/Shared/WSDL/customer/SOACustomerService.serviceagent/CustomerEndpoint1";
	public static final String SALE_PATH = "/Shared/WSDL/Product/Provision/SOAPProductProvisionService.serviceagent/Product.ProvisionEndpoint1";
	public static final String LOG_PATH = "/Shared/Log";
	/** The SMS wording, the code following it; the app's sms_sub_string and Str_SmsListenerMsgBodyPre are in it. */
	public static final String SMS_TEXT = "קוד אימות לאנשי הקשר. הקוד שלך: ";
	/** Holds the app's alredy_registrat string. */
	static final String ALREADY_REGISTERED = "מספר הטלפון כבר רשום למבצע";
	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger lastApprovalNo = new AtomicInteger(1000);
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Set<String> sales = ConcurrentHashMap.newKeySet();
	private final List<String> log = new CopyOnWriteArrayList<String>();
	private final List<String> saleStartDates = new CopyOnWriteArrayList<String>();

	public ProviderServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(AUTH_PATH, exchange -> answer(exchange, authBySms(read(exchange))));
		server.createContext(SALE_PATH, exchange -> answer(exchange, registerSale(read(exchange))));
		server.createContext(LOG_PATH, exchange -> {
			String line = read(exchange);
			log.add(line);
			System.out.println("Log server: " + line);
			answer(exchange, "");
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ProviderServer server = new ProviderServer(Integer.parseInt(args[0]));
		System.out.println("Stand-in provider server at " + server.url(""));
	}

	/** Points the app's three addresses (system properties) at this server. */
	public void pointAppHere() {
		System.setProperty("velrelin.authUrl", url(AUTH_PATH));
		System.setProperty("velrelin.saleUrl", url(SALE_PATH));
		System.setProperty("velrelin.logUrl", url(LOG_PATH));
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public String codeFor(String phone) {
		return codes.get(phone);
	}

	public List<String> log() {
		return log;
	}

	public List<String> saleStartDates() {
		return saleStartDates;
	}

	public void stop() {
		server.stop(0);
	}

	private String authBySms(String request) {
		String phone = field(request, "CellNum");
		String code = String.valueOf(1000 + random.nextInt(9000));
		codes.put(phone, code);
		System.out.println("SMS to " + phone + ": " + SMS_TEXT + code);
		return String.format(ENVELOPE, "<ns0:Response xmlns:ns0=\"urn:customer\"><ns0:AuthCode>" + code + "</ns0:AuthCode></ns0:Response>");
	}

	private String registerSale(String request) {
		String key = field(request, "PhoneArea") + field(request, "PhoneNum") + "/" + field(request, "SaleNo");
		saleStartDates.add(field(request, "SaleStartDate"));
		if (!sales.add(key)) {
			return String.format(ENVELOPE, "<ns:Error xmlns:ns=\"urn:error\"><ns:DisplayedError.Desc>" + ALREADY_REGISTERED + "</ns:DisplayedError.Desc></ns:Error>");
		}
		return String.format(ENVELOPE, "<ns0:Response xmlns:ns0=\"urn:sale\"><ns0:SaleApprovalNo>" + lastApprovalNo.incrementAndGet() + "</ns0:SaleApprovalNo></ns0:Response>");
	}

	private static String field(String request, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)<").matcher(request);
		return m.find() ? m.group(1) : null;
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
