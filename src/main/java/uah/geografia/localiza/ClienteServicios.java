package uah.geografia.localiza;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.deegree.commons.utils.net.DURL;
import org.deegree.commons.utils.net.HttpUtils;

import uah.geografia.localiza.util.UtilLocaliza;

/**
 * Servicio encargado de llevar a cabo la llamada a los servicios web de Localiza
 * 
 */
public class ClienteServicios {

	private String sesion;
	
	private String path;

	/**
	 * String con el mensaje que se envía al servicio web
	 */
	private String request;
	/**
	 * String con el target del servicio web
	 */
	private String targetUrl = "http://falasdasdasdlocalhost:8083/deegree-wps-example-provider/services";
	/**
	 * String con el mensaje obtenido del servicio web
	 */
	private String response;

	/**
	 * String identificador de la cabecera del Input que se envía al servicio web
	 */
	private String cabeceraXML = "<wps:Execute xmlns:wps=\"http://www.opengis.net/wps/1.0.0\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:ows=\"http://www.opengis.net/ows/1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" service=\"WPS\" version=\"1.0.0\" xsi:schemaLocation=\"http://www.opengis.net/wps/1.0.0 http://schemas.opengis.net/wps/1.0.0/wpsExecute_request.xsd\">";
	/**
	 * String identificador del final del Input que se envía al servicio web
	 */
	private String finalXML = "</wps:Execute>";
	/**
	 * String identificador del inicio de la zona con los parámetros del Input que
	 * se envía al servicio web
	 */
	private String inicioInputs = "<wps:DataInputs>";
	/**
	 * String identificador del final de la zona con los parámetros del Input que
	 * se envía al servicio web
	 */
	private String finalInputs = "</wps:DataInputs>";

	/**
	 * String con el nombre del fichero con la GMLDemanda
	 */
	public String capaDemanda;
	/**
	 * String con el nombre del campo que identifica a cada demanda
	 */
	public String campoIdDemanda;
	/**
	 * String con el nombre del campo que vale como tamaño de la demanda
	 */
	public String campoValorDemanda;
	/**
	 * String con el nombre del fichero con la GMLCandidatos
	 */
	public String capaCandidato;
	/**
	 * String con el nombre del campo que identifica a cada candidato
	 */
	public String campoIdCandidato;
	/**
	 * String con el nombre del fichero con la GMLOferta
	 */
	public String capaOferta;
	/**
	 * String con el nombre del campo que identifica a cada oferta
	 */
	public String campoIdOferta;

	/**
	 * Constructor
	 */
	public ClienteServicios() {

	}
	/**
	 * Constructor que recibe como parámetros el mensaje que se enviará al servidor (request)
	 * la url del servidor a la que se conectará (targetUrl) y la respuesta
	 * 
	 * @param request
	 * @param targetUrl
	 * @param response
	 */
	public ClienteServicios(String request, String targetUrl, String response) {
		this.request = request;
		this.targetUrl = targetUrl;
		this.response = response;
	}

	/**
	 * Petición al servicio web
	 */
	public void sendRequestWPS() {

		System.err.println("Servidor: " + targetUrl);
		String mimeType = null;
		// The UTF-8 declaration is prepended only when the text does not already start with
		// "<?xml", so calling this method twice never adds a second declaration; the body is later
		// encoded as UTF-8 to match it.
		if (request != null && !request.startsWith("<?xml")) {
			request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + request;
		}

		// Nothing is sent when the URL or the request is null or empty; in that case response
		// keeps whatever value it had before the call.
		if ((targetUrl != null) && (targetUrl.length() > 0) && (request != null)
				&& (request.length() > 0)) {

			InputStream is = null;
			try {

				is = new ByteArrayInputStream(request.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			InputStream in;
			File file = null;
			try {
				DURL u = new DURL(targetUrl);

				HttpClient client = HttpUtils.enableProxyUsage(
						new HttpClient(), u);
				PostMethod post = new PostMethod(targetUrl);

				// The body is streamed from the UTF-8 bytes of request. If encoding failed, is
				// stays null and the post is sent with that entity anyway.
				post.setRequestEntity(new InputStreamRequestEntity(is));

				client.executeMethod(post);
				// Only the first Content-Type header is read. The detected type is never used
				// after this block, so it does not change how the body is handled.
				Header[] headers = post.getResponseHeaders("Content-Type");
				if (headers.length > 0) {
					mimeType = headers[0].getValue();
					if (mimeType.toLowerCase().contains("xml")) {
					}
				}

				if (mimeType == null) {
					mimeType = "text/plain";
				}

				in = post.getResponseBodyAsStream();
				// The response body is first copied whole to a temporary file, and only then read
				// back as text; the file is deleted at the end.
				file = File.createTempFile("genericclient", ".xml");

				FileOutputStream out = new FileOutputStream(file);

				try {
					// Both streams are closed in the finally block even if the copy fails, so the
					// connection body and the file handle are released.
					IOUtils.copy(in, out);
				} finally {
					IOUtils.closeQuietly(out);
					IOUtils.closeQuietly(in);
				}
				InputStream in2 = null;
				BufferedReader reader = null;
				try {
					in2 = new FileInputStream(file);
					reader = new BufferedReader(new InputStreamReader(in2,
							"UTF-8"));
					StringBuilder body = new StringBuilder();
					String temp;

					// readLine drops the line breaks, so response holds the body joined into a
					// single line with no separators.
					while ((temp = reader.readLine()) != null) {
						body.append(temp);
					}
					response = body.toString();
				} finally {
					IOUtils.closeQuietly(reader);

				}

			} catch (HttpException e) {
				throw new UncheckedIOException(e);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} finally {
				IOUtils.closeQuietly(is);
				if (file != null) {
					file.delete();
				}

			}

		}

	}

	/**
	 * Método que prepara el fichero con la GMLDemanda
	 * 
	 * @return String con los datos del fichero de la capa de demanda
	 */
	public String obtenerCapaDemanda() {

		// The file path is built as path + File.separator + file name; a null path gives a name
		// starting with "null".
		String capaDemanda = "<wps:Input><ows:Identifier>GMLDemanda</ows:Identifier><wps:Data><wps:ComplexData>";
		String capa = UtilLocaliza
				.obtenerStringDeFichero(this.getPath() + File.separator + this.capaDemanda);
		// The file content is inserted as-is inside ComplexData, so it must be well-formed XML
		// without its own declaration for the request to stay valid.
		capaDemanda = capaDemanda + capa
				+ "</wps:ComplexData></wps:Data></wps:Input>";
		return capaDemanda;
	}

	/**
	 * Método que prepara el campo por el cual se va identificar a cada demanda
	 * 
	 * @return String con el campo identificador de la demanda
	 */

	public String obtenerCampoIdentificadorDemanda() {
		String identificador = "<wps:Input><ows:Identifier>CampoIdentificadorDemanda</ows:Identifier><wps:Data><wps:LiteralData>";
		// The field name is concatenated without escaping, so characters such as < or & in it
		// would corrupt the request XML.
		identificador = identificador + this.campoIdDemanda
				+ "</wps:LiteralData></wps:Data></wps:Input>";
		return identificador;
	}

	/**
	 * Método que prepara el campo con el tamaño de cada demanda
	 * 
	 * @return String con el campo que identifica el tamaño de cada demanda
	 */

	public String obtenerCampoTamanyoDemanda() {
		String tamDemanda = "<wps:Input><ows:Identifier>CampoTamanyoDemanda</ows:Identifier><wps:Data><wps:LiteralData>";
		tamDemanda = tamDemanda + this.campoValorDemanda
				+ "</wps:LiteralData></wps:Data></wps:Input>";
		return tamDemanda;
	}

	/**
	 * Método que prepara el fichero con la GMLCandidatos
	 * 
	 * @return String con los datos del fichero de la capa de candidatos
	 */
	public String obtenerCapaCandidatos() {
		String capaCandidatos = "<wps:Input><ows:Identifier>GMLCandidatos</ows:Identifier><wps:Data><wps:ComplexData>";
		String capa = UtilLocaliza
				.obtenerStringDeFichero(this.getPath() + File.separator + this.capaCandidato);
		capaCandidatos = capaCandidatos + capa
				+ "</wps:ComplexData></wps:Data></wps:Input>";

		return capaCandidatos;

	}

	/**
	 * Método que devuelve el String del campo con el valor con el que se
	 * identifica cada oferta
	 * 
	 * @return String con el nombre de campo donde se encuentra el identificador
	 *         del nombre de cada oferta
	 */
	public String obtenerCampoIdentificadorCandidatos() {
		String identificador = "<wps:Input><ows:Identifier>CampoIdentificadorCandidatos</ows:Identifier><wps:Data><wps:LiteralData>";
		identificador = identificador + this.campoIdCandidato
				+ "</wps:LiteralData></wps:Data></wps:Input>";
		return identificador;
	}
	/**
	 * Método que prepara el fichero con la GMLOferta
	 * 
	 * @return String con los datos del fichero de la capa de oferta
	 */

	public String obtenerCapaOferta() {
		String capaOferta = "<wps:Input><ows:Identifier>GMLOferta</ows:Identifier><wps:Data><wps:ComplexData>";
		String capa = UtilLocaliza.obtenerStringDeFichero(this.getPath() + File.separator
				+ this.capaOferta);
		capaOferta = capaOferta + capa
				+ "</wps:ComplexData></wps:Data></wps:Input>";

		return capaOferta;

	}

	/**
	 * Método que devuelve el String del campo con el valor con el que se
	 * identifica cada oferta
	 * 
	 * @return String con el nombre de campo donde se encuentra el identificador
	 *         del nombre de cada oferta
	 */
	public String obtenerCampoIdentificadorOferta() {
		String identificador = "<wps:Input><ows:Identifier>CampoIdentificadorOferta</ows:Identifier><wps:Data><wps:LiteralData>";
		identificador = identificador + this.campoIdOferta
				+ "</wps:LiteralData></wps:Data></wps:Input>";
		return identificador;
	}

	/**
	 * Getters and Setters
	 */

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getCabeceraXML() {
		return cabeceraXML;
	}

	public void setCabeceraXML(String cabeceraXML) {
		this.cabeceraXML = cabeceraXML;
	}

	public String getFinalXML() {
		return finalXML;
	}

	public void setFinalXML(String finalXML) {
		this.finalXML = finalXML;
	}

	public String getInicioInputs() {
		return inicioInputs;
	}

	public void setInicioInputs(String inicioInputs) {
		this.inicioInputs = inicioInputs;
	}

	public String getFinalInputs() {
		return finalInputs;
	}

	public void setFinalInputs(String finalInputs) {
		this.finalInputs = finalInputs;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getSesion() {
		return sesion;
	}
	public void setSesion(String sesion) {
		this.sesion = sesion;
	}
}
