/*
 * Lists the question kinds. Since each constant's position is what gets stored, new kinds go at
 * the end and existing ones must keep their order.
 */
package bo.gob.ine.sice.eh2016.entidades;

// Se guarda por ordinal en enc_pregunta.id_tipo_pregunta
public enum TipoPregunta {
    Abierta, Cerrada, Numero, Decimal, Multiple, Fecha, MesAnio, HoraMinuto, Gps, Formula, Fotografia,
    CerradaInformante, CerradaInformanteHijos, Cantidad, CerradaBucle, Autocompletar, ValorTipo, Prioridad,
    Calendario, Memoria, Upm
}
