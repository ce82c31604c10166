/*
 * Holds one saved address: an id, a display name, street, door number, reference, locality and
 * coordinates. All are set once by the constructor; there are no setters, so a Favorite never
 * changes after creation.
 */
package com.galnotor.pasajero.models;

public class Favorite {

	private String idDireccion;
	private String nombre;
	private String calle;
	private String numero;
	private String referenciaOrigen;
	private String localidad;
	private double latitud;
	private double longitud;

	/**
	 * The first six arguments are positional Strings, so swapping calle and numero still compiles
	 * and only shows up on screen.
	 */
	public Favorite(String idDireccion, String nombre, String calle, String numero,
			String referenciaOrigen, String localidad, double latitud, double longitud) {
		this.idDireccion = idDireccion;
		this.nombre = nombre;
		this.calle = calle;
		this.numero = numero;
		this.referenciaOrigen = referenciaOrigen;
		this.localidad = localidad;
		this.latitud = latitud;
		this.longitud = longitud;
	}

	public String getidDireccion() {
		return idDireccion;
	}

	public String getNombre() {
		return nombre;
	}

	public String getCalle() {
		return calle;
	}

	public String getNumero() {
		return numero;
	}

	public String getReferenciaOrigen() {
		return referenciaOrigen;
	}

	public double getLatitud() {
		return latitud;
	}

	public double getLongitud() {
		return longitud;
	}
}
