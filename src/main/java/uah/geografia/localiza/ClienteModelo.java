/*
 * ClienteModelo is a WPS client that runs a Minisum or Maxisum model. It builds its request in the
 * constructor from the layer settings, the facility count, a fixed flag and the full text of a
 * distance-matrix file read from the base folder. After sendRequestWPS, procesarResponse extracts
 * the objective-function value and writes two GML layers named from the session and the facility
 * count. The servlet reads the results back through the getters.
 */
package uah.geografia.localiza;

import java.io.File;
import java.io.IOException;

import uah.geografia.localiza.util.UtilLocaliza;

public class ClienteModelo extends ClienteServicios {

	private String operacion;
	private String numInstalaciones;
	private String instalacionesActuales;
	private String matrizDistancia;
	private String valorFuncionObjetivo;
	private String capaElegidos;
	private String capaSpider;

	public String getValorFuncionObjetivo() {
		return valorFuncionObjetivo;
	}

	public void setValorFuncionObjetivo(String valorFuncionObjetivo) {
		this.valorFuncionObjetivo = valorFuncionObjetivo;
	}

	public String getCapaElegidos() {
		return capaElegidos;
	}

	/**
	 * Despite its name, this setter writes capaElegidos, the field that getCapaElegidos returns.
	 */
	public void setCapaSolucion(String capaSolucion) {
		this.capaElegidos = capaSolucion;
	}

	public String getCapaSpider() {
		return capaSpider;
	}

	public void setCapaSpider(String capaSpider) {
		this.capaSpider = capaSpider;
	}

	public ClienteModelo(String operacion, String capaDemanda,
			String campoIdDemanda, String campoValorDemanda,
			String capaCandidato, String campoIdCandidato, String capaOferta,
			String campoIdOferta, String matrizDistancia,
			String numInstalaciones, String instalacionesActuales,
			String path, String sesion) {

		this.operacion = operacion;
		this.capaDemanda = capaDemanda;
		this.campoIdDemanda = campoIdDemanda;
		this.campoValorDemanda = campoValorDemanda;
		this.capaCandidato = capaCandidato;
		this.campoIdCandidato = campoIdCandidato;
		this.capaOferta = capaOferta;
		this.campoIdOferta = campoIdOferta;
		this.numInstalaciones = numInstalaciones;
		this.instalacionesActuales = instalacionesActuales;
		this.matrizDistancia = matrizDistancia;

		this.setPath(path);
		this.setSesion(sesion);
		// The request is built during construction, so the matrix file must already exist in the
		// base folder when the client is created.
		this.formarRequest();
	}

	private void formarRequest() {
		String request = "";
		request += this.getCabeceraXML();
		request += this.getOperacion();
		request += this.getInicioInputs();
		request += this.obtenerCapaDemanda();
		request += this.obtenerCampoIdentificadorDemanda();
		request += this.obtenerCampoTamanyoDemanda();
		request += this.obtenerCapaCandidatos();
		request += this.obtenerCampoIdentificadorCandidatos();
		request += this.obtenerCapaOferta();
		request += this.obtenerCampoIdentificadorOferta();
		request += this.obtenerNumInstalaciones();
		request += this.considerarInstalaciones();
		request += this.obtenerMatrizDistancias();
		request += this.getFinalInputs();
		request += this.getFinalXML();

		super.setRequest(request);
	}

	private String obtenerMatrizDistancias() {
		String matriz = "<wps:Input><ows:Identifier>MatrizDistancias</ows:Identifier><wps:Data><wps:ComplexData>";
		// The matrix file's contents are embedded inline as ComplexData. Its name first passes the
		// folder check in rutaEnCarpeta.
		String capa = UtilLocaliza.obtenerStringDeFichero(rutaEnCarpeta(matrizDistancia));
		matriz += capa
				+ "</wps:ComplexData></wps:Data></wps:Input>";

		return matriz;
	}

	/**
	 * The flag is sent as the literal true in every request.
	 */
	private String considerarInstalaciones() {
		return "<wps:Input><ows:Identifier>ofertaActualConsiderada</ows:Identifier>"+
			   "<wps:Data><wps:LiteralData>true</wps:LiteralData></wps:Data>" +
			   "</wps:Input>";

	}

	private String obtenerNumInstalaciones() {
		return "<wps:Input><ows:Identifier>NumeroInstalaciones</ows:Identifier><wps:Data><wps:LiteralData>"
				+ numInstalaciones + "</wps:LiteralData></wps:Data></wps:Input>";

	}

	private String getOperacion() {
		String modelo = "";

		// Any other model name yields an empty string, so the request then carries no process
		// identifier.
		if (operacion.equalsIgnoreCase("minisum")) {
			modelo = "<ows:Identifier>Minisum</ows:Identifier>";
		} else if (operacion.equalsIgnoreCase("maxisum")) {
			modelo = "<ows:Identifier>Maxisum</ows:Identifier>";
		}

		return modelo;
	}

	public void procesarResponse() {
		valorFuncionObjetivo = UtilLocaliza
				.obtenerFObjetivoDeString(this.getResponse());

		// With session "S" and numInstalaciones "3", the files are Ssolucion3.gml and
		// Sspider3.gml. Running again with the same count overwrites them.
		capaElegidos = this.getSesion() + "solucion" + numInstalaciones + ".gml";
		capaSpider = this.getSesion() + "spider" + numInstalaciones + ".gml";

		UtilLocaliza.obtenerCapaSolucion(rutaEnCarpeta(capaElegidos),
				this.getResponse());
		UtilLocaliza.obtenerCapaSpider(rutaEnCarpeta(capaSpider),
				this.getResponse());
	}

	/**
	 * rutaEnCarpeta only accepts names that stay inside the base folder after canonical
	 * resolution. For example, "../x.xml" resolves beside the folder and is rejected.
	 */
	private String rutaEnCarpeta(String nombre) {
		File base = new File(String.valueOf(this.getPath()));
		try {
			String rutaBase = base.getCanonicalPath();
			String ruta = new File(base, String.valueOf(nombre)).getCanonicalPath();
			// Appending the separator keeps a sibling such as "GML2/x" from passing the prefix
			// test. It also rejects a name that resolves to the base folder itself.
			if (!ruta.startsWith(rutaBase + File.separator)) {
				throw new IllegalArgumentException("Fichero fuera de la carpeta: " + nombre);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Fichero no valido: " + nombre);
		}
		// The path returned is built from the raw name, not the canonical one.
		return this.getPath() + File.separator + nombre;
	}

}
