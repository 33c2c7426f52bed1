// Stand-in for the WPS 1.0.0 server that runs the processes MatrizDistancia, Minisum and Maxisum,
// which no registry serves. It uses the JDK alone and computes the answers from the request:
// straight-line distances (there is no road network, so every TipoRuta gives the same matrix) and
// an exact search over every set of candidates. Start it with: java stubs/wps/ServidorWPS.java 8083
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorWPS {

	private static final String WPS = "http://www.opengis.net/wps/1.0.0";
	private static final String OWS = "http://www.opengis.net/ows/1.1";
	private static final String GML = "http://www.opengis.net/gml";
	private static final String NS_CAPAS = "urn:localiza:capas";

	/** Error that the server answers as an ows:ExceptionReport. */
	static class ErrorWPS extends Exception {
		final String codigo;

		ErrorWPS(String codigo, String mensaje) {
			super(mensaje);
			this.codigo = codigo;
		}
	}

	/** A feature of a layer: its id, its position "x y" and, for demands, its size. */
	static class Entidad {
		String id;
		String pos;
		double x, y, tamanyo;
		String tipo;
	}

	public static void main(String[] args) throws IOException {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8083;
		HttpServer servidor = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", ServidorWPS::atender);
		servidor.start();
		System.out.println("WPS en http://localhost:" + puerto + "/wps");
	}

	private static void atender(HttpExchange intercambio) throws IOException {
		int estado = 200;
		String respuesta;
		try {
			respuesta = ejecutar(intercambio.getRequestBody().readAllBytes());
		} catch (ErrorWPS e) {
			estado = 400;
			respuesta = informeExcepcion(e.codigo, e.getMessage());
		} catch (Exception e) {
			estado = 500;
			respuesta = informeExcepcion("NoApplicableCode", String.valueOf(e.getMessage()));
		}
		byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		intercambio.sendResponseHeaders(estado, cuerpo.length);
		try (OutputStream out = intercambio.getResponseBody()) {
			out.write(cuerpo);
		}
	}

	static String ejecutar(byte[] peticion) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(peticion));
		Element execute = doc.getDocumentElement();
		Element id = hijo(execute, OWS, "Identifier");
		String proceso = id == null ? "" : id.getTextContent().trim();

		Map<String, Element> entradas = new HashMap<>();
		Element dataInputs = hijo(execute, WPS, "DataInputs");
		for (Node n = dataInputs == null ? null : dataInputs.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Input".equals(n.getLocalName())) {
				Element data = hijo((Element) n, WPS, "Data");
				Element valor = data == null ? null : primerElemento(data);
				Element ident = hijo((Element) n, OWS, "Identifier");
				if (ident != null && valor != null) {
					entradas.put(ident.getTextContent().trim(), valor);
				}
			}
		}

		if ("MatrizDistancia".equals(proceso)) {
			return matrizDistancia(entradas);
		} else if ("Minisum".equals(proceso) || "Maxisum".equals(proceso)) {
			return modelo(entradas, "Maxisum".equals(proceso));
		}
		throw new ErrorWPS("InvalidParameterValue", "Proceso desconocido: " + proceso);
	}

	private static String matrizDistancia(Map<String, Element> entradas) throws ErrorWPS {
		String tipoRuta = literal(entradas, "TipoRuta");
		if (!tipoRuta.matches("[012]")) {
			throw new ErrorWPS("InvalidParameterValue", "TipoRuta no valido: " + tipoRuta);
		}
		List<Entidad> demandas = capa(entradas, "GMLDemanda", "CampoIdentificadorDemanda", null, null);
		List<Entidad> instalaciones = capa(entradas, "GMLCandidatos", "CampoIdentificadorCandidatos", "candidato", null);
		instalaciones.addAll(capa(entradas, "GMLOferta", "CampoIdentificadorOferta", "oferta", null));

		StringBuilder matriz = new StringBuilder("<MatrizDistancias tipoRuta=\"" + tipoRuta + "\">");
		for (Entidad d : demandas) {
			for (Entidad i : instalaciones) {
				matriz.append("<distancia demanda=\"").append(escapar(d.id))
						.append("\" instalacion=\"").append(escapar(i.id))
						.append("\" tipo=\"").append(i.tipo).append("\">")
						.append(Math.hypot(d.x - i.x, d.y - i.y)).append("</distancia>");
			}
		}
		matriz.append("</MatrizDistancias>");
		return respuesta(salidaCompleja("MatrizDistancia", matriz.toString()));
	}

	private static String modelo(Map<String, Element> entradas, boolean maximizar) throws ErrorWPS {
		List<Entidad> demandas = capa(entradas, "GMLDemanda", "CampoIdentificadorDemanda", null,
				literal(entradas, "CampoTamanyoDemanda"));
		List<Entidad> candidatos = capa(entradas, "GMLCandidatos", "CampoIdentificadorCandidatos", "candidato", null);
		List<Entidad> abiertas = new ArrayList<>();
		if (Boolean.parseBoolean(literal(entradas, "ofertaActualConsiderada"))) {
			abiertas.addAll(capa(entradas, "GMLOferta", "CampoIdentificadorOferta", "oferta", null));
		}
		int numero = (int) numero(literal(entradas, "NumeroInstalaciones"), "NumeroInstalaciones");
		if (numero < 0 || numero > candidatos.size()) {
			throw new ErrorWPS("InvalidParameterValue", "NumeroInstalaciones " + numero
					+ " no cabe entre los " + candidatos.size() + " candidatos");
		}
		if (numero == 0 && abiertas.isEmpty()) {
			throw new ErrorWPS("InvalidParameterValue", "No hay ninguna instalacion abierta");
		}
		Map<String, Double> distancias = leerMatriz(complejo(entradas, "MatrizDistancias"));

		// Every set of that many candidates, in lexicographic order; on a tie the first found stays.
		int[] indices = new int[numero];
		for (int i = 0; i < numero; i++) {
			indices[i] = i;
		}
		List<Entidad> mejor = null;
		double mejorValor = 0;
		while (indices != null) {
			List<Entidad> solucion = new ArrayList<>(abiertas);
			for (int i : indices) {
				solucion.add(candidatos.get(i));
			}
			double valor = 0;
			for (Entidad d : demandas) {
				valor += d.tamanyo * distancia(distancias, d, servidora(distancias, d, solucion));
			}
			if (mejor == null || (maximizar ? valor > mejorValor : valor < mejorValor)) {
				mejor = solucion;
				mejorValor = valor;
			}
			indices = siguiente(indices, candidatos.size());
		}

		String campoCandidato = literal(entradas, "CampoIdentificadorCandidatos");
		StringBuilder gmlElegidos = new StringBuilder();
		for (Entidad c : mejor.subList(abiertas.size(), mejor.size())) {
			gmlElegidos.append("<gml:featureMember><loc:elegido><loc:").append(campoCandidato).append(">")
					.append(escapar(c.id)).append("</loc:").append(campoCandidato).append(">")
					.append("<loc:geom><gml:Point><gml:pos>").append(c.pos)
					.append("</gml:pos></gml:Point></loc:geom></loc:elegido></gml:featureMember>");
		}
		StringBuilder gmlArana = new StringBuilder();
		for (Entidad d : demandas) {
			Entidad s = servidora(distancias, d, mejor);
			gmlArana.append("<gml:featureMember><loc:arana><loc:ID_DEMANDA>").append(escapar(d.id))
					.append("</loc:ID_DEMANDA><loc:ID_INSTALACION>").append(escapar(s.id))
					.append("</loc:ID_INSTALACION><loc:DISTANCIA>").append(distancia(distancias, d, s))
					.append("</loc:DISTANCIA><loc:geom><gml:LineString><gml:posList>")
					.append(d.pos).append(' ').append(s.pos)
					.append("</gml:posList></gml:LineString></loc:geom></loc:arana></gml:featureMember>");
		}
		return respuesta("<wps:Output><ows:Identifier>FuncionObjetivo</ows:Identifier><wps:Data><wps:LiteralData>"
				+ mejorValor + "</wps:LiteralData></wps:Data></wps:Output>"
				+ salidaCompleja("GMLElegidos", coleccion(gmlElegidos))
				+ salidaCompleja("GMLResultado", coleccion(gmlArana)));
	}

	/** The next set of indices below n in lexicographic order, or null after the last one. */
	private static int[] siguiente(int[] indices, int n) {
		int k = indices.length - 1;
		while (k >= 0 && indices[k] == n - indices.length + k) {
			k--;
		}
		if (k < 0) {
			return null;
		}
		indices[k]++;
		for (int i = k + 1; i < indices.length; i++) {
			indices[i] = indices[i - 1] + 1;
		}
		return indices;
	}

	/** The open facility nearest to the demand; the first one on a tie. */
	private static Entidad servidora(Map<String, Double> distancias, Entidad d, List<Entidad> abiertas)
			throws ErrorWPS {
		Entidad servidora = null;
		for (Entidad i : abiertas) {
			if (servidora == null || distancia(distancias, d, i) < distancia(distancias, d, servidora)) {
				servidora = i;
			}
		}
		return servidora;
	}

	private static double distancia(Map<String, Double> distancias, Entidad d, Entidad i) throws ErrorWPS {
		Double valor = distancias.get(clave(d.id, i.tipo, i.id));
		if (valor == null) {
			throw new ErrorWPS("InvalidParameterValue", "MatrizDistancias no tiene la distancia de la demanda "
					+ d.id + " a " + i.tipo + " " + i.id);
		}
		return valor;
	}

	private static String clave(String demanda, String tipo, String instalacion) {
		return demanda + '\u0000' + tipo + '\u0000' + instalacion;
	}

	private static Map<String, Double> leerMatriz(Element matriz) throws ErrorWPS {
		Map<String, Double> distancias = new HashMap<>();
		for (Node n = matriz.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "distancia".equals(n.getLocalName())) {
				Element e = (Element) n;
				distancias.put(clave(e.getAttribute("demanda"), e.getAttribute("tipo"), e.getAttribute("instalacion")),
						numero(e.getTextContent(), "MatrizDistancias"));
			}
		}
		return distancias;
	}

	/**
	 * The features of a layer: each element inside a gml:featureMember, its id read from the field
	 * that the input campoId names, its place from its gml:Point/gml:pos and, where campoTamanyo is
	 * given, its size from that field.
	 */
	private static List<Entidad> capa(Map<String, Element> entradas, String nombre, String campoId, String tipo,
			String campoTamanyo) throws ErrorWPS {
		Element coleccion = complejo(entradas, nombre);
		String campo = literal(entradas, campoId);
		List<Entidad> entidades = new ArrayList<>();
		NodeList miembros = coleccion.getElementsByTagNameNS("*", "featureMember");
		for (int m = 0; m < miembros.getLength(); m++) {
			Element rasgo = primerElemento((Element) miembros.item(m));
			if (rasgo == null) {
				continue;
			}
			Entidad e = new Entidad();
			e.tipo = tipo;
			e.id = campo(rasgo, campo, nombre);
			if (campoTamanyo != null) {
				e.tamanyo = numero(campo(rasgo, campoTamanyo, nombre), campoTamanyo);
			}
			NodeList pos = rasgo.getElementsByTagNameNS("*", "pos");
			String[] xy = pos.getLength() == 0 ? new String[0] : pos.item(0).getTextContent().trim().split("\\s+");
			if (xy.length < 2) {
				throw new ErrorWPS("InvalidParameterValue", nombre + ": la entidad " + e.id + " no tiene gml:pos");
			}
			e.pos = xy[0] + " " + xy[1];
			e.x = numero(xy[0], nombre);
			e.y = numero(xy[1], nombre);
			entidades.add(e);
		}
		return entidades;
	}

	private static String campo(Element rasgo, String campo, String capa) throws ErrorWPS {
		for (Node n = rasgo.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && campo.equals(n.getLocalName())) {
				return n.getTextContent().trim();
			}
		}
		throw new ErrorWPS("InvalidParameterValue", capa + ": una entidad no tiene el campo " + campo);
	}

	private static double numero(String texto, String origen) throws ErrorWPS {
		try {
			return Double.parseDouble(texto.trim());
		} catch (NumberFormatException e) {
			throw new ErrorWPS("InvalidParameterValue", origen + ": no es un numero: " + texto);
		}
	}

	private static Element entrada(Map<String, Element> entradas, String nombre) throws ErrorWPS {
		Element valor = entradas.get(nombre);
		if (valor == null) {
			throw new ErrorWPS("MissingParameterValue", "Falta la entrada " + nombre);
		}
		return valor;
	}

	private static String literal(Map<String, Element> entradas, String nombre) throws ErrorWPS {
		return entrada(entradas, nombre).getTextContent().trim();
	}

	/** The element that a wps:ComplexData input holds. */
	private static Element complejo(Map<String, Element> entradas, String nombre) throws ErrorWPS {
		Element valor = primerElemento(entrada(entradas, nombre));
		if (valor == null) {
			throw new ErrorWPS("MissingParameterValue", "La entrada " + nombre + " esta vacia");
		}
		return valor;
	}

	private static Element hijo(Element padre, String ns, String nombre) {
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && nombre.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Element primerElemento(Element padre) {
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String coleccion(CharSequence miembros) {
		return "<cit xmlns:gml=\"" + GML + "\" xmlns:loc=\"" + NS_CAPAS + "\">" + miembros + "</cit>";
	}

	private static String salidaCompleja(String identificador, String contenido) {
		return "<wps:Output><ows:Identifier>" + identificador + "</ows:Identifier><wps:Data>"
				+ "<wps:ComplexData mimeType=\"text/xml\">" + contenido + "</wps:ComplexData></wps:Data></wps:Output>";
	}

	private static String respuesta(String salidas) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wps:ExecuteResponse xmlns:wps=\"" + WPS
				+ "\" xmlns:ows=\"" + OWS + "\" service=\"WPS\" version=\"1.0.0\"><wps:ProcessOutputs>" + salidas
				+ "</wps:ProcessOutputs></wps:ExecuteResponse>";
	}

	private static String informeExcepcion(String codigo, String mensaje) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ows:ExceptionReport xmlns:ows=\"" + OWS
				+ "\" version=\"1.0.0\"><ows:Exception exceptionCode=\"" + codigo + "\"><ows:ExceptionText>"
				+ escapar(mensaje) + "</ows:ExceptionText></ows:Exception></ows:ExceptionReport>";
	}

	private static String escapar(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
