/*
 * Declares the model type Empresa, which has no fields or methods.
 */
package com.galnotor.pasajero.models;

public class Empresa {
}
