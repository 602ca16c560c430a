package bo.gob.ine.sice.eh2016.entidades;

// Tabla de catalogo (codigo, descripcion) nombrada en enc_pregunta.catalogo
public class Catalogo extends EntidadId {

    public Catalogo(String tabla) {
        super(tabla);
    }
}
