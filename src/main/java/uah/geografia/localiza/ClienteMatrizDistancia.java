/*
 * ClienteMatrizDistancia is a WPS client for the distance-matrix process. Its constructor stores
 * the demand, candidate and supply layer settings together with the route type, and it builds the
 * XML request at once. The caller then sets the target URL, sends the request and calls
 * procesarResponse. That method writes the response to an XML file in the base folder and returns
 * a non-geographic Capa describing it.
 */
package uah.geografia.localiza;

import java.io.File;

import uah.geografia.localiza.ficheros.beans.Capa;
import uah.geografia.localiza.util.UtilLocaliza;

public class ClienteMatrizDistancia extends ClienteServicios {
	
	/**
	 * This process identifier is placed directly after the XML header in the request.
	 */
	private String operacion = "<ows:Identifier>MatrizDistancia</ows:Identifier>";
	private String tipoDistancia;
	
	public ClienteMatrizDistancia(String capaDemanda, String campoIdDemanda,
			String campoValorDemanda, String capaCandidato,
			String campoIdCandidato, String capaOferta, String campoIdOferta,
			String tipoDistancia, String path, String sesion) {

		this.capaDemanda = capaDemanda;
		this.campoIdDemanda = campoIdDemanda;
		this.campoValorDemanda = campoValorDemanda;
		this.capaCandidato = capaCandidato;
		this.campoIdCandidato = campoIdCandidato;
		this.capaOferta = capaOferta;
		this.campoIdOferta = campoIdOferta;
		this.tipoDistancia = tipoDistancia;

		this.setPath(path);
		this.setSesion(sesion);
		// formarRequest runs last because obtenerTipoRuta reads tipoDistancia. The request text is
		// fixed at this point, and later field changes do not alter it.
		this.formarRequest();
	}

	/**
	 * This constructor builds no request and leaves tipoDistancia null.
	 */
	public ClienteMatrizDistancia() {
	}

	/**
	 * The fragments are concatenated in a fixed order: header, identifier, opening of inputs, the
	 * layer and field inputs, route type, closing of inputs, and footer.
	 */
	private void formarRequest() {
		String request = "";
		request += this.getCabeceraXML();
		request += operacion;
		request += this.getInicioInputs();
		request += this.obtenerCapaDemanda();
		request += this.obtenerCampoIdentificadorDemanda();
		request += this.obtenerCampoTamanyoDemanda();
		request += this.obtenerCapaCandidatos();
		request += this.obtenerCampoIdentificadorCandidatos();
		request += this.obtenerCapaOferta();
		request += this.obtenerCampoIdentificadorOferta();
		request += this.obtenerTipoRuta();
		request += this.getFinalInputs();
		request += this.getFinalXML();

		super.setRequest(request);
	}

	public Capa procesarResponse(){
		String descripDistancia = "";
		
		// The route code picks the file suffix: "0" gives Vehiculo, "1" Caminando and "2"
		// Bicicleta. Any other code leaves it empty, which gives "MD.xml".
		if(tipoDistancia.equalsIgnoreCase("0")){
			descripDistancia = "Vehiculo";
		}
		else if(tipoDistancia.equalsIgnoreCase("1")){
			descripDistancia = "Caminando";
		}
		else if(tipoDistancia.equalsIgnoreCase("2")){
			descripDistancia = "Bicicleta";
		}
		
		// With session "S" and code "1", the response is saved as <path>/SMDCaminando.xml.
		UtilLocaliza.obtenerFicheroDeString(getPath() + File.separator + getSesion() + "MD" + descripDistancia + ".xml", getResponse());
	
		Capa capaMatriz = new Capa();
		capaMatriz.setCapaGeografica(false);
		// The name omits the session id, but the route keeps it, so the route matches the file
		// just written.
		capaMatriz.setNombreCapa("MD" + descripDistancia + ".xml");
		capaMatriz.setRutaFichero(getSesion() + "MD" + descripDistancia + ".xml");
		
		return capaMatriz;
	}

	public String obtenerTipoRuta(){
			return "<wps:Input><ows:Identifier>TipoRuta</ows:Identifier><wps:Data><wps:LiteralData>"
					+ tipoDistancia + "</wps:LiteralData></wps:Data></wps:Input>";
	
	}
	
}
