package uah.geografia.localiza.ficheros.beans;

import java.io.Serializable;

/**
 * Clase Bean con los datos de una capa
 */
public class Capa implements Serializable
{
	/**
	 * AutoID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Ruta del fichero de la capa
	 */
	private String rutaFichero;

	/**
	 * Indica si la capa es geográfica
	 */
	private boolean capaGeografica;
	
	/**
	 * Nombre de la capa
	 */
	private String nombreCapa;
	
	/**
	 * Getter y Setter de todos los atributos
	 */
	
	public String getRutaFichero()
	{
		return rutaFichero;
	}
	
	/**
	 * Bean with a public no-argument constructor and accessors for every field, so it can be
	 * serialized.
	 */
	public void setRutaFichero(final String rutaFichero)
	{
		this.rutaFichero = rutaFichero;
	}
	
	public boolean isCapaGeografica()
	{
		return capaGeografica;
	}
	
	public void setCapaGeografica(final boolean capaGeografica)
	{
		this.capaGeografica = capaGeografica;
	}
	
	public String getNombreCapa()
	{
		return nombreCapa;
	}
	
	public void setNombreCapa(final String nombreCapa)
	{
		this.nombreCapa = nombreCapa;
	}
}
