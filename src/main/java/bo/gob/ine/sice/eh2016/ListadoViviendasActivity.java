/*
 * Shows the dwellings of one UPM, taken from Usuario.getUsuariosLV and drawn by InformanteAdapter.
 * The "Ordenar" button and a tap on any row both open UsuarioActivity for the same UPM with
 * request code 1. The list is reloaded only when that activity returns RESULT_OK, so cancelling
 * leaves the list as it was.
 */
package bo.gob.ine.sice.eh2016;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import bo.gob.ine.sice.eh2016.adaptadores.AdapterEvents;
import bo.gob.ine.sice.eh2016.adaptadores.InformanteAdapter;
import bo.gob.ine.sice.eh2016.entidades.Usuario;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;

/**
 * Viviendas de una UPM; "Ordenar" abre UsuarioActivity y al volver con RESULT_OK recarga la lista.
 */
public class ListadoViviendasActivity extends ActionBarActivityProcess implements AdapterEvents {
    private ListView list;
    private int idUpm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_viviendas);

        list = (ListView) findViewById(R.id.list_view);
        // The extra "IdUpm" is required; it selects the dwellings and is passed on to
        // UsuarioActivity.
        idUpm = getIntent().getExtras().getInt("IdUpm");
        getSupportActionBar().setTitle("Viviendas");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_activity);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        cargarListado();
    }

    public void cargarListado() {
        list.setAdapter(new InformanteAdapter(this, Usuario.getUsuariosLV(idUpm), 0));
    }

    public void ordenar(View view) {
        Intent intent = new Intent(this, UsuarioActivity.class);
        intent.putExtra("IdUpm", idUpm);
        // Request code 1 is the one onActivityResult checks before reloading.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            cargarListado();
        }
    }

    @Override
    public void onItemClick(int mPosition) {
        // The tapped position is ignored, so every row opens the same ordering screen.
        ordenar(null);
    }

    @Override
    public void onLongItemClick(int mPosition) {
    }
}
