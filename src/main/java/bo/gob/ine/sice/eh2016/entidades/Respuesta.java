package bo.gob.ine.sice.eh2016.entidades;

import java.util.Map;

public class Respuesta extends EntidadId {

    public Respuesta() {
        super("enc_respuesta");
    }

    // Opciones de la pregunta: codigo -> respuesta, en orden de codigo
    public static Map<Integer, String> getRespuestas(int idPregunta) {
        return opciones("SELECT codigo, respuesta FROM enc_respuesta WHERE id_pregunta = ? AND apiestado <> 'ANULADO' ORDER BY codigo", idPregunta);
    }
}
