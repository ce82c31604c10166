/*
 * Plain data holder for one earlier trip request. It stores the request date as text, a
 * latitude/longitude pair, the driver name, the origin reference, the taxi number, the street
 * address and the door number, each with a getter and setter and no validation.
 */
package com.galnotor.pasajero.models;

public class History {
	
	/**
	 * Kept as an unparsed String; no date format is enforced here.
	 */
	private String FechaSolicitud;
	/**
	 * Primitive doubles, so an unset coordinate reads as 0 rather than null.
	 */
	private double latitud;
	private double longitud;
	private String NombreChofer;
	private String referenciaOrigen;
	private String NumeroTaxi;
	private String direccion;
	private String NumeroPuerta;
	
	/**
	 * Positional order is date, latitude, longitude, driver, origin reference, taxi number,
	 * address, door number; with six String parameters, a swapped argument still compiles.
	 */
	public History(String fechaSolicitud, double latitud, double longitud,
			String nombreChofer, String referenciaOrigen, String numeroTaxi,
			String direccion, String numeroPuerta) {
		super();
		FechaSolicitud = fechaSolicitud;
		NombreChofer = nombreChofer;
		this.referenciaOrigen = referenciaOrigen;
		NumeroTaxi = numeroTaxi;
		this.direccion = direccion;
		NumeroPuerta = numeroPuerta;
		this.latitud = latitud;
		this.longitud = longitud;
	}

	public String getFechaSolicitud() {
		return FechaSolicitud;
	}

	public void setFechaSolicitud(String fechaSolicitud) {
		FechaSolicitud = fechaSolicitud;
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public String getNombreChofer() {
		return NombreChofer;
	}

	public void setNombreChofer(String nombreChofer) {
		NombreChofer = nombreChofer;
	}

	public String getReferenciaOrigen() {
		return referenciaOrigen;
	}

	public void setReferenciaOrigen(String referenciaOrigen) {
		this.referenciaOrigen = referenciaOrigen;
	}

	public String getNumeroTaxi() {
		return NumeroTaxi;
	}

	public void setNumeroTaxi(String numeroTaxi) {
		NumeroTaxi = numeroTaxi;
	}
	
	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}


	public String getNumeroPuerta() {
		return NumeroPuerta;
	}


	public void setNumeroPuerta(String numeroPuerta) {
		NumeroPuerta = numeroPuerta;
	}
	
}
