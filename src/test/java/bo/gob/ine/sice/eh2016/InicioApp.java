package bo.gob.ine.sice.eh2016;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Arranque de la app en Robolectric (el anfitrion) contra el servidor sustituto: abre SplashActivity y guarda
 * la pantalla en target/splash.png. Se corre con el comando de inicio del README, no con las pruebas.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InicioApp extends PruebaBase {

    @Test
    public void iniciar() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View raiz = splash.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new android.graphics.Canvas(imagen));
        File png = new File("target/splash.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
        System.out.println("Pantalla guardada en " + png.getAbsolutePath());
    }
}
