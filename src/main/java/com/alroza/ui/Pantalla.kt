/*
 * Closed set of screens, so a when over Pantalla with no else branch must cover every case.
 */
package com.alroza.ui

// Pantallas de navegación de la app.
sealed interface Pantalla {
  data object Login : Pantalla
  data object MisParqueos : Pantalla
  data object Parqueo : Pantalla
  /**
   * Two Cobro values with equal estanciaId strings are equal screens.
   */
  data class Cobro(val estanciaId: String) : Pantalla
  data class Detalle(val estanciaId: String) : Pantalla
  data object Configuracion : Pantalla
  data object Impresora : Pantalla
}
