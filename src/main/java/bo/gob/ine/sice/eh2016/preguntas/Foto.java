/*
 * Photo question that keeps its picture as a file named after the informant's assignment id,
 * correlativo, question and row. The button asks the camera app to write into that file through
 * startActivityForResult with request 150. The preview refreshes only when setResp runs again.
 * Both answers depend only on whether the file exists, so the answer survives without any stored
 * text.
 */
package bo.gob.ine.sice.eh2016.preguntas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.io.File;

// Fotografia con la camara; EncuestaActivity llama setResp("") al volver (request 150)
public class Foto extends PreguntaView {
    protected File archivo;
    protected ImageView imagen;
    protected Bitmap bitmap;

    public Foto(final Context context, int idPregunta, Integer idSeccion, String cod, String texto, IdInformante idInformante, int pregunta, int fila, String ayuda) {
        super(context, idPregunta, idSeccion, cod, texto, ayuda);
        archivo = new File(Parametros.DIR_FOTO + idInformante.id_asignacion + "_" + idInformante.correlativo + "_" + pregunta + "_" + fila + ".jpg");

        Button capturar = new Button(context);
        capturar.setText("Tomar foto");
        capturar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parent directories are created before the path is handed to the camera app.
                archivo.getParentFile().mkdirs();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(archivo));
                ((Activity) context).startActivityForResult(intent, 150);
            }
        });
        addView(capturar);

        imagen = new ImageView(context);
        imagen.setAdjustViewBounds(true);
        addView(imagen);
        // Loads any photo already on disk for this question; the value passed is ignored by
        // setResp.
        setResp("");
    }

    @Override
    public String getCodResp() {
        return archivo.exists() ? "1" : "-1";
    }

    @Override
    public String getResp() {
        return archivo.exists() ? archivo.getName() : "";
    }

    // Vuelve a leer el archivo de la foto
    @Override
    public void setResp(String value) {
        // The previous bitmap is released first, so repeated returns from the camera do not keep
        // old images in memory.
        destroyAll();
        if (archivo.exists()) {
            BitmapFactory.Options opciones = new BitmapFactory.Options();
            // The first pass reads only the image dimensions, without allocating pixels.
            opciones.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(archivo.getPath(), opciones);
            // Integer division of the width by 600: width 3000 gives 5, width 599 gives 0 and
            // becomes 1, meaning full size.
            opciones.inSampleSize = Math.max(1, opciones.outWidth / 600);
            opciones.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(archivo.getPath(), opciones);
        }
        // With no file, bitmap is null after destroyAll, so the image view is cleared.
        imagen.setImageBitmap(bitmap);
    }

    @Override
    public void destroyAll() {
        // The null check makes repeated calls harmless, since setResp always calls this first.
        if (bitmap != null) {
            imagen.setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
        }
    }
}
