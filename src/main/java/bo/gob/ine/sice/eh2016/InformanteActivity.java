/*
 * Lists the survey records of one UPM at one of two levels: level 1 shows the UPM's top-level
 * records and level 2 shows the children of the parent record passed in the intent. onCreate reads
 * the UPM, level, assignment and parent ids, then cargarListado loads rows into valores as maps
 * and binds them to an InformanteAdapter. Click, long-click, move and context-menu callbacks use
 * the adapter position to index back into valores. The keys passed to the dialog helpers have the
 * same names as public methods here (cambiar, enviar, borrar, descartar,
 * cargar_establecimientos_anteriores), and those methods read the idTemp and ids fields set just
 * before the dialog. An AsyncTask copies previous-period records, their children and their answers
 * into new records.
 */
package bo.gob.ine.sice.eh2016;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bo.gob.ine.sice.eh2016.adaptadores.AdapterEvents;
import bo.gob.ine.sice.eh2016.adaptadores.AdapterMove;
import bo.gob.ine.sice.eh2016.adaptadores.InformanteAdapter;
import bo.gob.ine.sice.eh2016.entidades.Asignacion;
import bo.gob.ine.sice.eh2016.entidades.Encuesta;
import bo.gob.ine.sice.eh2016.entidades.EncuestaAnterior;
import bo.gob.ine.sice.eh2016.entidades.Estado;
import bo.gob.ine.sice.eh2016.entidades.Flujo;
import bo.gob.ine.sice.eh2016.entidades.IdEncuesta;
import bo.gob.ine.sice.eh2016.entidades.IdInformante;
import bo.gob.ine.sice.eh2016.entidades.Informante;
import bo.gob.ine.sice.eh2016.entidades.InformanteAnterior;
import bo.gob.ine.sice.eh2016.entidades.Pregunta;
import bo.gob.ine.sice.eh2016.entidades.Proyecto;
import bo.gob.ine.sice.eh2016.entidades.RolPermiso;
import bo.gob.ine.sice.eh2016.entidades.Siguiente;
import bo.gob.ine.sice.eh2016.entidades.Upm;
import bo.gob.ine.sice.eh2016.entidades.UpmEnviada;
import bo.gob.ine.sice.eh2016.entidades.Usuario;
import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityBluetooth;
import bo.gob.ine.sice.eh2016.herramientas.Movil;
import bo.gob.ine.sice.eh2016.herramientas.Parametros;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class InformanteActivity extends ActionBarActivityBluetooth implements AdapterEvents, AdapterMove {

	/**
	 * idNivel is 1 or 2 and selects the list query, the menu items shown and the allowed moves;
	 * idAsignacion is the assignment given to new records copied from the previous period.
	 */
	private int idNivel, idAsignacion;
	/**
	 * An idPadre with id_asignacion 0 makes cargarListado list the whole UPM. idTemp is the record
	 * picked from a row before a dialog opens, and it must stay set until cambiar, descartar or
	 * continuar runs.
	 */
	private IdInformante idPadre, idTemp;
	private ListView list;
	/**
	 * When true, item clicks toggle a row's apiestado between SELECCIONADO and ELABORADO in memory
	 * instead of opening the survey.
	 */
	private boolean seleccionable = false;
	/**
	 * Rows from the last cargarListado; adapter positions index into this list, so it must be
	 * replaced and re-bound to the list view together.
	 */
	private ArrayList<Map<String, Object>> valores = new ArrayList<>();
	/**
	 * Selected rows as "asig,corr" pairs joined by ';', or null when none are selected; it becomes
	 * the optional third argument of BluetoothClient in enviar.
	 */
	private String ids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_informante);

		list = (ListView) findViewById(R.id.list_view);

		// Obtener bundle
		Bundle bundle = getIntent().getExtras();

		idUpm = bundle.getInt("IdUpm");
		idNivel = bundle.getInt("IdNivel");
		idAsignacion = bundle.getInt("IdAsignacion");
		// The parent id arrives as an int array in the extras and is wrapped so that its
		// id_asignacion and correlativo parts can be read.
		idPadre = new IdInformante(bundle.getIntArray("IdPadre"));

		// Only levels 1 and 2 get a title; any other level keeps the default title.
		switch (idNivel) {
		case 1:
			getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_informante_nivel1));
			break;

		case 2:
			getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_informante_nivel2));
			break;
		}

		// ingreso de iconos a la barra de titulo
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setLogo(R.mipmap.ic_activity);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		// The "cargar_establecimientos_anteriores" key shares its name with the method that starts
		// the copy task.
		if (Asignacion.hayEstablecimientosAnteriores2(idAsignacion)) {
			informationMessage("cargar_establecimientos_anteriores", "INFORMACIÓN",
					Html.fromHtml("Se detectaron establecimientos de un periodo anterior."));
		}

		// valores must be loaded before the context menu is registered, because
		// onCreateContextMenu reads valores by position.
		cargarListado();

		// Long presses reach this registration through onLongItemClick, which calls
		// openContextMenu on the row's view.
		registerForContextMenu(list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_informante, menu);
		// At level 1 the summary and add items are hidden with no condition, so the later "boleta"
		// check cannot bring add back.
		if (idNivel == 1) {
			MenuItem item = menu.findItem(R.id.action_resumen);
			item.setVisible(false);

			item = menu.findItem(R.id.action_add);
			item.setVisible(false);

			// The then-branches of these checks are empty, so an item stays visible only when the
			// user's role has the named permission.
			if (RolPermiso.tienePermiso(Usuario.getRol(), "boleta")) {

			} else {
				item = menu.findItem(R.id.action_add);
				item.setVisible(false);
			}

			if (RolPermiso.tienePermiso(Usuario.getRol(), "borrar_boletas")) {

			} else {
				item = menu.findItem(R.id.action_borrar);
				item.setVisible(false);
			}

			if (RolPermiso.tienePermiso(Usuario.getRol(), "enviar")) {

			} else {
				item = menu.findItem(R.id.action_enviar);
				item.setVisible(false);
			}

			if (RolPermiso.tienePermiso(Usuario.getRol(), "recibir")) {

			} else {
				item = menu.findItem(R.id.action_recibir);
				item.setVisible(false);
			}
		} else if (idNivel == 2) {
			MenuItem item = menu.findItem(R.id.action_add);
			item.setIcon(R.mipmap.ic_add_person);

			item = menu.findItem(R.id.action_borrar);
			item.setVisible(false);

			item = menu.findItem(R.id.action_enviar);
			item.setVisible(false);

			item = menu.findItem(R.id.action_recibir);
			item.setVisible(false);

			if (RolPermiso.tienePermiso(Usuario.getRol(), "boleta")) {

			} else {
				item = menu.findItem(R.id.action_add);
				item.setVisible(false);
			}
		}

		// Both levels hide select, deselect and the general menu item.
		MenuItem item = menu.findItem(R.id.action_deseleccionar);
		item.setVisible(false);

		item = menu.findItem(R.id.action_seleccionar);
		item.setVisible(false);

		item = menu.findItem(R.id.action_menu);
		item.setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.action_resumen:
			resumen();
			result = true;
			break;
		case R.id.action_detalles_area_censal:
			// UPM details come back as a map; fecinicio is cast to Long and formatted, while the
			// other values are appended as they are.
			Map<String, Object> value = Upm.obtenerDetallesUpm(Usuario.getProyecto(), Usuario.getUsuario(), idUpm);

			StringBuilder areaCensalDetalles = new StringBuilder();
			// The internal UPM id is shown only to roles without the "indices" permission.
			if (!RolPermiso.tienePermiso(Usuario.getRol(), "indices")) {
				areaCensalDetalles.append("<b>ID: </b>").append(value.get("id_upm")).append("<br>");
			}
			areaCensalDetalles.append("<b>CODIGO: </b>").append(value.get("codigo")).append("<br>");
			areaCensalDetalles.append("<b>NOMBRE: </b>").append(value.get("nombre")).append("<br>");
			areaCensalDetalles.append("<b>FECHA INICIO: </b>")
					.append(Movil.dateExtractor((Long) value.get("fecinicio"))).append("<br>");
			areaCensalDetalles.append("<b>LATITUD: </b>").append(value.get("latitud")).append("<br>");
			areaCensalDetalles.append("<b>LONGITUD: </b>").append(value.get("longitud")).append("<br>");
			areaCensalDetalles.append("<b>ESTADO: </b>").append(value.get("apiestado")).append("<br>");
			areaCensalDetalles.append("<b>INCIDENCIA: </b>").append(value.get("incidencia")).append("<br>");
			areaCensalDetalles.append("<b>MES: </b>").append(value.get("mes")).append("<br>");

			areaCensalDetalles.append("<b>B. ELABORADAS: </b>").append(value.get("qBoletasElaboradas")).append("<br>");
			areaCensalDetalles.append("<b>B. CONCLUIDAS: </b>").append(value.get("qBoletasConcluidas")).append("<br>");
			areaCensalDetalles.append("<b>B. ANULADAS: </b>").append(value.get("qBoletasAnuladas")).append("<br>");
			informationMessage(null, getString(R.string.action_detalles_area_censal).toUpperCase(),
					Html.fromHtml(areaCensalDetalles.toString()));
			result = true;
			break;
		case R.id.action_add:
			agregarInformante();
			result = true;
			break;
		case R.id.action_seleccionar:
			seleccionable = true;
			informationMessage(null, "Seleccione", Html.fromHtml("Ahora puede seleccionar los residentes."));
			result = true;
			break;
		case R.id.action_deseleccionar:
			seleccionable = false;
			cargarListado();
			result = true;
			break;
		case R.id.action_enviar:
			// ids is rebuilt on each send. For example, selected rows (5,1) and (5,3) give
			// "5,1;5,3", and no selected rows leave it null.
			ids = null;
			for (Map<String, Object> valor : valores) {
				if (valor.get("apiestado").equals("SELECCIONADO")) {
					if (ids == null) {
						ids = valor.get("id_asignacion") + "," + valor.get("correlativo");
					} else {
						ids += ";" + valor.get("id_asignacion") + "," + valor.get("correlativo");
					}
				}
			}
			// Opens a partner choice keyed "enviar" with default selection 0; the chosen user is
			// then sent to by enviar.
			selectionMessage("enviar", Html.fromHtml("Usuario"), Usuario.partners(Usuario.getUsuario()), 0);
			result = true;
			break;
		case R.id.action_recibir:
			startThree();
			startThree();
			new BluetoothServer().execute();
			result = true;
			break;
		case R.id.action_borrar:
			// Deleting needs at least one record in the UPM and no UpmEnviada entry; abrir
			// returning true means the UPM was already sent. The entity is freed in both branches.
			if (Informante.contarBoletas(idUpm) == 0) {
				informationMessage(null, "Información", Html.fromHtml("No hay boletas en este Manzano"));
			} else {
				UpmEnviada upm = new UpmEnviada(); // si esta abierto es problema
				if (upm.abrir(idUpm)) {
					errorMessage(null, "Error!", Html.fromHtml("Ya envió las boletas."));
				} else {
					decisionMessage("borrar", null, "Confirmar", Html.fromHtml("Se eliminarán las boletas"));
				}
				upm.free();
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Starts a new record at the current level under idPadre and closes this list.
	 */
	private void agregarInformante() {

		// At level 2 no child can be added once the parent is CONCLUIDO; the entity is freed
		// before the early return.
		if (idNivel > 1) {
			Informante informante = new Informante();
			informante.abrir(idPadre);
			if (informante.get_apiestado() == Estado.CONCLUIDO) {
				errorMessage(null, "Error!", Html.fromHtml("La boleta fue concluída."));
				informante.free();
				return;
			}
			informante.free();
		}
		Integer id = Asignacion.get_asignacion(idUpm, Usuario.getUsuario());
		if (id == null) {
			errorMessage(null, "Error!", Html.fromHtml("Manzano no asignado."));
		} else {
			// The new record id uses the user's assignment for this UPM with correlativo 0.
			// get_asignacion is called a second time here rather than reusing id.
			irEncuestaInicial(new IdInformante(Asignacion.get_asignacion(idUpm, Usuario.getUsuario()), 0), idNivel, idPadre);
			finish();
		}
	}

	/**
	 * Reloads valores and re-binds a fresh adapter so that positions stay in sync; any exception
	 * is printed and the previous list stays shown.
	 */
	public void cargarListado() {
		try {
			Informante informante = new Informante();
			// An id_asignacion of 0 means no parent, so level-1 rows of the UPM are loaded.
			// Otherwise the non-ANULADO children of idPadre are loaded, sorted by codigo.
			if (idPadre.id_asignacion == 0) {
				valores = informante.obtenerListado(idUpm, 1);
			} else {
				valores = informante.obtenerListado(
						"apiestado <> 'ANULADO' AND id_asignacion_padre = " + idPadre.id_asignacion + " AND correlativo_padre = " + idPadre.correlativo,
						"codigo");
			}

			InformanteAdapter adapter = new InformanteAdapter(this, valores, idNivel);
			list.setAdapter(adapter);

			// At level 1 a non-null duplicates report from Informante.duplicados is shown as a red
			// toast.
			if (idNivel == 1) {
				String duplicados = Informante.duplicados(idUpm);
				if (duplicados != null) {
					toastMessage(duplicados, Color.RED);
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Reassigns the idTemp record to the user id chosen in the "cambiar" selection, and rewrites
	 * its description before saving and reloading.
	 */
	public void cambiar() {
		Informante informante = new Informante();
		if (informante.abrir(idTemp)) {
			informante.editar();
			informante.set_id_usuario(id);

			String[] result = Encuesta.getRespuesta(informante.get_id_informante(), "DV_0003_3");

			// Keeps the text before the first " - " and appends the new login and the answer flag.
			// For example, "CASA 12 - usr1 - VARON: NO" with login usr2 and answer "01" becomes
			// "CASA 12 - usr2 - VARON: SI".
			if (result[0].equals("01")) {
				informante.set_descripcion(informante.get_descripcion().split(" - ")[0] + " - " + Usuario.getLogin(id) + " - VARON: SI");
			} else {
				informante.set_descripcion(informante.get_descripcion().split(" - ")[0] + " - " + Usuario.getLogin(id) + " - VARON: NO");
			}
			informante.guardar();
			cargarListado();
		} else {
			errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
		}
		informante.free();
	}

	/**
	 * With rows selected, the parent record must belong either to the current user or to the
	 * chosen recipient id, or the send stops with an error.
	 */
	public void enviar() {
		if (ids != null) {
			Informante informante = new Informante();
			if (informante.abrir(idPadre)) {
				if (informante.get_id_usuario() != Usuario.getUsuario() && !informante.get_id_usuario().equals(id)) {
					errorMessage(null, "Error!", Html.fromHtml("No puede delegar residentes de una boleta ajena."));
					return;
				}
			} else {
				errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
				return;
			}
		}
		IdInformante boleta;
		// Level 1 sends with an empty (0,0) record id, while level 2 sends the parent record.
		if (idNivel == 1) {
			boleta = new IdInformante(0, 0);
		} else {
			boleta = idPadre;
		}

		// Registra la UPM como enviada si aun no lo estaba
		UpmEnviada upm = new UpmEnviada();
		// Records the UPM as sent only when it has no entry yet, so repeated sends do not add
		// entries.
		if (!upm.abrir(idUpm)) {
			upm.nuevo();
			upm.set_id_upm(idUpm);
			upm.guardar();
		}
		// The backup file named for level 1 is renamed to "<login>_" plus the backup name for the
		// current level. If the rename succeeds, the renamed path is sent; otherwise the original
		// path is sent.
		String file = Parametros.DIR_BAK + backup(boleta, 1);
		File login = new File(Parametros.DIR_BAK + Usuario.getLogin() + "_" + backup(boleta, idNivel));

		boolean result = new File(file).renameTo(login);

		if (result) {
			startThree();

			if (ids == null) {
				// BluetoothClient arguments are the recipient id, the file path and, when rows
				// were selected, the ids string.
				new BluetoothClient().execute(String.valueOf(id), String.valueOf(login));
			} else {
				new BluetoothClient().execute(String.valueOf(id), String.valueOf(login), ids);
			}
		} else {
			if (ids == null) {
				new BluetoothClient().execute(String.valueOf(id), file);
			} else {
				new BluetoothClient().execute(String.valueOf(id), file, ids);
			}
		}
	}

	/**
	 * Marks the idTemp record ANULADO instead of deleting it; the level-2 query in cargarListado
	 * filters ANULADO rows out.
	 */
	public void descartar() {
		Informante informante = new Informante();
		if (informante.abrir(idTemp)) {
			informante.editar();
			informante.set_apiestado(Estado.ANULADO);
			informante.guardar();
			cargarListado();
		} else {
			errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
		}
	}

	/**
	 * Runs after the "borrar" confirmation and removes the records of the whole UPM before
	 * reloading the list.
	 */
	public void borrar() {
		Upm.borrarBoletas(idUpm);
		cargarListado();
	}

	/**
	 * Opens the parent's summary only when the last answered question of idPadre exists as a
	 * Pregunta; otherwise nothing happens.
	 */
	private void resumen() {
		int idPregunta = Encuesta.ultima(idPadre);

		// Obtener modelo
		Pregunta preguntaEntity = new Pregunta();

		if (preguntaEntity.abrir(idPregunta)) {
			irResumen(idPadre, 0);
			finish();
		}
		preguntaEntity.free();
	}

	/**
	 * Reopens the survey of idTemp at that record's own level and under its own parent.
	 */
	public void continuar() {
		Informante informante = new Informante();
		if (informante.abrir(idTemp)) {
			irEncuestaInicial(informante.get_id_informante(), informante.get_id_nivel(), informante.get_id_informante_padre());
		} else {
			errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
		}
		informante.free();
	}

	/**
	 * A record closed by the monitor cannot be reopened at all. Other concluded records reopen
	 * only when the typed code equals Proyecto.getCodigoDesbloqueo().
	 */
	public void continuarConcluido() {
		if (Informante.isClosed(idTemp)) {
			errorMessage(null, "Error!", Html.fromHtml("La boleta está cerrada por el monitor."));
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Codigo");

			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			TextView textMensaje = new TextView(this);
			textMensaje.setText("Introduzca código de acceso:");
			linearLayout.addView(textMensaje);

			final EditText cod = new EditText(this);
			cod.setSingleLine();
			linearLayout.addView(cod);

			alertDialog.setView(linearLayout);
			alertDialog.setCancelable(false);

			alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (cod.getText().toString().equals(Proyecto.getCodigoDesbloqueo())) {
						// continuar reads idTemp when the button is pressed, so idTemp must not
						// change while this dialog is open.
						continuar();
					} else {
						errorMessage(null, "Error!", Html.fromHtml("Código incorrecto."));
					}
				}
			});

			alertDialog.setNegativeButton("Cancelar", null);

			AlertDialog dialog = alertDialog.create();
			dialog.show();
		}
	}

	/**
	 * Opens the header of the row at mPosition. result decides whether the owner check and the
	 * navigation below run.
	 */
	public void editarEncabezado(int mPosition) {
		boolean result = true;
		Map<String, Object> values = valores.get(mPosition);

		if (RolPermiso.tienePermiso(Usuario.getRol(), "reasignar")) {
			// With the "reasignar" permission at level 1: after the UPM was sent only the owner
			// goes on; before it was sent, the reassignment dialog opens and result stays false,
			// so nothing else happens.
			if (idNivel == 1) {
				result = false;
				UpmEnviada upm = new UpmEnviada();
				if (upm.abrir(idUpm)) {
					if ((Integer) values.get("id_usuario") == Usuario.getUsuario()) {
						result = true;
					} else {
						errorMessage(null, "Error!", Html.fromHtml("La UPM ya fue enviada."));
					}
				} else {
					idTemp = new IdInformante((Integer) values.get("id_asignacion"), (Integer) values.get("correlativo"));
					selectionMessage("cambiar", Html.fromHtml("Usuario"), Usuario.partners(0), (Integer) values.get("id_usuario"));
				}
			}
		}
		if (result) {
			try {
				// Only the row's owner can open it; anyone else gets a message with the owner's
				// name.
				if ((Integer) values.get("id_usuario") == Usuario.getUsuario()) {
					Informante informante = new Informante();

					if (informante.abrir(new IdInformante((Integer) values.get("id_asignacion"), (Integer) values.get("correlativo")))) {
						// Validar
						if (informante.get_apiestado() == Estado.CONCLUIDO) {
							idTemp = informante.get_id_informante();
							continuarConcluido();
						} else {
							IdInformante idPadre = null;

							// A row without id_asignacion_padre is opened with an empty (0,0)
							// parent.
							if (values.get("id_asignacion_padre") == null) {
								idPadre = new IdInformante(0, 0);
							} else {
								idPadre = new IdInformante((Integer) values.get("id_asignacion_padre"), (Integer) values.get("correlativo_padre"));
							}

							// Redirecionar a encuesta
							irEncuestaInicial(new IdInformante((Integer) values.get("id_asignacion"), (Integer) values.get("correlativo")),
									(Integer) values.get("id_nivel"), idPadre);
							finish();
						}
					} else {
						errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
					}
				} else {
					Usuario usuario = new Usuario();

					if (usuario.abrir((Integer) values.get("id_usuario"))) {
						errorMessage(null, "Error!", Html.fromHtml("Solo " + usuario.get_nombre() + " " + usuario.get_paterno() + " puede editar."));
					} else {
						errorMessage(null, "Error!", Html.fromHtml("No se encontró el usuario."));
					}
					usuario.free();
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * The reassignment gate from editarEncabezado applies here only to rows in state ENVIADO;
	 * every other row goes straight on.
	 */
	@Override
	public void onItemClick(int mPosition) {
		boolean result = true;
		Map<String, Object> values = valores.get(mPosition);
		if (values.get("apiestado").equals("ENVIADO")) {
			if (RolPermiso.tienePermiso(Usuario.getRol(), "reasignar")) {
				result = false;
				UpmEnviada upm = new UpmEnviada();
				if (upm.abrir(idUpm)) {
					if ((Integer) values.get("id_usuario") == Usuario.getUsuario()) {
						result = true;
					} else {
						errorMessage(null, "Error!", Html.fromHtml("La UPM ya fue enviada."));
					}
				} else {
					idTemp = new IdInformante((Integer) values.get("id_asignacion"), (Integer) values.get("correlativo"));
					selectionMessage("cambiar", Html.fromHtml("Usuario"), Usuario.partners(0), (Integer) values.get("id_usuario"));
				}
			}
		}
		if (result) {
			try {
				// In selection mode only the owner's rows can become SELECCIONADO, while any
				// SELECCIONADO row can go back to ELABORADO. The adapter is rebuilt so that the
				// new state is drawn.
				if (seleccionable) {
					if (values.get("apiestado").equals("SELECCIONADO")) {
						values.put("apiestado", "ELABORADO");
					} else {
						if ((Integer) values.get("id_usuario") == Usuario.getUsuario()) {
							values.put("apiestado", "SELECCIONADO");
						} else {
							Usuario usuario = new Usuario();
							if (usuario.abrir((Integer) values.get("id_usuario"))) {
								errorMessage(null, "Error!", Html.fromHtml("Solo " + usuario.get_nombre() + " " + usuario.get_paterno() + " puede editar."));
							} else {
								errorMessage(null, "Error!", Html.fromHtml("No se encontró el usuario."));
							}
							usuario.free();
						}
					}
					InformanteAdapter adapter = new InformanteAdapter(this, valores, idNivel);
					list.setAdapter(adapter);
				} else {
					// Obtener siguiente
					IdInformante idInformante = new IdInformante((Integer) values.get("id_asignacion"), (Integer) values.get("correlativo"));
					// Works out where the survey continues, from the last answered question
					// through Flujo.siguiente.
					int idPregunta = Encuesta.ultima(idInformante);
					Siguiente idSiguiente = new Flujo().siguiente(idInformante, idPregunta);

					// When a next question exists, it is at this level and the user owns the row,
					// the survey opens at that question and row (fila). Otherwise, at level 2 the
					// summary opens; at level 1 nothing opens. When there is no next question (0
					// or less), the summary opens.
					if (idSiguiente.idSiguiente > 0) {
						// Redirecionar a validacion
						Pregunta pregunta = new Pregunta();

						if (pregunta.abrir(idSiguiente.idSiguiente)) {
							if (pregunta.get_id_nivel() == idNivel && (Integer) values.get("id_usuario") == Usuario.getUsuario()) {
								irEncuesta(new IdEncuesta(idInformante.id_asignacion, idInformante.correlativo, idSiguiente.idSiguiente, idSiguiente.fila),
										idNivel);
								finish();
							} else {
								if (idNivel != 1) {
									// Redirecionar a resumen
									irResumen(idInformante, 0);
									finish();
								}
							}
						} else {
							errorMessage(null, "Error!", Html.fromHtml("No se encontró la pregunta."));
						}
						pregunta.free();
					} else {
						// Redirecionar a resumen
						irResumen(idInformante, 0);
						finish();
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	@Override
	public void onLongItemClick(int mPosition) {
		// The row view comes from getViewByPosition, because the row at mPosition may be scrolled
		// out of view.
		openContextMenu(getViewByPosition(mPosition, list));
	}

	@Override
	public void onBackPressed() {
		// At level 2 back returns to the parent's list. When the parent has no id_upm, it is
		// looked up through Informante.getUpm. If the parent is missing, the activity stays open
		// with an error.
		if (idNivel > 1) {
			Informante informante = new Informante();

			if (informante.abrir(idPadre)) {
				if (informante.get_id_upm() == null) {
					irInformante(idAsignacion, Informante.getUpm(informante.get_id_informante()), informante.get_id_nivel(),
							informante.get_id_informante_padre());

				} else {
					irInformante(idAsignacion, informante.get_id_upm(), informante.get_id_nivel(), informante.get_id_informante_padre());
				}
				finish();
			} else {
				errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
			}
			informante.free();
		} else {
			// Level 1 finishes after the default back handling.
			super.onBackPressed();
			finish();
		}
	}

	/**
	 * Moves a level-2 row up by swapping its codigo with the row coded one less. codigo must be
	 * numeric, or Integer.valueOf throws a NumberFormatException that is not caught here.
	 */
	@Override
	public void onLeft(int mPosition) {
		if (idNivel == 2) {
			int codigo = Integer.valueOf((String) valores.get(mPosition).get("codigo"));
			// Without "ordenar_jefe" only codes above 2 can move up, so codes 1 and 2 stay fixed.
			// For example, code 4 becomes 3 and the old 3 becomes 4.
			if (codigo > 2 || RolPermiso.tienePermiso(Usuario.getRol(), "ordenar_jefe")) {
				Informante informante = new Informante();

				// Obtener entidad Actual
				if (informante.abrir("apiestado <> 'ANULADO' AND id_asignacion_padre = " + idPadre.id_asignacion + " AND correlativo_padre = " + idPadre.correlativo
						+ " AND codigo = " + codigo, null)) {
					Informante informante2 = new Informante();

					// Obtener anterior
					if (informante2.abrir("apiestado <> 'ANULADO' AND id_asignacion_padre = " + idPadre.id_asignacion + " AND correlativo_padre = "
							+ idPadre.correlativo + " AND codigo = " + (codigo - 1), null)) {
						// Actualizar
						informante.editar();
						informante.set_codigo(String.valueOf(codigo - 1));
						informante.guardar();

						informante2.editar();
						informante2.set_codigo(String.valueOf(codigo));
						informante2.guardar();

						cargarListado();
					} else {
						errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
					}
				} else {
					errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
				}
			}
		}
	}

	/**
	 * Moves a row down by swapping with codigo + 1. Without "ordenar_jefe" code 1 cannot move, and
	 * the last code cannot move because codigo must be below Informante.contar(idPadre). For
	 * example, code 3 of 5 becomes 4.
	 */
	@Override
	public void onRight(int mPosition) {
		if (idNivel == 2) {
			int codigo = Integer.valueOf((String) valores.get(mPosition).get("codigo"));
			if (codigo > 1 || RolPermiso.tienePermiso(Usuario.getRol(), "ordenar_jefe")) {
				if (codigo < Informante.contar(idPadre)) {
					Informante informante = new Informante();

					// Obtener entidad Actual
					if (informante.abrir("apiestado <> 'ANULADO' AND id_asignacion_padre = " + idPadre.id_asignacion + " AND correlativo_padre = " + idPadre.correlativo
							+ " AND codigo = " + codigo, null)) {
						Informante informante2 = new Informante();

						// Obtener Siguiente
						if (informante2.abrir("apiestado <> 'ANULADO' AND id_asignacion_padre = " + idPadre.id_asignacion + " AND correlativo_padre = "
								+ idPadre.correlativo + " AND codigo = " + (codigo + 1), null)) {
							// Actualizar
							informante.editar();
							informante.set_codigo(String.valueOf(codigo + 1));
							informante.guardar();

							informante2.editar();
							informante2.set_codigo(String.valueOf(codigo));
							informante2.guardar();

							cargarListado();
						} else {
							errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
						}
					} else {
						errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
					}
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.menu_contextual_informante, menu);
		MenuItem item;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header drops the last two space-separated words of the description and keeps a
		// leading space. For example, "A B C D" gives " A B", and a description of two words or
		// fewer gives an empty title.
		String[] nombreConDatos = ((String) valores.get(info.position).get("descripcion")).split(" ");
		String nombreInformante = "";

		for (int i = 0; i <= nombreConDatos.length - 3; i++) {
			nombreInformante += " " + nombreConDatos[i];
		}

		menu.setHeaderTitle(nombreInformante);

		// Move up and move down exist only at level 2; consistency checks and reassignment exist
		// only at level 1.
		if (idNivel == 1) {
			item = menu.findItem(R.id.action_subir);
			item.setVisible(false);
			item = menu.findItem(R.id.action_bajar);
			item.setVisible(false);
		} else if (idNivel == 2) {
			item = menu.findItem(R.id.action_consistencias);
			item.setVisible(false);
			item = menu.findItem(R.id.action_change);
			item.setVisible(false);
		}
		if (RolPermiso.tienePermiso(Usuario.getRol(), "boleta")) {

		} else {
			item = menu.findItem(R.id.action_eliminar);
			item.setVisible(false);

			item = menu.findItem(R.id.action_change);
			item.setVisible(false);
		}

		// action_eliminar ends hidden for every role and level, so the "boleta" check above only
		// decides action_change.
		item = menu.findItem(R.id.action_eliminar);
		item.setVisible(false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Map<String, Object> values = valores.get(info.position);
		Informante informante;
		switch (item.getItemId()) {
		case R.id.action_subir:
			onLeft(info.position);
			result = true;
			break;
		case R.id.action_bajar:
			onRight(info.position);
			result = true;
			break;
		case R.id.action_editar:
			editarEncabezado(info.position);
			result = true;
			break;
		// The reassign item is marked handled but does nothing here.
		case R.id.action_change:
			result = true;
			break;
		case R.id.action_consistencias:
			informante = new Informante();
			idTemp = new IdInformante((Integer) values.get("id_asignacion"), (Integer) values.get("correlativo"));
			if (informante.abrir(idTemp)) {
				irConsistencia(informante.get_id_informante());
			} else {
				errorMessage(null, "Error!", Html.fromHtml("No se encontró el informante."));
			}
			informante.free();
			result = true;
			break;
		case R.id.action_eliminar:
			// idTemp is assigned right after the decision dialog is requested; descartar reads it,
			// so it has to be set before the user confirms.
			decisionMessage("descartar", null, "Confirmar", Html.fromHtml("¿Eliminar registro? Se perderá la información."));
			idTemp = new IdInformante((Integer) values.get("id_asignacion"), (Integer) values.get("correlativo"));
			result = true;
			break;
		case R.id.action_detalles:
			StringBuilder message = new StringBuilder();
			if (idNivel == 1) {
				// UPM
				if (!RolPermiso.tienePermiso(Usuario.getRol(), "indices")) {
					message.append("<b>ASIG-CORR: </b>" + values.get("id_asignacion") + "-" + values.get("correlativo") + "<br>");
				}
				message.append("<b>FOLIO: </b>" + values.get("codigo") + "<br>");
				message.append("<b>DESC: </b>" + values.get("descripcion") + "<br>");
				message.append("<b>LATITUD: </b>" + values.get("latitud") + "<br>");
				message.append("<b>LONGITUD: </b>" + values.get("longitud") + "<br>");
				message.append("<b>ESTADO: </b>" + values.get("apiestado") + "<br>");
			} else {
				// INFORMANTE
				message.append("<b>ASIG-CORR: </b>" + values.get("id_asignacion") + "-" + values.get("correlativo") + "<br>");
				message.append("<b>DESC: </b>" + values.get("descripcion") + "<br>");
				message.append("<b>ID_UPM: </b>" + values.get("id_upm") + "<br>");
				message.append("<b>ESTADO: </b>" + values.get("apiestado") + "<br>");
			}
			informationMessage(null, "Detalles", Html.fromHtml(message.toString()));
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Rows outside the visible range are built fresh by the adapter with no recycled view; visible
	 * rows are taken from the list's children. For example, with the first visible position 10 and
	 * 5 children, pos 12 is child 2.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	public void cargar_establecimientos_anteriores() {
		new InsertaDatosAnteriores().execute();
	}

	/**
	 * Runs the previous-period copy off the UI thread, with a spinner shown from onPreExecute
	 * until onPostExecute.
	 */
	public class InsertaDatosAnteriores extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(InformanteActivity.this);
			dialog.setMessage("Procesando...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(getString(R.string.app_name));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			try {
				// Selects previous-period level-1 records of the UPM that have not been copied
				// yet. The key id_asignacion*10000+correlativo packs both parts into one number
				// (assignment 12, correlativo 3 gives 120003), and it stays unique only while
				// correlativo is below 10000.
				ArrayList<Map<String, Object>> informante_anterior = new InformanteAnterior().obtenerListado(
						"id_upm = " + idUpm + " AND id_nivel = 1 AND (id_asignacion*10000+correlativo) NOT IN(" + Informante.obtenerExistentes(idUpm) + ")", "codigo");

				IdInformante id_informante_anterior;

				for (Map<String, Object> enc_informante : informante_anterior) { // campo para cabecera de informante
					id_informante_anterior = new IdInformante((Integer) enc_informante.get("id_asignacion"), (int) enc_informante.get("correlativo"));
					Integer id_asignacion = idAsignacion;
					if (id_asignacion != null) {
						// Si se trata del informante nivel1
						if (id_informante_anterior.correlativo == 0) {
							irEncuestaInicial(new IdInformante(idAsignacion, 0), 1, idPadre);
							finish();
						} else {
							Informante informante = new Informante();
							if (informante.nuevo()) {
								// The new id has correlativo 0. The id actually stored is the one
								// guardar returns, and the copied answers and children below are
								// attached to it.
								informante.set_id_informante(new IdInformante(idAsignacion, 0));
								if (idPadre.correlativo > 0) { // para los que no son de nivel1 se reasigna el padre
									informante.set_id_informante_padre(idPadre);
								}

								informante.set_id_nivel(idNivel);

								String cod;

								// Level 1 keeps the previous code; any other level gets "999".
								if (idNivel == 1)
									cod = (String) enc_informante.get("codigo");
								else
									cod = "999";

								informante.set_codigo(cod);
								informante.set_descripcion((String) enc_informante.get("descripcion"));

								informante.set_usucre(Usuario.getLogin());
								informante.set_id_usuario(Usuario.getUsuario());

								// Registrar datos anteriores en el informante
								informante.set_id_informante_anterior(id_informante_anterior);
								informante.set_codigo_anterior((String) enc_informante.get("codigo"));

								// Registrar datos del informante nivel I
								informante.set_id_upm(idUpm);
								informante.set_id_alquiler((Integer) enc_informante.get("id_alquiler"));
								informante.set_estado((Integer) enc_informante.get("estado"));

								IdInformante id_informante_nuevo;
								// Guardar
								if (idNivel == 1) {
									id_informante_nuevo = informante.guardar();
								} else {
									id_informante_nuevo = informante.guardar(idPadre);
								}

								// Datos del informante nivel I
								ArrayList<Map<String, Object>> enc_encuesta_anterior = new EncuestaAnterior().obtenerListado(
										"id_asignacion = " + enc_informante.get("id_asignacion") + " AND correlativo = " + enc_informante.get("correlativo")
												+ " AND id_pregunta NOT IN (25321,25323,25324,25325,25327,25329,25331,25332,25333,25334,25335,25336,25341,25342,25343,25344,25346,25413,25414,25420)",
										"id_last");
								Log.d("Anterior", enc_encuesta_anterior.toString());
								// datos de nivel 1 anterior --> cabecera de informante Nivel 1
								Encuesta encuesta = new Encuesta();
								for (Map<String, Object> enc_encuesta : enc_encuesta_anterior) {
									if (encuesta.nuevo()) {
										// datos para el id_encuesta
										encuesta.set_id_encuesta(new IdEncuesta(id_informante_nuevo.id_asignacion, id_informante_nuevo.correlativo,
												(Integer) enc_encuesta.get("id_pregunta"), 1));
										// datos para la encuesta
										encuesta.set_id_respuesta(Long.parseLong(enc_encuesta.get("id_respuesta").toString().trim()));
										encuesta.set_codigo_respuesta((String) enc_encuesta.get("codigo_respuesta"));
										encuesta.set_respuesta((String) enc_encuesta.get("respuesta"));
										encuesta.set_observacion((String) enc_encuesta.get("observacion"));
										encuesta.set_usucre(Usuario.getLogin());
										encuesta.set_apiestado(Estado.ELABORADO);

										// Questions 25337, 25338 and 25339 are saved with
										// guardar(-1); 25345 is skipped after its fields are set,
										// so it is never stored; the rest use plain guardar().
										int idpregunta = (Integer) enc_encuesta.get("id_pregunta");
										if(idpregunta == 25337 || idpregunta == 25338 || idpregunta == 25339){
											encuesta.guardar(-1);
										}else if (idpregunta == 25345) {
											continue;
										} else {
											encuesta.guardar();
										}

									} else {
										errorMessage(null, "Error!", Html.fromHtml("No se ha podido crear la respuesta."));
										break;
									}
								}

								// anteriores informantes nivel 2
								ArrayList<Map<String, Object>> enc_informante_anterior_hijo = new InformanteAnterior()
										.obtenerListado(
												"id_asignacion_padre = " + enc_informante.get("id_asignacion") + " AND correlativo_padre = "
														+ enc_informante.get("correlativo"),
												"correlativo_padre");

								// datos de nivel 2
								Informante enc_inf_hijo = new Informante();
								for (Map<String, Object> enc_informante_hijo : enc_informante_anterior_hijo) {
									if (enc_inf_hijo.nuevo()) {
										enc_inf_hijo.set_id_informante(new IdInformante(idAsignacion, 0));
										enc_inf_hijo.set_id_informante_padre(id_informante_nuevo);
										enc_inf_hijo.set_id_nivel(2);
										enc_inf_hijo.set_codigo((String) enc_informante_hijo.get("codigo"));
										enc_inf_hijo.set_descripcion((String) enc_informante_hijo.get("descripcion"));

										enc_inf_hijo.set_usucre(Usuario.getLogin());
										enc_inf_hijo.set_id_usuario(Usuario.getUsuario());

										// Registrar datos anteriores en el informante
										enc_inf_hijo.set_id_informante_anterior(
												new IdInformante((Integer) enc_informante_hijo.get("id_asignacion"), (int) enc_informante_hijo.get("correlativo")));
										enc_inf_hijo.set_codigo_anterior((String) enc_informante_hijo.get("codigo"));

										enc_inf_hijo.set_id_upm(idUpm);
										enc_inf_hijo.set_id_alquiler((Integer) enc_informante_hijo.get("id_alquiler"));

										IdInformante id_inf_hijo_nuevo = enc_inf_hijo.guardar(idPadre);

										// nivel 2
										ArrayList<Map<String, Object>> anterior_encuestas_hijo = new EncuestaAnterior().obtenerListado(
												"id_asignacion = " + enc_informante_hijo.get("id_asignacion") + " AND correlativo = "
														+ enc_informante_hijo.get("correlativo"),
												"id_last");

										Encuesta encuestaHijo = new Encuesta();
										// Unlike the level-1 copy, no question ids are excluded
										// here and id_respuesta is not set.
										for (Map<String, Object> enc_encuesta_hijo : anterior_encuestas_hijo) {
											if (encuestaHijo.nuevo()) {
												encuestaHijo.set_id_encuesta(new IdEncuesta(id_inf_hijo_nuevo.id_asignacion, id_inf_hijo_nuevo.correlativo,
														(Integer) enc_encuesta_hijo.get("id_pregunta"), 1));
												encuestaHijo.set_codigo_respuesta((String) enc_encuesta_hijo.get("codigo_respuesta"));
												encuestaHijo.set_respuesta((String) enc_encuesta_hijo.get("respuesta"));
												encuestaHijo.set_observacion((String) enc_encuesta_hijo.get("observacion"));

												encuestaHijo.set_usucre(Usuario.getLogin());
												encuestaHijo.set_apiestado(Estado.ELABORADO);

												encuestaHijo.guardar();

											} else {
												errorMessage(null, "Error!", Html.fromHtml("No se ha podido crear la respuesta."));
												break;
											}
										}
									} else {
										errorMessage(null, "Error!", Html.fromHtml("No se ha podido crear el producto."));
										break;
									}
								}
							} else {
								errorMessage(null, "Error!", Html.fromHtml("No se ha podido crear el informante."));
							}
						}
					} else {
						errorMessage(null, "Error!", Html.fromHtml("UPM no asignada."));
					}
				}
				// "Ok" is returned even when records or answers failed with an error message; only
				// a thrown exception changes the result.
				result = "Ok";
			} catch (Exception e) {
				// The exception message is used, or toString() when the message is null, so
				// onPostExecute never gets null.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The spinner is dismissed in both outcomes. On "Ok" the list reloads and the
			// requested orientation goes back to unspecified; otherwise the text is shown as an
			// error.
			dialog.dismiss();
			if (result.equals("Ok")) {
				cargarListado();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			} else {
				errorMessage(null, "ERROR!", Html.fromHtml(result));
			}
		}
	}
}
