package uah.geografia.localiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlet's jobs as its users run them: the web app served by Jetty from a copy of
 * src/main/webapp, the WPS stand-in started as the README says, and HTTP POSTs that carry the
 * session's cookie.
 */
public class CalculoModeloTest {

	/**
	 * Layer and field parameters appended to every calculation request, so the matrix and the
	 * model read the same three layers from the GML folder.
	 */
	private static final String CAPAS = "&capaDemanda=demanda.gml&campoIdDemanda=ID&campoValorDemanda=POBLACION"
			+ "&capaCandidato=candidatos.gml&campoIdCandidato=ID_CAND&capaOferta=oferta.gml&campoIdOferta=ID_OFERTA";

	/**
	 * Temporary copy of the web app; edits to web.xml and written layers never reach the sources.
	 */
	private static Path webapp;
	private static File gml;
	private static Process wps;
	private static int puertoWps;
	/**
	 * Port of a socket that is opened and closed again, so no server listens there.
	 */
	private static int puertoCerrado;
	private static Server jetty;

	/**
	 * Only the name=value part of the last Set-Cookie, sent back on each later post of the same
	 * test.
	 */
	private String cookie;
	/**
	 * Status code of the last post, checked by the tests after each call.
	 */
	private int estado;

	@BeforeClass
	public static void arrancar() throws Exception {
		// Files.walk yields a folder before its contents, so Files.copy creates each directory
		// before the files inside it are copied.
		webapp = Files.createTempDirectory("localiza");
		Path origen = Paths.get("src/main/webapp");
		try (Stream<Path> rutas = Files.walk(origen)) {
			for (Path p : (Iterable<Path>) rutas::iterator) {
				Files.copy(p, webapp.resolve(origen.relativize(p).toString()),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		gml = webapp.resolve("GML").toFile();

		try (ServerSocket libre = new ServerSocket(0); ServerSocket cerrado = new ServerSocket(0)) {
			puertoWps = libre.getLocalPort();
			puertoCerrado = cerrado.getLocalPort();
		}
		// the services that urlServicio accepts: the stand-in, and a port where nothing answers
		Path webXml = webapp.resolve("WEB-INF/web.xml");
		// Replaces the configured service URL with two space-separated ones; if web.xml lacks that
		// exact text, nothing is replaced.
		Files.write(webXml, new String(Files.readAllBytes(webXml), StandardCharsets.UTF_8).replace("http://localhost:8083/wps",
				"http://localhost:" + puertoWps + "/wps http://localhost:" + puertoCerrado + "/wps").getBytes(StandardCharsets.UTF_8));
		wps = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/wps/ServidorWPS.java", String.valueOf(puertoWps)).inheritIO().start();
		// Polls every 200 ms for up to 60 s and fails early if the process has already exited.
		long limite = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("localhost", puertoWps)) {
				break;
			} catch (IOException e) {
				assertTrue("the WPS stand-in did not start", wps.isAlive() && System.currentTimeMillis() < limite);
				Thread.sleep(200);
			}
		}

		// Port 0 lets Jetty pick a free port, which post() reads back from the connector.
		jetty = new Server(0);
		WebAppContext contexto = new WebAppContext(webapp.toString(), "/");
		contexto.setParentLoaderPriority(true);
		jetty.setHandler(contexto);
		jetty.start();
	}

	@AfterClass
	public static void parar() throws Exception {
		// The null checks cover an arrancar that failed partway.
		if (jetty != null) {
			jetty.stop();
		}
		if (wps != null) {
			wps.destroy();
		}
		try (Stream<Path> rutas = Files.walk(webapp)) {
			// Reverse order puts children before their folders, so each folder is empty when it is
			// deleted.
			rutas.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** Posts the parameters with the session's cookie, keeping the cookie it is given. */
	private String post(String parametros) throws IOException {
		int puerto = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + puerto + "/CalculoModelo")
				.openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = con.getOutputStream()) {
			out.write(parametros.getBytes(StandardCharsets.UTF_8));
		}
		// Sends the request; the cookie and body are read only after this.
		estado = con.getResponseCode();
		String nueva = con.getHeaderField("Set-Cookie");
		if (nueva != null) {
			cookie = nueva.split(";")[0];
		}
		// Statuses of 400 and above have their body on the error stream, which may be null, giving
		// "".
		try (InputStream in = estado < 400 ? con.getInputStream() : con.getErrorStream()) {
			return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8).trim();
		}
	}

	/** The id that the servlet gives the session, the prefix of the session's files. */
	private String sesion() {
		// Takes the text between '=' and the first '.', for example "JSESSIONID=abc.node0" gives
		// "abc".
		return cookie.substring(cookie.indexOf('=') + 1).split("\\.")[0];
	}

	private String leer(String nombre) throws IOException {
		return new String(Files.readAllBytes(new File(gml, nombre).toPath()), StandardCharsets.UTF_8);
	}

	private void calcularMatriz() throws IOException {
		post("funcionalidad=urlServicio&url=http://localhost:" + puertoWps + "/wps");
		assertEquals(200, estado);
		post("funcionalidad=calculoMatriz" + CAPAS + "&tipoDistancia=0");
		assertEquals(200, estado);
	}

	private String calcularModelo(String modelo, int instalaciones) throws IOException {
		return post("funcionalidad=calculoModelo&tipoModelo=" + modelo + CAPAS + "&numInstalaciones=" + instalaciones
				+ "&matrizDistancia=" + sesion() + "MDVehiculo.xml&matrizTipo=Vehiculo");
	}

	private static int temporales() {
		// Counts entries in the temp folder starting with "genericclient", so a test can check
		// that a call leaves none behind.
		return new File(System.getProperty("java.io.tmpdir")).list((carpeta, nombre) -> nombre.startsWith("genericclient")).length;
	}

	private static double objetivo(String json) {
		// Fails with the whole JSON as the message if fObjetivo is missing.
		Matcher m = Pattern.compile("\"fObjetivo\":\"([^\"]*)\"").matcher(json);
		assertTrue(json, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void calculoMatrizWritesTheDistancesOfTheLayers() throws IOException {
		int temporales = temporales();
		calcularMatriz();
		// The matrix call must leave the temp folder's count unchanged.
		assertEquals(temporales, temporales());
		String matriz = leer(sesion() + "MDVehiculo.xml");
		// demand 1 (100 100) to candidate 1 (200 300), and to offer 1 (600 100), which has the same id
		assertTrue(matriz, matriz.contains("demanda=\"1\" instalacion=\"1\" tipo=\"candidato\">"
				+ Math.sqrt(50000) + "<"));
		// 500.0 is the straight distance from (100 100) to (600 100).
		assertTrue(matriz, matriz.contains("demanda=\"1\" instalacion=\"1\" tipo=\"oferta\">500.0<"));
		// Splitting yields one piece more than there are elements: 6 demands times 5 facilities
		// gives 30.
		assertEquals(6 * 5, matriz.split("<distancia ").length - 1);
	}

	@Test(timeout = 60000)
	public void calculoMatrizKeepsALargeAnswerWhole() throws IOException {
		StringBuilder capa = new StringBuilder(
				"<gml:FeatureCollection xmlns:gml=\"http://www.opengis.net/gml\" xmlns:loc=\"urn:localiza:capas\">");
		// Gives 1000 demands of population 1 at (i 0); with 5 facilities the matrix must hold 5000
		// entries.
		for (int i = 1; i <= 1000; i++) {
			capa.append("<gml:featureMember><loc:demanda><loc:ID>" + i + "</loc:ID><loc:POBLACION>1</loc:POBLACION>"
					+ "<loc:geom><gml:Point><gml:pos>" + i + " 0</gml:pos></gml:Point></loc:geom></loc:demanda></gml:featureMember>");
		}
		capa.append("</gml:FeatureCollection>");
		// Written into the copy's GML folder so the servlet finds the layer by name.
		Files.write(new File(gml, "grande.gml").toPath(), capa.toString().getBytes(StandardCharsets.UTF_8));
		post("funcionalidad=urlServicio&url=http://localhost:" + puertoWps + "/wps");
		post("funcionalidad=calculoMatriz" + CAPAS.replace("demanda.gml", "grande.gml") + "&tipoDistancia=0");
		assertEquals(200, estado);
		assertEquals(1000 * 5, leer(sesion() + "MDVehiculo.xml").split("<distancia ").length - 1);
	}

	@Test
	public void urlServicioTakesOnlyTheListedServicesAndAFailedCallIsAnError() throws IOException {
		post("funcionalidad=urlServicio&url=http://localhost:" + puertoWps + "/otro");
		// /otro is not a listed service, so it is refused with 400.
		assertEquals(400, estado);
		post("funcionalidad=urlServicio&url=http://localhost:" + puertoCerrado + "/wps");
		// The closed port is listed, so it is accepted even though nothing answers there.
		assertEquals(200, estado);
		post("funcionalidad=calculoModelo&tipoModelo=Minisum" + CAPAS
				+ "&numInstalaciones=1&matrizDistancia=demanda.gml&matrizTipo=Vehiculo");
		// With no service answering, the calculation ends in 500.
		assertEquals(500, estado);
	}

	@Test
	public void calculoModeloEscapesTheValuesItEchoes() throws IOException {
		calcularMatriz();
		String json = post("funcionalidad=calculoModelo&tipoModelo=Minisum" + CAPAS + "&numInstalaciones=1&matrizDistancia="
				+ sesion() + "MDVehiculo.xml&matrizTipo=" + URLEncoder.encode("x\"<b>", "UTF-8"));
		assertTrue(json, json.contains("\"tipoModelo\":\"Minisum-x\\\"\\u003cb\\u003e\","));
	}

	@Test
	public void minisumChoosesTheCandidatesNearestTheDemand() throws IOException {
		calcularMatriz();
		String json = calcularModelo("Minisum", 2);
		assertEquals(200, estado);
		// candidates 3 and 4 open beside the offer: demands 1 and 2 go to the offer, 3, 4 and 6 to
		// candidate 3 or 4, 5 to candidate 4
		double esperado = 1200 * 500 + 800 * Math.sqrt(100000) + 1500 * Math.sqrt(170000)
				+ 600 * Math.sqrt(50000) + 900 * Math.sqrt(50000) + 400 * Math.sqrt(130000);
		// esperado sums each demand's size times the distance to its nearest open facility.
		assertEquals(esperado, objetivo(json), 1e-6);
		// The chosen layer is named with the session prefix, "solucion" and the facility count.
		assertTrue(json, json.contains("\"capaElegidos\":\"" + sesion() + "solucion2.gml\""));
		String elegidos = leer(sesion() + "solucion2.gml");
		assertTrue(elegidos, elegidos.contains("<loc:ID_CAND>3</loc:ID_CAND>")
				&& elegidos.contains("<loc:ID_CAND>4</loc:ID_CAND>"));
		assertEquals(2, elegidos.split("<loc:elegido>").length - 1);
		String arana = leer(sesion() + "spider2.gml");
		// The spider layer has one line per demand, 6 in all.
		assertEquals(6, arana.split("<loc:arana>").length - 1);
		assertTrue(arana, arana.contains("<loc:ID_DEMANDA>5</loc:ID_DEMANDA><loc:ID_INSTALACION>4</loc:ID_INSTALACION>"));
	}

	@Test
	public void maxisumChoosesTheCandidatesFarthestFromTheDemand() throws IOException {
		calcularMatriz();
		String json = calcularModelo("Maxisum", 2);
		// candidates 1 and 2, both near the offer, leave the demand farthest from its facility
		double esperado = 1200 * Math.sqrt(50000) + 800 * Math.sqrt(50000) + 1500 * Math.sqrt(180000)
				+ 600 * 900 + 900 * Math.sqrt(580000) + 400 * Math.sqrt(1220000);
		assertEquals(esperado, objetivo(json), 1e-6);
		String elegidos = leer(sesion() + "solucion2.gml");
		assertTrue(elegidos, elegidos.contains("<loc:ID_CAND>1</loc:ID_CAND>")
				&& elegidos.contains("<loc:ID_CAND>2</loc:ID_CAND>"));
	}

	@Test
	public void ficherosListsTheLayersOfTheSession() throws IOException {
		// A fresh session has no layers yet.
		assertEquals("{\"capas\":[]}", post("funcionalidad=ficheros"));
		calcularMatriz();
		// Only the matrix is listed, its nombre without the session prefix.
		assertEquals("{\"capas\":[{\"nombre\":\"MDVehiculo.xml\",\"ruta\":\"" + sesion() + "MDVehiculo.xml\"}]}",
				post("funcionalidad=ficheros"));
	}

	@Test
	public void borrarFicherosSesionDeletesTheFilesOfTheSession() throws IOException {
		calcularMatriz();
		calcularModelo("Minisum", 1);
		String[] nombres = { "MDVehiculo.xml", "solucion1.gml", "spider1.gml" };
		for (String nombre : nombres) {
			assertTrue(nombre, new File(gml, sesion() + nombre).exists());
		}
		post("funcionalidad=borrarFicherosSesion");
		assertEquals(200, estado);
		for (String nombre : nombres) {
			assertFalse(nombre, new File(gml, sesion() + nombre).exists());
		}
		// Shared layers without the session prefix stay.
		assertTrue(new File(gml, "demanda.gml").exists());
	}

	@Test
	public void aDistanceMatrixOutsideTheFolderIsRefused() throws IOException {
		calcularMatriz();
		// A matrix name that climbs out of the GML folder must give 500 and write no solution
		// layer.
		post("funcionalidad=calculoModelo&tipoModelo=Minisum" + CAPAS
				+ "&numInstalaciones=1&matrizDistancia=../WEB-INF/web.xml&matrizTipo=Vehiculo");
		assertEquals(500, estado);
		assertFalse(new File(gml, sesion() + "solucion1.gml").exists());
	}

	@Test
	public void anAnswerWithoutTheOutputsGivesNoValueAndEmptyLayers() throws IOException {
		calcularMatriz();
		// more facilities than candidates: the service answers an exception report
		String json = calcularModelo("Minisum", 5);
		assertEquals(200, estado);
		assertTrue(json, json.contains("\"fObjetivo\":\"?\""));
		assertEquals("", leer(sesion() + "solucion5.gml"));
		assertEquals("", leer(sesion() + "spider5.gml"));
	}
}
