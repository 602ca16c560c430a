-- Datos de prueba del servidor sustituto (stubs/servidor.py), cargados sobre src/main/assets/esquema.sql.
-- Usuarios (contrasena = SHA-256 hex): enc1/enc123 (encuestador, rol 2), enc2/enc234 (encuestador, rol 2),
-- sup1/sup123 (supervisor, rol 1), ine/ine447 (soporte, rol 1, para el ingreso de mantenimiento "ine" y la clave de backup447, restore447 y rescue447). Proyecto 1, codigo de desbloqueo '4321'.
-- Reglas y flujos en rpn con ':' como los guarda el servidor (la app cambia ':' por '|').

INSERT INTO seg_proyecto (id_proyecto, nombre, codigo_desbloqueo, usucre, feccre) VALUES
(1, 'ENCUESTA DE ALQUILERES - PRUEBA', '4321', 'admin', 1714521600);

INSERT INTO seg_usuario (id_usuario, id_proyecto, id_rol, login, password, nombre, paterno, materno, usucre, feccre) VALUES
(1, 1, 2, 'enc1', '714266b5cc4dd5b34d0841a32d221fba895c2aecc099289a5c98f4e586b6ab0a', 'Juan', 'Pérez', 'Mamani', 'admin', 1714521600),
(2, 1, 1, 'sup1', '1c8b3a939e438b44507d10fe725bc34c206a0a9d0189be00e47300b4e8e6d6d9', 'Ana', 'Quispe', 'Rojas', 'admin', 1714521600),
(3, 1, 2, 'enc2', 'b9c39e1fd7b9c220b48cf44d33cc4b211bb606118d5889f663c6cd60bbb0f0a2', 'Luis', 'Choque', 'Vargas', 'admin', 1714521600),
(4, 1, 1, 'ine', '9fc569c100ae7417e779f33e6382d1767d67e8f66c1e6ea3197b4fc239dcd5c2', 'Soporte', 'INE', NULL, 'admin', 1714521600);

INSERT INTO seg_rolpermiso (id_rol, permiso) VALUES
(2, 'boleta'), (2, 'borrar_boletas'), (2, 'enviar'), (2, 'recibir'), (2, 'reasignar'), (2, 'viviendas'), (2, 'observacion'),
(2, 'consolidar'), (2, 'restaurar'), (2, 'backup'), (2, 'cartografia'), (2, 'verificar_establecimiento'), (2, 'info_pregunta'),
(1, 'boleta'), (1, 'borrar_boletas'), (1, 'enviar'), (1, 'recibir'), (1, 'reasignar'), (1, 'viviendas'), (1, 'observacion'),
(1, 'consolidar'), (1, 'restaurar'), (1, 'backup'), (1, 'cartografia'), (1, 'verificar_establecimiento'), (1, 'info_pregunta'),
(1, 'indices'), (1, 'ordenar_jefe');

INSERT INTO enc_seccion (id_seccion, id_proyecto, codigo, seccion) VALUES
(1, 1, 'S1', '<b>I. IDENTIFICACIÓN</b>'), (2, 1, 'S2', '<b>II. ALQUILER</b>'),
(3, 1, 'S3', '<b>III. MIEMBROS DEL HOGAR</b>'), (4, 1, 'S4', '<b>IV. CIERRE</b>');

-- Nivel 1: P01..P21 (ids 1..21), nivel 2: S01..S06 (ids 22..27), cierre nivel 1: Z01 (id 28).
-- Las preguntas de mostrar_ventana = 1 (P01, P02; S01) van en la pantalla de alta del informante.
-- tipo = id_tipo_pregunta, ordinal de TipoPregunta (Abierta=0 ... Upm=20); esp = codigo_especial; mv = mostrar_ventana.
INSERT INTO enc_pregunta (id_pregunta, id_nivel, id_seccion, codigo_pregunta, id_tipo_pregunta, pregunta, longitud, minimo, maximo,
  codigo_especial, mostrar_ventana, bucle, variable_bucle, catalogo, codigo_especifique, variable, formula, rpn_formula, revision, ayuda,
  id_proyecto, usucre, feccre)
SELECT *, 1, 'admin', 1714521600 FROM (VALUES
-- id niv sec cod tipo pregunta longitud min max esp mv bucle variable_bucle catalogo especifique variable formula rpn_formula revision ayuda
(1, 1, 1, 'P01', 0, 'Nombre o razón social del establecimiento', 60, 0, 0, 8, 1, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(2, 1, 1, 'P02', 0, 'Dirección del establecimiento', 60, 0, 0, 8, 1, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(3, 1, 1, 'P03', 1, '¿El establecimiento está en funcionamiento?', 10, 0, 0, 8, 0, 0, NULL, NULL, '3', NULL, NULL, NULL, NULL, NULL),
(4, 1, 2, 'P04', 2, '¿Cuántos ambientes alquila [P01]?', 4, 0, 1000, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'Cuente solo los ambientes alquilados.'),
(5, 1, 2, 'P05', 3, 'Monto del alquiler mensual (Bs)', 10, 0, 100000, 15, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(6, 1, 2, 'P06', 5, 'Fecha de la entrevista', 10, 0, 0, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(7, 1, 2, 'P07', 6, 'Mes y año de inicio del contrato', 10, 0, 0, 15, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(8, 1, 2, 'P08', 7, 'Hora de inicio de la entrevista', 10, 0, 0, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(9, 1, 2, 'P09', 8, 'Ubicación GPS del establecimiento', 10, 0, 0, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(10, 1, 2, 'P10', 9, 'Alquiler anual estimado (Bs)', 10, 0, 0, 8, 0, 0, NULL, NULL, NULL, 'ANUAL', 'P05 * 12', 'P05:12:*', NULL, NULL),
(11, 1, 2, 'P11', 10, 'Fotografía de la fachada', 10, 0, 0, 12, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(12, 1, 2, 'P12', 4, 'Servicios incluidos en el alquiler', 10, 0, 0, 15, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(13, 1, 2, 'P13', 16, 'Monto de la garantía y su periodo', 8, 0, 0, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(14, 1, 2, 'P14', 17, 'Ordene los motivos de elección del lugar', 3, 0, 0, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(15, 1, 2, 'P15', 18, 'Meses en que se pagó el alquiler', 10, 0, 0, 8, 0, 0, NULL, NULL, NULL, NULL, 'P15', NULL, 'P06', NULL),
(16, 1, 2, 'P16', 19, 'Nombre del propietario', 40, 0, 0, 9, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(17, 1, 2, 'P17', 15, 'Ocupación del propietario', 40, 0, 0, 15, 0, 0, NULL, 'cat_ocupacion', NULL, NULL, NULL, NULL, NULL, NULL),
(18, 1, 2, 'P18', 13, '¿Cuántos ambientes distintos tiene el inmueble?', 2, 1, 5, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(19, 1, 2, 'P19', 0, 'Descripción del ambiente', 40, 0, 0, 8, 0, 1, 'P18', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(20, 1, 2, 'P20', 14, '¿Cuál es el ambiente principal?', 10, 0, 0, 8, 0, 0, 'P19', NULL, NULL, NULL, '1', '1', NULL, NULL),
(21, 1, 2, 'P21', 20, 'Manzano (UMV) del establecimiento', 10, 0, 0, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(22, 2, 3, 'S01', 0, 'Nombre del miembro del hogar', 40, 0, 0, 8, 1, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(23, 2, 3, 'S02', 1, 'Sexo', 10, 0, 0, 15, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(24, 2, 3, 'S03', 2, 'Edad en años cumplidos', 3, 0, 120, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(25, 2, 3, 'S04', 1, '¿Trabajó la semana pasada?', 10, 0, 0, 9, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(26, 2, 3, 'S05', 11, '¿Quién es el jefe de su hogar?', 10, 0, 0, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
(27, 2, 3, 'S06', 12, '¿Quién es su madre?', 10, 0, 0, 8, 0, 0, NULL, NULL, NULL, NULL, '1', '1', NULL, NULL),
(28, 1, 4, 'Z01', 1, 'Resultado de la entrevista', 10, 0, 0, 8, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL));

INSERT INTO enc_respuesta (id_pregunta, codigo, respuesta) VALUES
(3, 1, 'Sí'), (3, 2, 'No'), (3, 3, 'Otro (especifique)'),
(12, 1, 'Agua'), (12, 2, 'Electricidad'), (12, 3, 'Gas domiciliario'), (12, 4, 'Internet'),
(13, 1, 'Diario'), (13, 2, 'Semanal'), (13, 3, 'Mensual'),
(14, 1, 'Precio'), (14, 2, 'Ubicación'), (14, 3, 'Seguridad'),
(23, 1, 'Hombre'), (23, 2, 'Mujer'),
(25, 1, 'Sí'), (25, 2, 'No'),
(28, 1, 'Completa'), (28, 2, 'Incompleta'), (28, 3, 'Rechazo');

-- P03 = 2 (no funciona) salta al cierre Z01; P21 pasa siempre al nivel 2 (S01); S03 < 10 salta S04 y S05.
INSERT INTO enc_flujo (id_flujo, id_pregunta, id_pregunta_destino, orden, regla, rpn) VALUES
(1, 3, 28, 1, 'P03 == 2', 'P03:2:=='),
(2, 21, 22, 1, '1', '1'),
(3, 24, 27, 1, 'S03 < 10', 'S03:10:<');

INSERT INTO enc_regla (id_regla, id_pregunta, regla, rpn, mensaje, severidad) VALUES
(1, 4, 'P04 <= 100', 'P04:100:<=', 'No puede alquilar más de 100 ambientes', 1),
(2, 4, 'P04 <= 20', 'P04:20:<=', 'Más de 20 ambientes: verifique el dato', 2),
(3, 5, 'P05 > 0', 'P05:0:>', 'El monto del alquiler debe ser mayor a cero', 1);

INSERT INTO cat_ocupacion (codigo, descripcion) VALUES
('1111', 'Comerciante'), ('2211', 'Médico general'), ('2341', 'Profesor de primaria'),
('7112', 'Albañil'), ('8322', 'Conductor de taxi'), ('9112', 'Trabajador de limpieza');

INSERT INTO ope_upm (id_upm, id_proyecto, codigo, nombre, fecinicio, latitud, longitud, url_pdf, usucre, feccre) VALUES
(1, 1, 'UPM001', 'Zona Central - Manzano 12', 1714521600, '-16.4990', '-68.1340', 'http://cartografia.example/sice_ipcalq/cartografia/UPM001.pdf', 'admin', 1714521600),
(2, 1, 'UPM002', 'Villa Fátima - Manzano 3', 1714521600, '-16.4870', '-68.1190', 'http://cartografia.example/sice_ipcalq/cartografia/UPM002.pdf', 'admin', 1714521600);

INSERT INTO ope_upm_hijo (id_upm_hijo, id_upm, codigo, nombre) VALUES
(11, 1, '01', 'UMV 01 - Calle Comercio'), (12, 1, '02', 'UMV 02 - Calle Ayacucho'),
(21, 2, '01', 'UMV 01 - Av. Tejada'), (22, 2, '02', 'UMV 02 - Calle 5');

INSERT INTO ope_asignacion (id_asignacion, id_usuario, id_upm, gestion, mes, revisita, usucre, feccre) VALUES
(1, 1, 1, 2024, 5, 0, 'admin', 1714521600), (2, 1, 2, 2024, 5, 0, 'admin', 1714521600),
(3, 3, 1, 2024, 5, 0, 'admin', 1714521600),
(4, 2, 1, 2024, 5, 0, 'admin', 1714521600), (5, 2, 2, 2024, 5, 0, 'admin', 1714521600);

-- Periodo anterior (asignacion 90) de la UPM 1: dos establecimientos, el primero con dos miembros.
INSERT INTO enc_informante_anterior (id_asignacion, correlativo, id_asignacion_padre, correlativo_padre, id_upm, id_nivel, codigo, descripcion, id_alquiler, estado, situacion) VALUES
(90, 1, NULL, NULL, 1, 1, '1', 'Tienda Don Pepe', 501, 1, 'ACTIVO'),
(90, 2, NULL, NULL, 1, 1, '2', 'Alojamiento Illimani', 502, 1, 'ACTIVO'),
(90, 3, 90, 1, 1, 2, '1', 'Carlos Pérez', NULL, NULL, NULL),
(90, 4, 90, 1, 1, 2, '2', 'María López', NULL, NULL, NULL);

INSERT INTO enc_encuesta_anterior (id_asignacion, correlativo, id_pregunta, fila, id_respuesta, codigo_respuesta, respuesta, id_last) VALUES
(90, 1, 1, 1, 0, '15', 'Tienda Don Pepe', 1), (90, 1, 2, 1, 0, '17', 'Calle Comercio 45', 2), (90, 1, 3, 1, 1, '1', 'Sí', 3),
(90, 1, 4, 1, 0, '3', '3', 4), (90, 1, 5, 1, 0, '1500.00', '1500.00', 5),
(90, 3, 22, 1, 0, '12', 'Carlos Pérez', 1), (90, 3, 23, 1, 1, '1', 'Hombre', 2), (90, 3, 24, 1, 0, '45', '45', 3),
(90, 4, 22, 1, 0, '11', 'María López', 1), (90, 4, 23, 1, 2, '2', 'Mujer', 2), (90, 4, 24, 1, 0, '40', '40', 3);

INSERT INTO enc_observacion (id_observacion, id_asignacion, correlativo, id_pregunta, observacion, usucre, feccre) VALUES
(1, 1, 1, 4, 'Verifique la cantidad de ambientes', 'sup1', 1714521600),
(2, 1, 1, 5, 'El monto del alquiler parece bajo', 'sup1', 1714521600),
(3, 3, 1, 1, 'Complete el nombre del establecimiento', 'sup1', 1714521600);
