/*
 * This servlet dispatches on the funcionalidad request parameter. Its branches list, create and
 * delete the layer files kept for each HTTP session, and one branch chooses the WPS service that
 * the clients call. Each session keeps a HashMap from layer name to Capa under the attribute
 * "ficheros". The calculation branches add the Capa entries built from ClienteMatrizDistancia and
 * ClienteModelo, the listing branch returns the map as JSON, and the delete branch empties it. The
 * clients read their target from the session attribute "urlServicios", and only the urlServicio
 * branch sets it, so that branch must run first in a session.
 */
package uah.geografia.localiza;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import uah.geografia.localiza.ficheros.beans.Capa;
import uah.geografia.localiza.util.UtilLocaliza;

public class CalculoModelo extends HttpServlet implements Servlet {

	// Content Type
	private static final String CONTENT_TYPE = "text/html; charset=windows-1252";

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		String funcionalidad = "";

		try {
			funcionalidad = request.getParameter("funcionalidad");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing parameter becomes an empty string, which matches no branch, so the request
		// ends with an empty response.
		if (funcionalidad == null) {
			funcionalidad = "";
		}
		// The map is created here on a session's first request, so the branches below cast and use
		// it without null checks.
		if (request.getSession(true).getAttribute("ficheros") == null) {
			request.getSession().setAttribute("ficheros", new HashMap<String, Capa>());
		}

		// Obtener ficheros seleccionados
		if (funcionalidad.equalsIgnoreCase("ficheros")) {
			String json = "{\"capas\":[";
			HttpSession sesion = request.getSession(true);
			HashMap listaFicheros;
			if (sesion.getAttribute("ficheros") != null) {
				listaFicheros = (HashMap<String, Capa>) sesion
						.getAttribute("ficheros");
				response.setContentType(CONTENT_TYPE);
				PrintWriter out = response.getWriter();
				ArrayList ficherosGeograficos = UtilLocaliza
						.obtenerFicherosGeograficos(listaFicheros);
				// The JSON is built by hand, so the separators must be placed exactly. With two
				// layers the output is
				// {"capas":[{"nombre":"a","ruta":"x"},{"nombre":"b","ruta":"y"}]}.
				for (int i = 0; i < ficherosGeograficos.size(); i++) {
					json += "{\"nombre\":\""
							+ UtilLocaliza.escaparJSON(((Capa) ficherosGeograficos.get(i))
									.getNombreCapa()) + "\"";
					json += ",\"ruta\":\""
							+ UtilLocaliza.escaparJSON(((Capa) ficherosGeograficos.get(i))
									.getRutaFichero()) + "\"}";
					// A comma follows every object except the last. For size 2, i=0 appends one
					// and i=1 appends none, so there is no trailing comma.
					if (i != ficherosGeograficos.size() - 1) {
						json += ",";
					}
				}
				json += "]}";
				out.println(json);
				out.close();
			}
		} 
		// Calculo matriz distancia
		else if (funcionalidad.equalsIgnoreCase("calculoMatriz")) {
			// The GML folder of the web application is the base folder where the clients read and
			// write their files.
			String path = request.getRealPath("GML");

			String capaDemanda = request.getParameter("capaDemanda");
			String campoIdDemanda = request.getParameter("campoIdDemanda");
			String campoValorDemanda = request.getParameter("campoValorDemanda");

			String capaCandidato = request.getParameter("capaCandidato");
			String campoIdCandidato = request.getParameter("campoIdCandidato");

			String capaOferta = request.getParameter("capaOferta");
			String campoIdOferta = request.getParameter("campoIdOferta");

			String tipoDistancia = request.getParameter("tipoDistancia");

			// The session id is passed as the prefix for generated file names, for example
			// "<id>MDVehiculo.xml", which keeps each session's files apart in the shared folder.
			String sesion = request.getSession().getId();

			HttpSession session = request.getSession(true);

			HashMap listaFicheros;
			listaFicheros = (HashMap<String, Capa>) session
					.getAttribute("ficheros");

			ClienteMatrizDistancia clienteMatrizDistancia = new ClienteMatrizDistancia(
					capaDemanda, campoIdDemanda, campoValorDemanda,
					capaCandidato, campoIdCandidato, capaOferta, campoIdOferta,
					tipoDistancia, path, sesion);
			// The target must be set before sendRequestWPS. It is null until this session has
			// passed through the urlServicio branch.
			clienteMatrizDistancia.setTargetUrl((String) session
					.getAttribute("urlServicios"));
			clienteMatrizDistancia.sendRequestWPS();

			Capa capaMatriz = clienteMatrizDistancia.procesarResponse();

			// The key is the name without the session prefix, so a second matrix of the same
			// distance type replaces the earlier entry.
			listaFicheros.put(capaMatriz.getNombreCapa(), capaMatriz);

			// This branch answers with an empty line. The new matrix shows up through the
			// "ficheros" listing.
			PrintWriter out = response.getWriter();
			out.println("");
			out.close();
		} 
		// Calculo de los modelos
		else if (funcionalidad.equalsIgnoreCase("calculoModelo")) {
			String json = "{\"capas\":{";

			String path = request.getRealPath("GML");

			String tipoModelo = request.getParameter("tipoModelo");

			String capaDemanda = request.getParameter("capaDemanda");
			String campoIdDemanda = request.getParameter("campoIdDemanda");
			String campoValorDemanda = request.getParameter("campoValorDemanda");

			String capaCandidato = request.getParameter("capaCandidato");
			String campoIdCandidato = request.getParameter("campoIdCandidato");

			String capaOferta = request.getParameter("capaOferta");
			String campoIdOferta = request.getParameter("campoIdOferta");

			String numInstalaciones = request.getParameter("numInstalaciones");
			String instalacionesActuales = "";

			String matrizDistancia = request.getParameter("matrizDistancia");
			// matrizTipo only labels the result: tipoModelo "minisum" with matrizTipo "t" gives
			// "minisum-t" in the JSON.
			String matrizTipo = request.getParameter("matrizTipo");

			HttpSession session = request.getSession(true);

			HashMap listaFicheros;
			listaFicheros = (HashMap<String, Capa>) session
					.getAttribute("ficheros");

			String sesion = request.getSession().getId();

			ClienteModelo clienteModelo = new ClienteModelo(tipoModelo,
					capaDemanda, campoIdDemanda, campoValorDemanda,
					capaCandidato, campoIdCandidato, capaOferta, campoIdOferta,
					matrizDistancia, numInstalaciones, instalacionesActuales,
					path, sesion);
			clienteModelo.setTargetUrl((String) session
					.getAttribute("urlServicios"));
			clienteModelo.sendRequestWPS();
			// procesarResponse must follow sendRequestWPS, because it fills the values that the
			// getters below return.
			clienteModelo.procesarResponse();

			System.out.println("Capa elegidos: "
					+ clienteModelo.getCapaElegidos());
			System.out.println("Capa ara\u00f1a: " + clienteModelo.getCapaSpider());
			System.out.println("F. Objetivo: "
					+ clienteModelo.getValorFuncionObjetivo());

			// The result takes the form
			// {"capas":{"numInstalaciones":"3","tipoModelo":"minisum-t","capaElegidos":"...","capaSpider":"...","fObjetivo":"..."}}.
			// Every value is an escaped JSON string.
			json += "\"numInstalaciones\":\"" + UtilLocaliza.escaparJSON(numInstalaciones) + "\",";
			json += "\"tipoModelo\":\"" + UtilLocaliza.escaparJSON(tipoModelo + "-" + matrizTipo) + "\",";
			json += "\"capaElegidos\":\"" + UtilLocaliza.escaparJSON(clienteModelo.getCapaElegidos())
					+ "\",";
			json += "\"capaSpider\":\"" + UtilLocaliza.escaparJSON(clienteModelo.getCapaSpider()) + "\",";
			json += "\"fObjetivo\":\"" + UtilLocaliza.escaparJSON(clienteModelo.getValorFuncionObjetivo())
					+ "\"";
			json += "}}";

			// The name and the route are both the session-prefixed file name, so
			// borrarFicherosSesion later resolves it under the GML folder and deletes it.
			Capa capaElegidos = new Capa();
			capaElegidos.setCapaGeografica(true);
			capaElegidos.setNombreCapa(clienteModelo.getCapaElegidos());
			capaElegidos.setRutaFichero(clienteModelo.getCapaElegidos());
			listaFicheros.put(capaElegidos.getNombreCapa(), capaElegidos);

			Capa capaSpider = new Capa();
			capaSpider.setCapaGeografica(true);
			capaSpider.setNombreCapa(clienteModelo.getCapaSpider());
			capaSpider.setRutaFichero(clienteModelo.getCapaSpider());
			listaFicheros.put(capaSpider.getNombreCapa(), capaSpider);

			PrintWriter out = response.getWriter();
			out.println(json);
			out.close();
		} 
		// Borrar ficheros de la sesion
		else if (funcionalidad.equalsIgnoreCase("borrarFicherosSesion")) {
			String path = request.getRealPath("GML");

			HttpSession session = request.getSession(true);

			HashMap listaFicheros;
			listaFicheros = (HashMap<String, Capa>) session
					.getAttribute("ficheros");

			// The iterator is kept explicitly so that each entry can be removed from the session
			// map as soon as its file is deleted.
			Iterator it = listaFicheros.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();

				Capa capa = ((Capa) e.getValue());

				System.out.println("Nombre capa: " + capa.getNombreCapa()
						+ " Ruta capa: " + capa.getRutaFichero());

				// Each Capa's route is resolved relative to the GML folder, the same base the
				// clients wrote into.
				String fileName = path + File.separator + capa.getRutaFichero();
				File f = new File(fileName);
				boolean success = false;
				// Any failed check throws and ends the loop. Entries already handled are deleted
				// and removed, and the rest stay in the map.
				if (!f.exists()) {
					throw new IllegalArgumentException(
							"Delete: no such file or directory: " + fileName);
				}

				if (!f.canWrite()) {
					throw new IllegalArgumentException(
							"Delete: write protected: " + fileName);
				}

				// If it is a directory, make sure it is empty
				if (f.isDirectory()) {
					String[] files = f.list();
					// Only an empty directory is deleted.
					if (files.length > 0) {
						throw new IllegalArgumentException(
								"Delete: directory not empty: " + fileName);
					}
				}

				// Attempt to delete it
				success = f.delete();

				if (!success)
					throw new IllegalArgumentException(
							"Delete: deletion failed");
				// Removing through the iterator drops the entry during iteration without a
				// ConcurrentModificationException.
				it.remove();
			}

		}
		else if (funcionalidad.equalsIgnoreCase("urlServicio")) {
			// The URL must exactly equal one of the whitespace-separated entries in the
			// serviciosWPS init parameter. For "a  b", only "a" or "b" is accepted.
			String urlServicio = request.getParameter("url");
			// Solo se admiten los servicios WPS que lista el parametro serviciosWPS del servlet
			if (!Arrays.asList(String.valueOf(getInitParameter("serviciosWPS")).trim().split("\\s+"))
					.contains(urlServicio)) {
				// A rejected URL leaves the session's current target unchanged.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Servicio WPS no permitido");
				return;
			}

			HttpSession session = request.getSession(true);

			session.setAttribute("urlServicios", urlServicio);
		}
	}
}
