package bo.gob.ine.sice.eh2016.entidades;

// UPM cuyas boletas ya se enviaron por Bluetooth
public class UpmEnviada extends EntidadId {

    public UpmEnviada() {
        super("ope_upm_enviada", "id_upm");
    }

    public void set_id_upm(int value) {
        filaNueva.put("id_upm", value);
    }
}
