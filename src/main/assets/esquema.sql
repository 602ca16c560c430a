-- Esquema de la base local (y del servidor de pruebas). Se ejecuta al crear el archivo.
-- Cada sentencia termina en ';' al final de una linea.
CREATE TABLE seg_proyecto (
  id_proyecto INTEGER PRIMARY KEY,
  nombre TEXT,
  codigo_desbloqueo TEXT,
  apiestado TEXT DEFAULT 'ELABORADO',
  usucre TEXT, feccre INTEGER, usumod TEXT, fecmod INTEGER
);
CREATE TABLE seg_usuario (
  id_usuario INTEGER PRIMARY KEY,
  id_proyecto INTEGER,
  id_rol INTEGER,
  login TEXT,
  password TEXT,
  nombre TEXT,
  paterno TEXT,
  materno TEXT,
  serie TEXT,
  apiestado TEXT DEFAULT 'ELABORADO',
  usucre TEXT, feccre INTEGER, usumod TEXT, fecmod INTEGER
);
CREATE TABLE seg_rolpermiso (
  id_rol INTEGER,
  permiso TEXT
);
CREATE TABLE ope_upm (
  id_upm INTEGER PRIMARY KEY,
  id_proyecto INTEGER,
  codigo TEXT,
  nombre TEXT,
  fecinicio INTEGER,
  latitud TEXT,
  longitud TEXT,
  url_pdf TEXT,
  incidencia TEXT,
  apiestado TEXT DEFAULT 'ELABORADO',
  usucre TEXT, feccre INTEGER, usumod TEXT, fecmod INTEGER
);
CREATE TABLE ope_asignacion (
  id_asignacion INTEGER PRIMARY KEY,
  id_usuario INTEGER,
  id_upm INTEGER,
  gestion INTEGER,
  mes INTEGER,
  revisita INTEGER,
  apiestado TEXT DEFAULT 'ELABORADO',
  usucre TEXT, feccre INTEGER, usumod TEXT, fecmod INTEGER
);
CREATE TABLE ope_upm_hijo (
  id_upm_hijo INTEGER PRIMARY KEY,
  id_upm INTEGER,
  codigo TEXT,
  nombre TEXT
);
CREATE TABLE ope_upm_enviada (
  id_upm INTEGER PRIMARY KEY,
  feccre INTEGER DEFAULT (strftime('%s','now'))
);
CREATE TABLE enc_seccion (
  id_seccion INTEGER PRIMARY KEY,
  id_proyecto INTEGER,
  codigo TEXT,
  seccion TEXT,
  apiestado TEXT DEFAULT 'ELABORADO'
);
CREATE TABLE enc_pregunta (
  id_pregunta INTEGER PRIMARY KEY,
  id_proyecto INTEGER,
  id_nivel INTEGER,
  id_seccion INTEGER,
  codigo_pregunta TEXT,
  pregunta TEXT,
  ayuda TEXT,
  instruccion TEXT,
  id_tipo_pregunta INTEGER,
  minimo INTEGER,
  maximo INTEGER,
  catalogo TEXT,
  longitud INTEGER,
  bucle INTEGER DEFAULT 0,
  variable_bucle TEXT,
  codigo_especifique TEXT,
  mostrar_ventana INTEGER DEFAULT 0,
  variable TEXT,
  codigo_especial INTEGER DEFAULT 8,
  formula TEXT,
  rpn_formula TEXT,
  regla TEXT,
  rpn TEXT,
  mensaje TEXT,
  revision TEXT,
  apiestado TEXT DEFAULT 'ELABORADO',
  usucre TEXT, feccre INTEGER, usumod TEXT, fecmod INTEGER
);
CREATE TABLE enc_redaccion (
  id_redaccion INTEGER PRIMARY KEY,
  id_pregunta INTEGER,
  id_proyecto INTEGER,
  redaccion_web TEXT,
  redaccion_android TEXT,
  apiestado TEXT DEFAULT 'ELABORADO',
  usucre TEXT, feccre INTEGER, usumod TEXT, fecmod INTEGER
);
CREATE TABLE enc_respuesta (
  id_pregunta INTEGER,
  codigo INTEGER,
  respuesta TEXT,
  apiestado TEXT DEFAULT 'ELABORADO'
);
CREATE TABLE enc_flujo (
  id_flujo INTEGER PRIMARY KEY,
  id_pregunta INTEGER,
  id_pregunta_destino INTEGER,
  orden INTEGER,
  regla TEXT NOT NULL,
  rpn TEXT,
  apiestado TEXT DEFAULT 'ELABORADO'
);
CREATE TABLE enc_regla (
  id_regla INTEGER PRIMARY KEY,
  id_pregunta INTEGER,
  regla TEXT,
  rpn TEXT,
  mensaje TEXT,
  severidad INTEGER DEFAULT 1,
  apiestado TEXT DEFAULT 'ELABORADO'
);
CREATE TABLE enc_informante (
  id_asignacion INTEGER NOT NULL,
  correlativo INTEGER NOT NULL,
  id_asignacion_padre INTEGER,
  correlativo_padre INTEGER,
  id_nivel INTEGER,
  id_upm INTEGER,
  id_usuario INTEGER,
  codigo TEXT,
  descripcion TEXT,
  latitud TEXT,
  longitud TEXT,
  id_asignacion_anterior INTEGER,
  correlativo_anterior INTEGER,
  codigo_anterior TEXT,
  id_alquiler INTEGER,
  estado INTEGER,
  orden_lv INTEGER,
  apiestado TEXT DEFAULT 'ELABORADO',
  usucre TEXT, feccre INTEGER DEFAULT (strftime('%s','now')), usumod TEXT, fecmod INTEGER,
  PRIMARY KEY (id_asignacion, correlativo)
);
CREATE TABLE enc_encuesta (
  id_asignacion INTEGER NOT NULL,
  correlativo INTEGER NOT NULL,
  id_pregunta INTEGER NOT NULL,
  fila INTEGER NOT NULL DEFAULT 1,
  id_respuesta INTEGER,
  codigo_respuesta TEXT,
  respuesta TEXT,
  observacion TEXT,
  latitud TEXT,
  longitud TEXT,
  id_last INTEGER,
  apiestado TEXT DEFAULT 'ELABORADO',
  usucre TEXT, feccre INTEGER DEFAULT (strftime('%s','now')), usumod TEXT, fecmod INTEGER,
  PRIMARY KEY (id_asignacion, correlativo, id_pregunta, fila)
);
CREATE TABLE enc_informante_anterior (
  id_asignacion INTEGER NOT NULL,
  correlativo INTEGER NOT NULL,
  id_asignacion_padre INTEGER,
  correlativo_padre INTEGER,
  id_upm INTEGER,
  id_nivel INTEGER,
  codigo TEXT,
  descripcion TEXT,
  id_alquiler INTEGER,
  estado INTEGER,
  situacion TEXT,
  PRIMARY KEY (id_asignacion, correlativo)
);
CREATE TABLE enc_encuesta_anterior (
  id_asignacion INTEGER,
  correlativo INTEGER,
  id_pregunta INTEGER,
  fila INTEGER DEFAULT 1,
  id_respuesta INTEGER NOT NULL,
  codigo_respuesta TEXT,
  respuesta TEXT,
  observacion TEXT,
  id_last INTEGER
);
CREATE TABLE enc_observacion (
  id_observacion INTEGER PRIMARY KEY,
  id_asignacion INTEGER,
  correlativo INTEGER,
  id_pregunta INTEGER,
  observacion TEXT,
  apiestado TEXT DEFAULT 'ELABORADO',
  usucre TEXT, feccre INTEGER, usumod TEXT, fecmod INTEGER
);
