package uah.geografia.localiza.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Clase con métodos auxiliares
 * que se utilizarán en los servicios web de Localiza
 * 
 *
 */
public class UtilLocaliza
{
	/**
	 * Método que copia la información contenida en un mapa java a una ArrayList
	 * 
	 * @param listaFicheros mapa
	 * @return lista
	 */
	public static ArrayList obtenerFicherosGeograficos(final HashMap listaFicheros)
	{
		ArrayList listaFicherosGeograficos = new ArrayList();
        // The values are copied in the map's iteration order, which a HashMap does not guarantee.
        Iterator it = listaFicheros.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();
            listaFicherosGeograficos.add(e.getValue());
        }
        return listaFicherosGeograficos;
	}
	/**
	 * Método que pasa los datos de un fichero con una capa al servicio web a un String
	 * 
	 * @param ruta ruta del fichero en local
	 * @return Cadena con los datos obtenidos del fichero de la ruta
	 */
	public static String obtenerStringDeFichero(String ruta) {
			String fichero = "";
			String lineaFichero = "";
			
			try (BufferedReader bf = new BufferedReader(new FileReader(ruta))) {
				while((lineaFichero = bf.readLine()) !=null){
					// Lines are joined without separators. If the file is missing or unreadable,
					// an UncheckedIOException is thrown.
					fichero += lineaFichero;
				}
				
			} catch (FileNotFoundException e) {
			
				throw new UncheckedIOException(e);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return fichero;
	}

	/**
	 * Método que escribe el String recibido como parámetro en un fichero en local
	 * 
	 * @param rutaFichero dirección del fichero donde se quiere guardar la cadena 
	 * @param data cadena que se quiere guardar en el fichero
	 */
	public static void obtenerFicheroDeString(String rutaFichero, String data) {
		File fichero = new File(rutaFichero);
		System.out.println("Fichero: "+rutaFichero);
		try {
			Writer out = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(fichero), "UTF8"));
			
			// The first pattern removes everything from the start up to and including the opening
			// ComplexData tag with mimeType text/xml. The second removes the closing tag and everything
			// after it. Because '.' does not match line breaks, both work on a single line, as the
			// response is.
			Pattern patronComienzo = Pattern.compile("^.*<wps:ComplexData mimeType=\"text/xml\">");
			Matcher encaja = patronComienzo.matcher(data);
			Pattern patronFinal =Pattern.compile("</wps:ComplexData>.*");
	        Matcher encaja2 = patronFinal.matcher(encaja.replaceAll(""));
			
	        out.write(encaja2.replaceAll(""));
	        
			// The writer is not closed if the write throws an exception.
			out.close();

		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}

	}
	/**
	 * Método que coge la respuesta el servicio web y devuelve el valor de la función Objetivo
	 * 
	 * @param resultado String recibido como respuesta del servicio web
	 * @return función Objetivo
	 */

	public static String obtenerFObjetivoDeString(String resultado) {
		return obtenerResultado("Objetivo", resultado);
	}
	/**
	 * Método que almancena en un fichero la GMLElegidos recibida como respuesta
	 * a la petición al servicio web
	 * 
	 * @param rutaFichero dirección del fichero donde se quiere guardar la cadena 
	 * @param resultado respuesta del servicio
	 */
	public static void obtenerCapaSolucion(String rutaFichero, String resultado) {
		File fichero = new File(rutaFichero);		
		System.out.println("Fichero: "+rutaFichero);
		try {
			Writer out = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(fichero), "UTF8"));
			 
			out.write(obtenerResultado("GMLElegidos", resultado));
	        
			out.close();

		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}

	}
	/**
	 * Método que almancena en un fichero la GMLResultado recibida como respuesta
	 * a la petición al servicio web
	 * 
	 * @param rutaFichero dirección del fichero donde se quiere guardar la cadena 
	 * @param resultado respuesta del servicio
	 */
	public static void obtenerCapaSpider(String rutaFichero, String resultado) {
		File fichero = new File(rutaFichero);		
		System.out.println("Fichero: "+rutaFichero);
		try {
			Writer out = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(fichero), "UTF8"));
			 
			out.write(obtenerResultado("GMLResultado", resultado));
	        
			out.close();

		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}

	}
	/**
	 * Método que extrae de la respuesta del servicio web la salida con el
	 * identificador indicado, o el valor de la función Objetivo
	 * 
	 * @param identificador String con el identificador de la salida buscada
	 * @param resultado cadena con la respuesta del servicio web
	 * @return salida serializada, o cadena vacía si no se encuentra
	 */
	public static String obtenerResultado(String identificador, String resultado) {
		String result="";
		if (resultado != null) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;

			// Forbidding DOCTYPE also rejects any response that declares one, so such a response
			// fails to parse.
			try {
				// Impide la declaración DOCTYPE y con ella las entidades externas
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}

			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e1) {
			
				e1.printStackTrace();
			}
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(resultado));

			Document doc = null;
			try {
				// A response that is not well-formed XML is refused.
				doc = db.parse(is);
			} catch (SAXException e1) {
				throw new IllegalArgumentException("Respuesta del servicio no valida", e1);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Any identifier other than "Objetivo" searches the wps:Output elements by their
			// ows:Identifier, ignoring case. If several outputs match, the last one wins.
			if (!"Objetivo".equals(identificador)) {
				NodeList nodes = doc.getElementsByTagName("wps:Output");
				for (int i = 0; i < nodes.getLength(); i++) {
					
					Element element = (Element) nodes.item(i);
					NodeList idElement = element.getElementsByTagName("ows:Identifier");

					Element line = (Element) idElement.item(0);
					if (getCharacterDataFromElement(line).equalsIgnoreCase(identificador)) {

						NodeList data = element.getElementsByTagName("wps:Data");
						Element lineData = (Element) data.item(0);

						NodeList complexData = lineData.getElementsByTagName("wps:ComplexData");
						Element lineGML = (Element) complexData.item(0);

						// Only the first descendant element named "cit" is serialized. The match
						// uses the prefixed tag name, because the factory is not namespace-aware.
						NodeList dataGML = lineGML.getElementsByTagName("cit");
						
						StringWriter sw = new StringWriter();
						try {
							Transformer serializer = TransformerFactory.newInstance().newTransformer();
							serializer.transform(new DOMSource(dataGML.item(0)), new StreamResult(sw));

							result = sw.toString();

						} catch (TransformerConfigurationException e) {
							e.printStackTrace();
						} catch (TransformerFactoryConfigurationError e) {
							e.printStackTrace();
						} catch (TransformerException e) {
							e.printStackTrace();
						}
					}
				}

			} else {
				
				// For "Objetivo", the method takes the text of the first wps:LiteralData in the
				// whole document, whatever output it belongs to.
				NodeList nodesFObjetivo = doc.getElementsByTagName("wps:LiteralData");
				Element line = (Element) nodesFObjetivo.item(0);
				result = getCharacterDataFromElement(line);
			}
		}
		return result;
	}
	/**
	 * Método que escapa una cadena para escribirla como texto de un valor JSON
	 * 
	 * @param valor cadena que se quiere escribir
	 * @return cadena escapada
	 */
	public static String escaparJSON(String valor) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(valor).toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Método que obtiene el valor de un elemento de tipo string del documento
	 * 
	 * @param e elemento del que queremos obtener los datos
	 * @return Datos del elemento
	 */
	public static String getCharacterDataFromElement(Element e) {
		// Returns "?" when the element is null or its first child is not text, so callers
		// comparing the result never receive null.
		if (e != null) {
			Node child = e.getFirstChild();

			if (child instanceof CharacterData) {

				CharacterData cd = (CharacterData) child;
				return cd.getData();
			}
		}
		return "?";

	}
}
