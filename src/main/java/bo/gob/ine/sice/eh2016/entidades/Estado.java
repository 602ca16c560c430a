package bo.gob.ine.sice.eh2016.entidades;

// Se guarda por nombre en apiestado
public enum Estado {
    ELABORADO, CONCLUIDO, ANULADO, ENVIADO, INSERTADO, NOAPLICA, SENIEGA, NOSABE, SELECCIONADO
}
